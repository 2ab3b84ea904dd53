// Stand-in for the one-tap sign-in SDK: click on a view that the app's config adds to the auth page.
package com.zalvetia.sdk.listener;

import android.content.Context;
import android.view.View;

public interface CustomViewListener {
    void onClick(Context context, View view);
}
