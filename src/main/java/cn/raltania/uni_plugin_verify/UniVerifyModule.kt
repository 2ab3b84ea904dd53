/*
 * Exposes one-tap phone-number login to uni-app JavaScript. `init` starts the login SDK,
 * `preLogin` fetches the current phone info, and `startLogin` applies a page theme and then opens
 * the authorization page. Each method passes the SDK's asynchronous status to the JS callbacks it
 * was given, wrapped in a result object. All methods share the SDK singleton and one Gson
 * instance.
 */
package cn.raltania.uni_plugin_verify

import android.util.Log
import cn.raltania.uni_plugin_verify.utils.ConfigUtils
import com.google.gson.Gson
import com.zalvetia.sdk.OneKeyLoginManager
import com.zalvetia.sdk.listener.OneKeyLoginListener
import com.zalvetia.sdk.listener.OpenLoginAuthListener
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule

class UniVerifyModule : UniModule() {
    private val TAG: String = "UniVerifyModule"
    private val gson = Gson()

    @UniJSMethod(uiThread = false)
    fun init(appId:String?,callback:UniJSCallback?) {
        // Debug output is turned off before `init`, so it applies from the first SDK call.
        OneKeyLoginManager.getInstance().setDebug(false)
        OneKeyLoginManager.getInstance().init(mUniSDKInstance.context.applicationContext, appId) { code, result ->
            Log.d(TAG, "initTencentVerifySdk: $code $result")
            // Success is true only when `code` is 1022. The `appId`, raw `code` and `result` text
            // are passed through unchanged.
            callback?.invoke(OneTapLoginResult(code == 1022, null,  null, appId, null, code, result))
        }
    }

    @UniJSMethod(uiThread = false)
    fun preLogin(callback: UniJSCallback?){
        OneKeyLoginManager.getInstance().getPhoneInfo { code, result ->
            Log.d(TAG, "preLogin: $code $result")
            // If `result` is not parseable JSON, `res` is null. The next line then falls back to
            // the raw `code` and `result` text, and reports a null number.
            val res = runCatching { gson.fromJson(result, PreResult::class.java) }.getOrNull()
            // The carrier name is normalized; for example, `telecom` "联通" becomes "CU", and a
            // missing or unlisted name becomes "".
            callback?.invoke(PreLoginResult(code == 1022, res?.innerCode ?: code, res?.message ?: result, res?.number, getCarrier(res?.telecom )))
        }
    }

    @UniJSMethod(uiThread = false)
    fun startLogin(openLoginCallback: UniJSCallback?, oneKeyLoginCallback: UniJSCallback?, loginCallBack: UniJSCallback?){
    // The theme is set here, before `openLoginAuth` below opens the page that uses it.
    OneKeyLoginManager.getInstance().setAuthThemeConfig(
        ConfigUtils.getDefaultConfig(
            object:OtherLoginCallBack{
                override fun onClickPhoneLogin(type: Int) {
                  // The "other number" action reports its click type with fixed text through
                  // `loginCallBack`, not through the two status callbacks.
                  loginCallBack?.invoke(VerifyResult(type, "其他手机号登陆"))
                }
            }, mUniSDKInstance.context.applicationContext
        )
    )
        Log.i(TAG,"startLogin: 开始授权")
        OneKeyLoginManager.getInstance()
            .openLoginAuth(true, object :OpenLoginAuthListener{
                override fun getOpenLoginAuthStatus(code: Int, result: String) {
                    Log.d(TAG, "getOpenLogiAuthStatus: $code $result")
                    // The page-opening status goes to `openLoginCallback` with the raw code and
                    // text.
                    openLoginCallback?.invoke(VerifyResult(code, result))
                }
            }, object :OneKeyLoginListener{
                override fun getOneKeyLoginStatus(code: Int, result: String) {
                    Log.d(TAG, "getOneKeyLoginStatus: $code $result")
                    if (oneKeyLoginCallback != null) {
                        // A cancel or error text is no token JSON: it gives a null token info, as preLogin does.
                        val tokenInfo = runCatching { gson.fromJson(result, TokenInfo::class.java) }.getOrNull()
                        oneKeyLoginCallback.invoke(KeyLoginCallBack(code, tokenInfo))
                    }
                }
            })
    }

    /**
     * Matching is exact, so only these listed spellings map to a carrier code.
     */
    private fun getCarrier(telecom: String?): String {
        if (telecom == "中国移动" || telecom == "移动" || telecom == "CMCC") return "CM"
        if (telecom == "中国联通" || telecom == "联通" || telecom == "CUCC") return "CU"
        if (telecom == "中国电信" || telecom == "电信" || telecom == "CTCC") return "CT"
        return ""
    }
}
