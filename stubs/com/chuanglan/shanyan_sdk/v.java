// Stand-in for the one-tap sign-in SDK's internals: the device's SIM slots.
package com.chuanglan.shanyan_sdk;

import android.content.Context;
import android.telephony.TelephonyManager;

public class v {
    private static final v INSTANCE = new v();

    public static v g() {
        return INSTANCE;
    }

    /** Number of SIM slots holding a ready SIM. */
    public int e(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        int count = 0;
        for (int slot = 0; tm != null && slot < tm.getPhoneCount(); slot++) {
            if (tm.getSimState(slot) == TelephonyManager.SIM_STATE_READY) count++;
        }
        return count;
    }
}
