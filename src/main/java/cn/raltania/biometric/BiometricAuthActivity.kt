/*
 * Hosts the system biometric prompt for one authentication request and reports its outcome to
 * BiometricModule. It checks availability first, then builds the prompt with BiometricHelper.
 * Success, cancel-type errors and other errors each map to one of the module's result calls, and
 * the activity then finishes itself. Every report goes through resolveResult, so only the first
 * outcome of an instance is sent. The host-closed report in onDestroy is therefore dropped once a
 * success or error has gone out.
 */
package cn.raltania.biometric

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt

class BiometricAuthActivity : AppCompatActivity() {
    private lateinit var biometricHelper: BiometricHelper
    private var biometricPrompt: BiometricPrompt? = null
    /**
     * Set once by resolveResult; every later outcome report from this instance is ignored.
     */
    private var hasResolvedResult = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 让内容延伸到状态栏和导航栏下方
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        )
        // 允许在窗口外部点击时关闭
        setFinishOnTouchOutside(true)

        biometricHelper = BiometricHelper(this)

        // 检查生物识别是否可用
        val (available, _, message) = biometricHelper.checkAvailability()

        // An unavailable device reports the checkAvailability message as a failure with no code,
        // and the activity closes without showing a prompt.
        if (!available) {
            resolveResult {
                BiometricModule.onAuthFailed(message)
            }
            finish()
            return
        }

        // 创建生物识别提示
        biometricPrompt = biometricHelper.createBiometricPrompt(
            activity = this,
            onSuccess = { _ ->
                resolveResult {
                    BiometricModule.onAuthSuccess()
                }
                finish()
            },
            onError = { errorCode, errString ->
                resolveResult {
                    // User-cancel, negative-button and system-cancel codes count as cancellations.
                    // Any other code, such as a lockout, is reported as a failure carrying that
                    // code.
                    val isCancel = errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                        errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                        errorCode == BiometricPrompt.ERROR_CANCELED

                    if (isCancel) {
                        BiometricModule.onAuthCancel(errString.toString(), errorCode)
                    } else {
                        BiometricModule.onAuthFailed(errString.toString(), errorCode)
                    }
                }
                finish()
            },
            onFailed = {
                // 识别失败但可以重试
            }
        )

        // 显示生物识别对话框
        val promptInfo = biometricHelper.createPromptInfo(
            title = "${BiometricModule.titlePrefix.takeIf { it.isNotBlank() } ?: ""}身份验证",
            subtitle = "请使用系统生物识别完成验证"
        )

        // The title is the module's prefix followed by the fixed label. A blank prefix such as "
        // " is dropped, so only the label shows. The negative button uses the helper's default
        // text.
        biometricPrompt?.authenticate(promptInfo)
    }

    override fun onDestroy() {
        // A configuration change recreates the activity, so nothing is cancelled or reported then.
        // A real close, such as a touch outside the window, reports host-closed unless an outcome
        // was already sent.
        if (!isChangingConfigurations) {
            // Whichever resolves first, the error callback from this cancellation or the
            // host-closed call below, the flag lets only that one through.
            biometricPrompt?.cancelAuthentication()
            resolveResult {
                BiometricModule.onAuthHostClosed()
            }
        }
        biometricPrompt = null
        super.onDestroy()
    }

    private fun resolveResult(callback: () -> Unit) {
        if (hasResolvedResult) {
            return
        }
        hasResolvedResult = true
        callback()
    }


}
