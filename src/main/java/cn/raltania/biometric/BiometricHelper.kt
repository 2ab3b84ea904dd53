/*
 * Wraps androidx BiometricManager and BiometricPrompt for the activity and the module.
 * checkAvailability and isBiometricEnrolled both query canAuthenticate with one shared
 * authenticator mask. createBiometricPrompt and createPromptInfo build the prompt and its dialog
 * settings with that same mask. The helper keeps only the Context it was built with, and each
 * check creates its own BiometricManager, so callers can build a helper per call.
 */
package cn.raltania.biometric

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * 生物识别帮助类
 */
class BiometricHelper(private val context: Context) {

    companion object {
        /**
         * Bitwise OR of the weak and strong biometric classes. The availability checks and the
         * prompt share it, so both test the same set; device credential is not included.
         */
        const val AUTHENTICATOR = BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.BIOMETRIC_STRONG
    }

    /**
     * 检查生物识别是否可用
     * @return Triple<可用状态, 生物识别类型列表, 描述信息>
     */
    fun checkAvailability(): Triple<Boolean, List<String>, String> {
        val biometricManager = BiometricManager.from(context)

        val biometricTypes = mutableListOf<String>()

        // Each canAuthenticate status maps to an availability flag, a type list and a message.
        // Only BIOMETRIC_SUCCESS gives true and a non-empty list, and every error gives an empty
        // list. Statuses not listed here, such as an unsupported result, fall to the generic
        // unknown-error message.
        when (biometricManager.canAuthenticate(AUTHENTICATOR)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                // 检查支持的生物识别类型
                val hasFingerprint = context.packageManager.hasSystemFeature(
                    PackageManager.FEATURE_FINGERPRINT
                )
                // FEATURE_FACE is only queried on Android Q or later; on older releases hasFace is
                // false without asking the package manager.
                val hasFace = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        context.packageManager.hasSystemFeature(
                            PackageManager.FEATURE_FACE
                        )

                if (hasFingerprint) biometricTypes.add("fingerprint")
                if (hasFace) biometricTypes.add("face")
                // Types come from declared system features, not from what is enrolled. A phone
                // with a fingerprint feature but no face feature yields [fingerprint]. If neither
                // feature is declared while authentication still succeeds, the list holds the
                // single generic entry.
                if (biometricTypes.isEmpty()) {
                    // 未检测到具体类型时的兜底值
                    biometricTypes.add("biometric")
                }

                return Triple(true, biometricTypes, "生物认证可用")
            }

            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                return Triple(false, emptyList(), "设备不支持生物认证")
            }

            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                return Triple(false, emptyList(), "生物认证硬件当前不可用")
            }

            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                return Triple(false, emptyList(), "用户未录入生物信息")
            }

            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> {
                return Triple(false, emptyList(), "需要安全更新")
            }

            else -> {
                return Triple(false, emptyList(), "未知错误")
            }
        }
    }

    /**
     * 检查是否有已录入的生物识别
     */
    fun isBiometricEnrolled(): Boolean {
        val biometricManager = BiometricManager.from(context)
        // True only for BIOMETRIC_SUCCESS. Missing hardware, unavailable hardware and a required
        // security update all give false, the same as no enrolment.
        return biometricManager.canAuthenticate(AUTHENTICATOR) == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * 创建生物识别提示
     */
    fun createBiometricPrompt(
        activity: FragmentActivity,
        onSuccess: (BiometricPrompt.AuthenticationResult) -> Unit,
        onError: (Int, CharSequence) -> Unit,
        onFailed: () -> Unit
    ): BiometricPrompt {
        // Callbacks run on the main thread, so the lambdas may touch the activity and finish it
        // directly.
        val executor = ContextCompat.getMainExecutor(context)

        return BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    onSuccess(result)
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    onError(errorCode, errString)
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    // Called for a rejected attempt while the prompt stays open; a terminal
                    // outcome only arrives through the success or error path.
                    onFailed()
                }
            }
        )
    }

    /**
     * 创建生物识别提示信息
     */
    fun createPromptInfo(
        title: String,
        subtitle: String? = null,
        negativeButtonText: String = "取消"
    ): BiometricPrompt.PromptInfo {
        // A negative button text is always set, because the builder rejects a missing one when
        // device credential is not allowed, as with this mask. The non-empty default spares
        // callers from passing one.
        val builder = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setNegativeButtonText(negativeButtonText)
            .setAllowedAuthenticators(AUTHENTICATOR)

        // A null subtitle is simply not set, leaving the dialog without one.
        if (subtitle != null) {
            builder.setSubtitle(subtitle)
        }

        return builder.build()
    }
}
