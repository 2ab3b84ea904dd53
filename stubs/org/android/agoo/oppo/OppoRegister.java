// Stand-in for the OPPO vendor push channel of Umeng push (not served): registers on a OPPO device.
package org.android.agoo.oppo;

import android.content.Context;
import android.os.Build;

import com.umeng.message.PushAgent;

public final class OppoRegister {
    private OppoRegister() {
    }

    public static void register(Context context, String appKey, String appSecret) {
        if (Build.MANUFACTURER.matches("(?i)oppo|oneplus|realme")) {
            PushAgent.getInstance(context).onVendorRegistered("oppo");
        }
    }
}
