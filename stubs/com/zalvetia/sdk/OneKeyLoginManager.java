// Stand-in for the one-tap sign-in SDK's entry point: init, number pre-fetch from the SIM, the auth page and its token.
package com.zalvetia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.chuanglan.shanyan_sdk.p;
import com.zalvetia.sdk.listener.GetPhoneInfoListener;
import com.zalvetia.sdk.listener.InitListener;
import com.zalvetia.sdk.listener.OneKeyLoginListener;
import com.zalvetia.sdk.listener.OpenLoginAuthListener;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class OneKeyLoginManager {
    private static final String TAG = "OneKeyLoginManager";
    private static final OneKeyLoginManager INSTANCE = new OneKeyLoginManager();

    private boolean debug;
    private Context context;
    AuthThemeConfig config = new AuthThemeConfig();
    Map<String, Object> phoneInfo;
    private boolean autoFinish;
    private OpenLoginAuthListener openListener;
    private OneKeyLoginListener loginListener;

    public static OneKeyLoginManager getInstance() {
        return INSTANCE;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** 1022 once an app id is given; 1023 without one. */
    public void init(Context context, String appId, InitListener listener) {
        if (appId == null || appId.isEmpty()) {
            listener.getInitStatus(1023, json(result(1, "no app id", "appId 为空")));
            return;
        }
        this.context = context.getApplicationContext();
        listener.getInitStatus(1022, json(result(0, "success", "初始化成功")));
    }

    /** 1022 with the masked number, carrier and carrier terms of the SIM; 1023 with the reason otherwise. */
    public void getPhoneInfo(GetPhoneInfoListener listener) {
        Map<String, Object> info = fetchPhoneInfo();
        listener.getPhoneInfoStatus((int) info.get("innerCode") == 0 ? 1022 : 1023, json(info));
    }

    public void setAuthThemeConfig(AuthThemeConfig config) {
        this.config = config;
    }

    /** Opens the auth page when the number can be fetched; the page answers openListener once shown. */
    public void openLoginAuth(boolean autoFinish, OpenLoginAuthListener openListener, OneKeyLoginListener loginListener) {
        Map<String, Object> info = fetchPhoneInfo();
        if ((int) info.get("innerCode") != 0) {
            openListener.getOpenLoginAuthStatus(1023, json(info));
            return;
        }
        this.autoFinish = autoFinish;
        this.openListener = openListener;
        this.loginListener = loginListener;
        context.startActivity(new Intent(context, AuthPageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    void onPageShown() {
        openListener.getOpenLoginAuthStatus(1000, json(result(0, "success", "授权页拉起成功")));
    }

    /** The one-tap button: a fresh token for the pre-fetched number. */
    void onLogin(Activity page) {
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("token", UUID.randomUUID().toString().replace("-", ""));
        if (autoFinish) page.finish();
        loginListener.getOneKeyLoginStatus(1000, json(token));
    }

    void onCancel() {
        loginListener.getOneKeyLoginStatus(1011, "用户取消登录");
    }

    /** The pre-fetch result, kept as phoneInfo on success; a result naming the reason on failure. */
    private Map<String, Object> fetchPhoneInfo() {
        if (context == null) return result(1, "not initialized", "请先初始化");
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getSimState() != TelephonyManager.SIM_STATE_READY) return result(2, "no ready SIM", "未检测到可用的SIM卡");
        String telecom = p.telecom(context);
        if (telecom == null) return result(3, "carrier not covered", "当前运营商不支持一键登录");
        String number;
        try {
            number = tm.getLine1Number() == null ? "" : tm.getLine1Number().replaceAll("\\D", "").replaceFirst("^86(\\d{11})$", "$1");
        } catch (SecurityException e) {
            number = "";
        }
        if (number.length() != 11) return result(4, "number unreadable", "无法获取本机号码");
        Map<String, Object> info = result(0, "success", "获取成功");
        info.put("number", number.substring(0, 3) + "****" + number.substring(7));
        info.put("telecom", telecom);
        info.put("protocolName", telecom.equals("CMCC") ? "中国移动认证服务条款" : telecom.equals("CUCC") ? "中国联通认证服务条款" : "天翼账号服务条款");
        info.put("protocolUrl", telecom.equals("CMCC") ? "https://www.10086.cn" : telecom.equals("CUCC") ? "https://www.10010.com" : "https://www.189.cn");
        phoneInfo = info;
        return info;
    }

    private static Map<String, Object> result(int innerCode, String innerDesc, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("innerCode", innerCode);
        result.put("innerDesc", innerDesc);
        result.put("message", message);
        return result;
    }

    private String json(Map<String, Object> result) {
        String text = new JSONObject(result).toString();
        if (debug) Log.d(TAG, text);
        return text;
    }
}
