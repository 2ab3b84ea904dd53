/*
 * Tests the biometric plugin through UniHost, using Robolectric's BiometricPrompt and
 * BiometricManager shadows. authenticate opens BiometricAuthActivity with a prompt, and simulated
 * sensor events resolve it into one map answer before control returns to HostActivity. The
 * availability and enrolment checks follow whatever status the manager shadow is set to.
 */
package cn.raltania.biometric

import android.hardware.biometrics.BiometricManager
import cn.raltania.host.HostActivity
import cn.raltania.host.UniHost
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class BiometricModuleTest {
    /**
     * JUnit creates a new test instance for each test, so every test starts with an empty callback
     * list.
     */
    private val host = UniHost()

    /**
     * The payload of the latest callback, cast to a map. The cast fails the test if the answer is
     * not a map.
     */
    private fun lastAnswer() = host.callbacks.last().second as Map<*, *>

    @Test
    fun authenticateAnswersTheSensorsMatch() {
        host.call("biometric.authenticate", JSONArray(listOf("支付")))
        assertTrue(host.topActivity() is BiometricAuthActivity)
        // The prompt title is the passed text followed by a fixed suffix.
        assertEquals("支付身份验证", ShadowBiometricPrompt.getCurrentPrompt()?.title)

        host.fingerprint("match")
        assertEquals(mapOf("success" to true, "message" to "认证成功", "cancelled" to false, "code" to null), lastAnswer())
        // Once the answer is given, the auth screen has closed.
        assertTrue(host.topActivity() is HostActivity)
    }

    @Test
    fun eachAuthenticateGetsOneResult() {
        // a cancel, a failure, the host closing the screen: one answer each, none from the close after a result
        val expected = listOf(
            "cancel" to mapOf("success" to false, "cancelled" to true, "code" to 10),
            "lockout" to mapOf("success" to false, "cancelled" to false, "code" to 7),
            "back" to mapOf("success" to false, "cancelled" to true, "code" to null, "message" to "认证已关闭"),
        )
        for ((step, answer) in expected) {
            // Each round counts only the callbacks it adds itself.
            val before = host.callbacks.size
            host.call("biometric.authenticate", JSONArray())
            host.fingerprint("nomatch")
            assertEquals(before, host.callbacks.size) // a no-match lets the user retry: no answer yet
            // "back" closes the auth screen from the host side instead of sending a sensor event.
            if (step == "back") host.back() else host.fingerprint(step)
            // Lets the close or the error reach the callback before counting.
            host.waitFor(50)
            assertEquals(before + 1, host.callbacks.size)
            // Only the expected keys are compared, so the cancel and lockout answers are not
            // checked for their message.
            assertEquals(answer, lastAnswer().filterKeys { it in answer.keys })
            assertTrue(host.topActivity() is HostActivity)
        }
    }

    @Test
    fun availabilityAndEnrolmentFollowTheDevice() {
        host.call("biometric.checkBiometricAvailability")
        host.call("biometric.isBiometricEnrolled")
        assertEquals(mapOf("available" to true, "biometricTypes" to listOf("fingerprint"), "message" to "生物认证可用"),
            host.callbacks[0].second)
        assertEquals(true, host.callbacks[1].second)

        val manager = Shadow.extract<ShadowBiometricManager>(host.app.getSystemService(BiometricManager::class.java))
        // From here on the shadow reports the status set in each round and no longer a plain
        // success.
        manager.setCanAuthenticate(false)
        for ((status, message) in listOf(
            0 to "设备不支持生物认证",
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE to "生物认证硬件当前不可用",
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED to "用户未录入生物信息",
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED to "需要安全更新",
        )) {
            manager.setAuthenticatorType(status) // the shadow answers a set status, or no hardware for 0
            host.call("biometric.checkBiometricAvailability")
            host.call("biometric.isBiometricEnrolled")
            assertEquals(mapOf("available" to false, "biometricTypes" to emptyList<String>(), "message" to message),
                host.callbacks[host.callbacks.size - 2].second)
            assertEquals(false, host.callbacks.last().second)
        }
    }

    @Test
    fun startupMetricsCarryTheHostsLaunchTime() {
        host.call("biometric.getStartupMetrics")
        val started = lastAnswer()["nativeStartedAt"] as Long
        // The launch time must be a positive epoch millisecond that is not later than now.
        assertTrue(started in 1..System.currentTimeMillis())
    }
}
