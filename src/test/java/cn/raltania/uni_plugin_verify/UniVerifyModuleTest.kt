/*
 * Exercises the one-tap phone login plugin over Robolectric's telephony shadow. The sim helper
 * sets SIM state, carrier and a fixed number and grants phone state permission; then init,
 * preLogin, startLogin and the CheckAuthTool calls are made by name through the host. Each host
 * callback pairs a callback name with its answer, and the auth page is driven by clicking view ids
 * and pressing back. Every test calls sim before it creates its host.
 */
package cn.raltania.uni_plugin_verify

import android.Manifest
import android.telephony.TelephonyManager
import cn.raltania.host.UniHost
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UniVerifyModuleTest {
    /** Puts a ready SIM of carrier [operator] (MCC+MNC) with its number into the device, or takes it out. */
    private fun sim(operator: String?) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
            // A null operator means no SIM; any other value gives a ready SIM with that operator.
            setSimState(if (operator == null) TelephonyManager.SIM_STATE_ABSENT else TelephonyManager.SIM_STATE_READY)
            setSimOperator(operator)
            // With this number the masked form is 138****5678: the first three and last four
            // digits stay visible.
            setLine1Number("+8613812345678")
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    }

    /**
     * Calls init with "appid" before every preLogin, so reusing one host runs init more than once.
     */
    private fun preLogin(host: UniHost): PreLoginResult {
        host.call("uni_plugin_verify.init", JSONArray(listOf("appid")))
        host.call("uni_plugin_verify.preLogin")
        return host.callbacks.last().second as PreLoginResult
    }

    @Test
    fun initAndPreLoginGiveTheMaskedNumberAndCarrier() {
        sim("46000")
        val host = UniHost()
        // the SDK refuses an empty app id, and takes the page's own
        host.call("uni_plugin_verify.init", JSONArray(listOf("")))
        val refused = host.callbacks.single().second as OneTapLoginResult
        assertEquals(Triple(false, 1023, ""), Triple(refused.success, refused.code, refused.appId))
        host.call("uni_plugin_verify.init", JSONArray(listOf("my-app")))
        val init = host.callbacks.last().second as OneTapLoginResult
        assertEquals(Triple(true, 1022, "my-app"), Triple(init.success, init.code, init.appId))
        val pre = preLogin(host)
        // preLogin answers code 0, its message, the masked number and CM for operator 46000.
        assertEquals(PreLoginResult(true, 0, "获取成功", "138****5678", "CM"), pre)
    }

    @Test
    fun carriersMapToTheirShortCodes() {
        val host = UniHost()
        // Each pass swaps the SIM on the same host: 46000 gives CM, 46001 gives CU, 46011 gives
        // CT, and 310260, outside these, gives an empty carrier.
        val carriers = listOf("46000", "46001", "46011", "310260").map { operator ->
            sim(operator)
            preLogin(host).carrier
        }
        assertEquals(listOf("CM", "CU", "CT", ""), carriers)
    }

    @Test
    fun withoutSimTheParsedInnerCodeAndMessageWin() {
        sim(null)
        val pre = preLogin(UniHost())
        // With no SIM, preLogin fails with code 2 and its message, a null number and an empty
        // carrier.
        assertEquals(PreLoginResult(false, 2, "未检测到可用的SIM卡", null, ""), pre)
    }

    @Test
    fun oneTapLoginAnswersWithAToken() {
        sim("46000")
        val host = UniHost()
        host.call("uni_plugin_verify.init", JSONArray(listOf("appid")))
        host.call("uni_plugin_verify.startLogin")
        // startLogin opens AuthPageActivity, and clicking the one-key button answers twice.
        assertEquals("AuthPageActivity", host.topActivity().javaClass.simpleName)
        host.click("login_view_bt_one_key_login")
        // Index 0 is init's answer, so index 1 is the VerifyResult with code 1000.
        assertEquals(1000, (host.callbacks[1].second as VerifyResult).code)
        val login = host.callbacks.last()
        // The last answer comes through the callback named startLogin#1, with code 1000 and a
        // non-empty token, and the page closes back to HostActivity.
        assertEquals("uni_plugin_verify.startLogin#1", login.first)
        assertEquals(1000, (login.second as KeyLoginCallBack).code)
        assertTrue((login.second as KeyLoginCallBack).result!!.token.isNotEmpty())
        assertEquals("HostActivity", host.topActivity().javaClass.simpleName)
    }

    @Test
    fun otherNumberButtonAndCancelAnswerTheirCallbacks() {
        sim("46003")
        val host = UniHost()
        host.call("uni_plugin_verify.init", JSONArray(listOf("appid")))
        host.call("uni_plugin_verify.startLogin")
        host.click("login_demo_other_tv")
        val other = host.callbacks.last()
        // The other-number button answers through startLogin#2 with LoginType.OTHER_PHONE and also
        // closes the page.
        assertEquals("uni_plugin_verify.startLogin#2", other.first)
        assertEquals(LoginType.OTHER_PHONE, (other.second as VerifyResult).code)
        assertEquals("HostActivity", host.topActivity().javaClass.simpleName)

        host.call("uni_plugin_verify.startLogin")
        // Pressing back on a second auth page answers 1011 with a null result.
        host.back()
        val cancel = host.callbacks.last().second as KeyLoginCallBack
        assertEquals(1011, cancel.code)
        assertNull(cancel.result)
    }

    @Test
    fun authChecksFollowTheSimSlots() {
        sim(null)
        val host = UniHost()
        // With no SIM, auth is off and the SIM count is 0.
        assertEquals(false, host.call("com.zalvetia.sdk.tool.CheckAuthTool.checkAuthEnable"))
        assertEquals(0, host.call("com.zalvetia.sdk.tool.CheckAuthTool.currentSimCounts"))
        val tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)
        // The phone count is set to two slots before the SIM goes in; one ready SIM then turns
        // auth on and counts 1.
        shadowOf(tm).setPhoneCount(2)
        sim("46001")
        assertEquals(true, host.call("com.zalvetia.sdk.tool.CheckAuthTool.checkAuthEnable"))
        assertEquals(1, host.call("com.zalvetia.sdk.tool.CheckAuthTool.currentSimCounts"))
    }
}
