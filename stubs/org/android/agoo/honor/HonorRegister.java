// Stand-in for the Honor vendor push channel of Umeng push (not served): registers on a Honor device.
package org.android.agoo.honor;

import android.content.Context;
import android.os.Build;

import com.umeng.message.PushAgent;

public final class HonorRegister {
    private HonorRegister() {
    }

    public static void register(Context context) {
        if (Build.MANUFACTURER.matches("(?i)honor")) {
            PushAgent.getInstance(context).onVendorRegistered("honor");
        }
    }
}
