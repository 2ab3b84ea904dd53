/*
 * Exposes one JS-callable method that asks the OAID library for the device's advertising
 * identifier and answers the uni-app caller with a map. The library reports back through an
 * IGetter, either with a result or with an error, and each path invokes the callback once. A
 * throwable raised while starting the request is caught and answered with a similar map that has
 * no "source" key.
 */
package cn.raltania.uni_plugin_device_info

import android.util.Log

import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.IGetter

import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule

class DeviceInfoModule : UniModule() {

    companion object {
        private const val TAG = "DeviceInfoModule"
    }

    /**
     * uiThread = false lets the bridge run this off the UI thread; the answer comes later from the
     * library's callback, not from this call.
     */
    @UniJSMethod(uiThread = false)
    fun getOAID(callback: UniJSCallback) {
        try {
            DeviceID.getOAID(
                mUniSDKInstance.context.applicationContext,
                object : IGetter {
                    override fun onOAIDGetComplete(result: String?) {
                        // A null result becomes "", so null and empty both give success=false,
                        // oaid="".
                        val value = result.orEmpty()
                        Log.i(
                            TAG,
                            "getOAID from MSA result empty=${value.isEmpty()} " +
                                    "length=${value.length} raw=$value"
                        )
                        callback.invoke(
                            mapOf(
                                "success" to value.isNotEmpty(),
                                "oaid" to value,
                                "source" to "msa"
                            )
                        )
                    }

                    override fun onOAIDGetError(error: Exception?) {
                        Log.w(TAG, "getOAID from MSA failed", error)
                        // The message falls back to "get_oaid_failed" when the error or its
                        // message is null.
                        callback.invoke(
                            mapOf(
                                "success" to false,
                                "oaid" to "",
                                "source" to "msa",
                                "message" to (error?.message ?: "get_oaid_failed")
                            )
                        )
                    }
                }
            )
        } catch (throwable: Throwable) {
            // Only failures thrown synchronously while starting the request reach this branch.
            Log.e(TAG, "getOAID failed", throwable)
            callback.invoke(
                mapOf(
                    "success" to false,
                    "oaid" to "",
                    "message" to (throwable.message ?: "get_oaid_failed")
                )
            )
        }
    }
}
