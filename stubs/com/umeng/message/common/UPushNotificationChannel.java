// Stand-in for the Umeng push service (not served): creates its default and silent notification channels.
package com.umeng.message.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class UPushNotificationChannel {
    private UPushNotificationChannel() {
    }

    public static NotificationChannel getDefaultMode(Context context) {
        return create(context, "upush_default", "默认通知", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel getSilenceMode(Context context) {
        return create(context, "upush_silence", "静默通知", NotificationManager.IMPORTANCE_LOW);
    }

    private static NotificationChannel create(Context context, String id, String name, int importance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        if (importance < NotificationManager.IMPORTANCE_DEFAULT) {
            channel.setSound(null, null);
            channel.enableVibration(false);
        }
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        return channel;
    }
}
