// Stand-in for the Huawei vendor push channel of Umeng push (not served): registers on a Huawei device.
package org.android.agoo.huawei;

import android.content.Context;
import android.os.Build;

import com.umeng.message.PushAgent;

public final class HuaWeiRegister {
    private HuaWeiRegister() {
    }

    public static void register(Context context) {
        if (Build.MANUFACTURER.matches("(?i)huawei")) {
            PushAgent.getInstance(context).onVendorRegistered("huawei");
        }
    }
}
