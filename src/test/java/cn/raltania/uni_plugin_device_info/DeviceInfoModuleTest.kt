/*
 * getOAID answers with the device's ANDROID_ID and source msa, and once that setting is null it
 * answers with success false, an empty oaid and a message.
 */
package cn.raltania.uni_plugin_device_info

import android.provider.Settings
import cn.raltania.host.UniHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceInfoModuleTest {
    @Test
    fun oaidIsTheDevicesIdentifierOrAnError() {
        val host = UniHost()
        val id = Settings.Secure.getString(host.app.contentResolver, Settings.Secure.ANDROID_ID)
        host.call("uni_plugin_device_info.getOAID")
        assertEquals(mapOf("success" to true, "oaid" to id, "source" to "msa"), host.callbacks.last().second)

        // Clearing ANDROID_ID makes the next call take the failure path.
        Settings.Secure.putString(host.app.contentResolver, Settings.Secure.ANDROID_ID, null)
        host.call("uni_plugin_device_info.getOAID")
        assertEquals(mapOf("success" to false, "oaid" to "", "source" to "msa", "message" to "device holds no identifier"),
            host.callbacks.last().second)
    }
}
