/*
 * Drives the Bugly module through host calls by name, reading each answer from the last callback
 * the host recorded. The module keeps a static initialized flag, which the first test clears by
 * reflection so that every call before init is refused. After init, user id, app info and user
 * data are checked through CrashReport's own getters.
 */
package cn.raltania.uni_plugin_bugly

import cn.raltania.host.UniHost
import com.tencent.bugly.crashreport.CrashReport
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuglyModuleTest {
    private val host = UniHost()

    /**
     * The varargs become the positional JSON arguments, and the answer is the second half of the
     * newest callback pair.
     */
    private fun call(method: String, vararg args: Any): Any? {
        host.call("uni_plugin_bugly.$method", JSONArray(args))
        return host.callbacks.last().second
    }

    @Test
    fun initGuardsEveryCallAndSetsUserAndAppData() {
        // a fresh process: Bugly is not set up yet
        BuglyModule::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        val notInitialized = mapOf("success" to false, "message" to "not_initialized")
        assertEquals(notInitialized, call("setUserId", "u-1"))
        assertEquals(notInitialized, call("setAppInfo", "store", "1.0", "1"))
        assertEquals(notInitialized, call("putUserData", "k", "v"))
        assertEquals(notInitialized, call("log", "i", "tag", "m"))
        assertEquals(notInitialized, call("reportCaughtException", "m", "", ""))

        // An empty app id fails with missing_appId; after the app id, init takes the same channel,
        // version and version code that setAppInfo does, then a user id.
        assertEquals(mapOf("success" to false, "message" to "missing_appId"), call("init", "", false, "", "", "", ""))
        assertEquals(mapOf("success" to true, "initialized" to true), call("init", "a1b2c3d4e5", false, "store", "1.2.0", "120", "u-1"))
        // A second init answers already_initialized even with an empty app id, so the flag is
        // checked before the app id.
        assertEquals(mapOf("success" to true, "message" to "already_initialized"), call("init", "", false, "", "", "", ""))
        assertEquals("u-1", CrashReport.getUserId())

        assertEquals(mapOf("success" to false, "message" to "empty_userId"), call("setUserId", ""))
        assertEquals(mapOf("success" to true), call("setUserId", "u-2"))
        assertEquals(mapOf("success" to true), call("setAppInfo", "market", "1.3.0", "130"))
        assertEquals(mapOf("success" to true), call("putUserData", "page", "home"))
        // setAppInfo's version code is read back as user data under the key versionCode.
        assertEquals(listOf("u-2", "market", "1.3.0", "130", "home"), listOf(CrashReport.getUserId(), CrashReport.getAppChannel(),
            CrashReport.getAppVer(), CrashReport.getUserData(host.app, "versionCode"), CrashReport.getUserData(host.app, "page")))
    }

    @Test
    fun logsAndReportsACaughtException() {
        // The flag is not reset here, so init may initialize or answer already_initialized; only
        // the log and report answers are checked.
        call("init", "a1b2c3d4e5", false, "", "", "", "")
        assertEquals(mapOf("success" to true), call("log", "W", "page", "slow render"))
        assertEquals(mapOf("success" to true), call("reportCaughtException", "TypeError: x is undefined", "at a.js:1", "page=home"))
        val answered = host.callbacks.size
        host.call("uni_plugin_bugly.testJavaCrash")
        host.call("uni_plugin_bugly.testAnr")
        // The two test entries add no callback, so the count stays the same.
        assertEquals(answered, host.callbacks.size) // test entries only log
    }
}
