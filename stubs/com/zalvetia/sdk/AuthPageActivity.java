// Stand-in for the one-tap sign-in SDK's auth page: masked number, one-tap button, carrier terms and the config's views.
package com.zalvetia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

public class AuthPageActivity extends Activity {
    private final OneKeyLoginManager manager = OneKeyLoginManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_shanyan_login);
        ((TextView) findViewById(R.id.login_view_tv_per_code)).setText(String.valueOf(manager.phoneInfo.get("number")));
        ((TextView) findViewById(R.id.login_view_privacy_text)).setText("登录即同意《" + manager.phoneInfo.get("protocolName") + "》");
        findViewById(R.id.login_view_bt_one_key_login).setOnClickListener(v -> manager.onLogin(this));
        ViewGroup layout = findViewById(R.id.login_view_login_layout);
        for (AuthThemeConfig.CustomView custom : manager.config.customViews) {
            if (custom.view.getParent() != null) ((ViewGroup) custom.view.getParent()).removeView(custom.view);
            layout.addView(custom.view);
            custom.view.setOnClickListener(v -> {
                custom.listener.onClick(this, v);
                if (custom.finishPage) finish();
            });
        }
        manager.onPageShown();
    }

    @Override
    public void onBackPressed() {
        manager.onCancel();
        super.onBackPressed();
    }
}
