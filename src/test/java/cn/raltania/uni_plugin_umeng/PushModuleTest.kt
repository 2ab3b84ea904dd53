/*
 * Tests the Umeng push module through the host and by calling it directly. Its static initialized
 * flag and PushAgent's cached instance are cleared before each test, so initSdk registers anew
 * every time. The token appears only after the registration posted to the main looper has run, and
 * it depends on the device's ANDROID_ID.
 */
package cn.raltania.uni_plugin_umeng

import android.os.Looper
import android.provider.Settings
import cn.raltania.host.UniHost
import com.umeng.message.PushAgent
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.json.JSONArray

@RunWith(RobolectricTestRunner::class)
class PushModuleTest {
    private val host = UniHost()

    @Before
    fun freshProcess() {
        // Clearing both the module flag and the agent singleton is what lets the first test call
        // freshProcess again partway through.
        PushModule::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        PushAgent::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun answer(method: String, vararg args: Any): Any? {
        host.call("uni_plugin_umeng.$method", JSONArray(args))
        return host.callbacks.last().second
    }

    @Test
    fun initRegistersThisDeviceAndItsVendorChannel() {
        // The Xiaomi manufacturer makes init log the xiaomi push type under the UPushDemo tag.
        ShadowBuild.setManufacturer("Xiaomi")
        assertEquals(PushStatus(false, null), answer("getDeviceToken"))
        assertEquals(PushInitStatus(success = true, initialized = true), answer("initSdk"))
        val token = (answer("getDeviceToken") as PushStatus).deviceToken!!
        // The token is expected to be 44 lowercase hex characters.
        assertTrue(token.matches(Regex("[0-9a-f]{44}")))
        assertTrue(ShadowLog.getLogsForTag("UPushDemo").any { it.msg.startsWith("push type:xiaomi token:") })
        assertEquals(PushInitStatus(true, true, "already_initialized"), answer("initSdk"))
        assertEquals(PushStatus(true, token), answer("getDeviceToken"))

        // another device gets another token
        freshProcess()
        // A new ANDROID_ID after the reset must give a different token.
        Settings.Secure.putString(host.app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        answer("initSdk")
        assertNotEquals(token, (answer("getDeviceToken") as PushStatus).deviceToken)
    }

    @Test
    fun tokenWaitsForTheRegistration() {
        // Collects every answer in order: index 0 is init, 1 is the token asked before the looper
        // ran, and 2 is the token asked after.
        val answers = mutableListOf<Any?>()
        val callback = object : UniJSCallback {
            override fun invoke(data: Any?) { answers.add(data) }
            override fun invokeAndKeepAlive(data: Any?) = invoke(data)
        }
        val module = PushModule().apply { mUniSDKInstance = host.instance }
        module.initSdk(callback)
        module.getDeviceToken(callback)
        // Running the main looper lets the pending registration finish, so the third answer
        // succeeds.
        shadowOf(Looper.getMainLooper()).idle()
        module.getDeviceToken(callback)
        assertEquals(PushStatus(false, null), answers[1])
        assertEquals(true, (answers[2] as PushStatus).success)
    }

    @Test
    fun badgeAppStartAndChannel() {
        // setBadge answers false before init; initSdk with a null callback still initializes, so
        // the next setBadge answers true.
        assertEquals(false, answer("setBadge", 3))
        PushModule().apply { mUniSDKInstance = host.instance }.initSdk(null) // a page may init without a callback
        assertEquals(true, answer("setBadge", 3))
        host.call("uni_plugin_umeng.onAppStart")
        // In this setup the channel is "official".
        assertEquals("official", answer("getAppChannel"))
    }
}
