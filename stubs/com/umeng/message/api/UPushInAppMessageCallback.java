// Stand-in for the Umeng push service (not served): in-app message events.
package com.umeng.message.api;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public interface UPushInAppMessageCallback {
    void onShow(Context context, UMessage message);

    void onClick(Context context, UMessage message);

    void onDismiss(Context context, UMessage message);
}
