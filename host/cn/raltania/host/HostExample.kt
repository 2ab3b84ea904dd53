package cn.raltania.host

import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs the JSON script named by -Dhost.script in one app process and prints every
 * callback, global event and saved screen. Outside the default test run (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostExample {
    @Test
    fun run() {
        val script = File(System.getProperty("host.script") ?: error("set -Dhost.script=<path of a JSON script>"))
        val host = UniHost(print = true, screens = File(System.getProperty("host.screens", "target/host-screens")))
        host.run(JSONArray(script.readText()))
    }
}
