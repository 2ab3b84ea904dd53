/*
 * Exposes two JS-callable methods that both open the same native picker dialog. Each passes the
 * caller's options, or an empty object when they are null, and the callback straight through.
 */
package cn.raltania.datepicker

import android.app.Activity

import com.alibaba.fastjson.JSONObject

import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule

class UniDatePickerModule : UniModule() {
    @UniJSMethod(uiThread = true)
    fun showDatePicker(options: JSONObject?, callback: UniJSCallback?) {
        showPickerInternal(options ?: JSONObject(), callback)
    }

    @UniJSMethod(uiThread = true)
    fun showPicker(options: JSONObject?, callback: UniJSCallback?) {
        showPickerInternal(options ?: JSONObject(), callback)
    }

    /**
     * Both callers are marked to run on the UI thread, so the dialog is built and shown there.
     */
    private fun showPickerInternal(options: JSONObject, callback: UniJSCallback?) {
        // The dialog needs an Activity; silently skip otherwise
        val context = mUniSDKInstance?.context as? Activity ?: return
        val dialog = NativePickerDialog(context, options, callback)
        dialog.show()
    }
}
