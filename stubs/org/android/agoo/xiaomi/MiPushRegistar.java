// Stand-in for the Xiaomi vendor push channel of Umeng push (not served): registers on a Xiaomi device.
package org.android.agoo.xiaomi;

import android.content.Context;
import android.os.Build;

import com.umeng.message.PushAgent;

public final class MiPushRegistar {
    private MiPushRegistar() {
    }

    public static void register(Context context, String appId, String appKey) {
        if (Build.MANUFACTURER.matches("(?i)xiaomi|redmi")) {
            PushAgent.getInstance(context).onVendorRegistered("xiaomi");
        }
    }
}
