// Stand-in for the uni-app runtime: base class of a plugin component; the runtime creates its view.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

public abstract class UniComponent<T extends View> {
    private final UniSDKInstance instance;
    private T hostView;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        this.instance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    /** Called by the runtime before any prop is set. */
    public T createView() {
        hostView = initComponentHostView(instance.getContext());
        return hostView;
    }

    public T getHostView() {
        return hostView;
    }
}
