// Stand-in for the one-tap sign-in SDK's auth page config: the views the app adds to the page.
package com.zalvetia.sdk;

import android.view.View;

import com.zalvetia.sdk.listener.CustomViewListener;

import java.util.ArrayList;
import java.util.List;

public class AuthThemeConfig {
    final List<CustomView> customViews = new ArrayList<>();

    /** view goes below the login button; a click answers listener and, with finishPage, closes the page. */
    public AuthThemeConfig addCustomView(View view, boolean finishPage, CustomViewListener listener) {
        customViews.add(new CustomView(view, finishPage, listener));
        return this;
    }

    static final class CustomView {
        final View view;
        final boolean finishPage;
        final CustomViewListener listener;

        CustomView(View view, boolean finishPage, CustomViewListener listener) {
            this.view = view;
            this.finishPage = finishPage;
            this.listener = listener;
        }
    }
}
