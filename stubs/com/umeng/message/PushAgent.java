// Stand-in for the Umeng push service (not served): registers this device and app, holds the handlers and the badge.
package com.umeng.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.umeng.message.api.UPushConnectStateListener;
import com.umeng.message.api.UPushInAppMessageCallback;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.api.UPushThirdTokenCallback;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class PushAgent {
    private static final String TAG = "PushAgent";
    @SuppressLint("StaticFieldLeak")
    private static PushAgent instance;

    private final Context context;
    private volatile String registrationId;
    private String resourcePackageName;
    private int displayNotificationNumber;
    private int badgeNum;
    private UmengMessageHandler messageHandler;
    private UmengNotificationClickHandler notificationClickHandler;
    private UPushThirdTokenCallback thirdTokenCallback;
    private UPushInAppMessageCallback inAppMessageCallback;
    private UPushConnectStateListener connectStateListener;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    /** Registration completes later on the main thread, as the service answers asynchronously. */
    public void register(UPushRegisterCallback callback) {
        // The token is made on the device from the first 44 hex characters of a SHA-256 of the
        // Android ID and package name, whereas Umeng's register gets its device token from the
        // Umeng server.
        new Handler(Looper.getMainLooper()).post(() -> {
            String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (device == null || device.isEmpty()) {
                callback.onFailure("-1", "device holds no identifier");
                return;
            }
            registrationId = token(device + "/" + context.getPackageName());
            if (connectStateListener != null) {
                connectStateListener.onConnectStateChanged(true);
            }
            callback.onSuccess(registrationId);
        });
    }

    /** A vendor channel registrar hands its token on once this device is registered. */
    public void onVendorRegistered(String type) {
        if (registrationId != null && thirdTokenCallback != null) {
            thirdTokenCallback.onToken(type, token(type + "/" + registrationId));
        }
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setBadgeNum(int number) {
        badgeNum = number;
        Log.i(TAG, "badge " + badgeNum);
    }

    public void onAppStart() {
        // This stub only logs, whereas Umeng's onAppStart reports the app launch to its service.
        Log.i(TAG, "app start " + context.getPackageName());
    }

    public void setResourcePackageName(String name) {
        resourcePackageName = name;
    }

    public void setDisplayNotificationNumber(int number) {
        // This stub stores the number and never reads it, so it does not limit how many
        // notifications show, unlike Umeng.
        displayNotificationNumber = number;
    }

    public UmengMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    public UPushThirdTokenCallback getThirdTokenCallback() {
        return thirdTokenCallback;
    }

    public void setThirdTokenCallback(UPushThirdTokenCallback callback) {
        thirdTokenCallback = callback;
    }

    public UPushInAppMessageCallback getInAppMessageCallback() {
        return inAppMessageCallback;
    }

    public void setInAppMessageCallback(UPushInAppMessageCallback callback) {
        inAppMessageCallback = callback;
    }

    public UPushConnectStateListener getConnectStateListener() {
        return connectStateListener;
    }

    public void setConnectStateListener(UPushConnectStateListener listener) {
        connectStateListener = listener;
    }

    private static String token(String source) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.substring(0, 44);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
