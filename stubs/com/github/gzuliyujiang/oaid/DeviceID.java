// Stand-in for the OAID library (not served): the device's identifier service, read from Settings.Secure.
package com.github.gzuliyujiang.oaid;

import android.content.Context;
import android.provider.Settings;

public final class DeviceID {
    private DeviceID() {
    }

    public static void getOAID(Context context, IGetter getter) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            getter.onOAIDGetError(new IllegalStateException("device holds no identifier"));
        } else {
            getter.onOAIDGetComplete(id);
        }
    }
}
