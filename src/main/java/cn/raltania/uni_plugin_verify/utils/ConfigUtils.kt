/*
 * Builds the one-tap login page's theme with one extra centered text view, whose click is reported
 * through the given callback with LoginType.OTHER_PHONE.
 */
package cn.raltania.uni_plugin_verify.utils

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import cn.raltania.uni_plugin_verify.LoginType
import cn.raltania.uni_plugin_verify.OtherLoginCallBack
import cn.raltania.uni_plugin_verify.R
import com.zalvetia.sdk.AuthThemeConfig

object ConfigUtils {
    /**
     * 授权页配置：其他手机号登录按钮点击后关闭授权页，并以 LoginType.OTHER_PHONE 回调 callBack
     */
    fun getDefaultConfig(callBack: OtherLoginCallBack, context: Context): AuthThemeConfig {
        val otherLogin = TextView(context).apply {
            id = R.id.login_demo_other_tv
            setText(R.string.displacePhone)
            gravity = Gravity.CENTER
            // setPadding takes raw pixels, so the 48 above and below give a tap height that varies
            // with screen density.
            setPadding(0, 48, 0, 48)
        }
        return AuthThemeConfig().addCustomView(otherLogin, true) { _, _ ->
            callBack.onClickPhoneLogin(LoginType.OTHER_PHONE)
        }
    }
}
