// Stand-in for the Meizu vendor push channel of Umeng push (not served): registers on a Meizu device.
package org.android.agoo.mezu;

import android.content.Context;
import android.os.Build;

import com.umeng.message.PushAgent;

public final class MeizuRegister {
    private MeizuRegister() {
    }

    public static void register(Context context, String appId, String appKey) {
        if (Build.MANUFACTURER.matches("(?i)meizu")) {
            PushAgent.getInstance(context).onVendorRegistered("mezu");
        }
    }
}
