// Stand-in for the uni-app runtime (not in any registry): one page instance of the host app.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** The runtime hands the event to the page's JavaScript; a host overrides this to receive it. */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
    }
}
