// Stand-in for the vivo vendor push channel of Umeng push (not served): registers on a vivo device.
package org.android.agoo.vivo;

import android.content.Context;
import android.os.Build;

import com.umeng.message.PushAgent;

public final class VivoRegister {
    private VivoRegister() {
    }

    public static void register(Context context) {
        if (Build.MANUFACTURER.matches("(?i)vivo")) {
            PushAgent.getInstance(context).onVendorRegistered("vivo");
        }
    }
}
