/*
 * Checks that one module call, routed through the plugin list, answers exactly one callback that
 * names the called target and carries a map with an availability key.
 */
package cn.raltania.host

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UniHostTest {
    @Test
    fun moduleCallThroughPluginListAnswersItsCallback() {
        val host = UniHost()
        host.call("biometric.checkBiometricAvailability", JSONArray())
        val (target, payload) = host.callbacks.single()
        assertEquals("biometric.checkBiometricAvailability", target)
        assertTrue(payload is Map<*, *> && payload.containsKey("available"))
    }
}
