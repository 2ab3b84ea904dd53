/*
 * Tests the speech recognition helper, a plain static class the page calls by its full name. Its
 * engine and config are static, so tearDown destroys the engine and clears the saved config after
 * each test. The first test counts the directives reaching a listener set before init; the second
 * checks that init refuses a missing appId, token or cluster.
 */
package io.dcloud.uniplugin.asr

import android.Manifest
import cn.raltania.host.UniHost
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AsrUtilsTest {
    /** The page calls this plain class by its full name. */
    private val asr = AsrUtils::class.java.name

    @After
    fun tearDown() {
        // Destroying and nulling the config keeps one test's engine or settings from leaking into
        // the next.
        AsrUtils.destroy()
        AsrUtils.setConfig(null, null, null)
    }

    @Test
    fun listenerSetBeforeInitHearsEachDirective() {
        val host = UniHost()
        host.call("$asr.setListener")
        // Arguments are appid, token, cluster, a path, a wss address and a uid.
        host.call("$asr.initEngine", JSONArray(listOf("appid", "token", "cluster", "/api/v2/asr", "wss://asr.example", "uid")))
        assertEquals("$asr.initEngine.onSuccess", host.callbacks.last().first)
        host.call("$asr.start")
        // Without RECORD_AUDIO granted, start answers through onDenied.
        assertEquals("$asr.start.onDenied", host.callbacks.last().first)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        host.call("$asr.start")
        host.call("$asr.finishTalking")
        host.call("$asr.start")
        host.call("$asr.stop")
        host.call("$asr.start")
        host.call("$asr.cancel")
        host.call("$asr.destroy")
        // Each result list holds a message type code first, which getMessageTypeName turns into a
        // name.
        val heard = host.callbacks.filter { it.first == "$asr.setListener.onSpeechResult" }
            .map { AsrUtils.getMessageTypeName((it.second as List<*>)[0] as Int) }
        // Three starts give three start directives; finishTalking, stop and cancel between them
        // give final_result once and stop three times.
        assertEquals(listOf("start", "final_result", "stop", "start", "stop", "start", "stop"), heard)
        // After destroy the engine reports itself uninitialized.
        assertFalse(AsrUtils.isInitialized())
    }

    @Test
    fun initWithoutAppIdTokenOrClusterAnswersOnError() {
        val context = RuntimeEnvironment.getApplication()
        val errors = mutableListOf<String>()
        val callback = object : AsrUtils.InitCallback {
            override fun onSuccess() = Unit
            override fun onError(message: String) {
                errors.add(message)
            }
        }
        // The saved config has no cluster, so the short initEngine fails, and the full overload
        // fails with a null appId or token; all three give the same message.
        AsrUtils.setConfig("appid", "token", null)
        AsrUtils.initEngine(context, callback)
        AsrUtils.initEngine(context, null, "token", "cluster", null, null, null, callback)
        AsrUtils.initEngine(context, "appid", null, "cluster", null, null, null, callback)
        assertEquals(List(3) { "Missing required params: appId, token, or cluster" }, errors)
        assertFalse(AsrUtils.isInitialized())
    }
}
