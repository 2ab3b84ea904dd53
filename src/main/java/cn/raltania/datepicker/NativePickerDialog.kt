package cn.raltania.datepicker

import android.app.Activity
import android.app.DatePickerDialog
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import java.util.Locale

/**
 * The platform date picker in a dialog, starting from options.value ("yyyy-MM-dd", today when
 * absent or unreadable). Confirm answers {success, value}; cancel and back answer cancelled.
 */
class NativePickerDialog(
    activity: Activity,
    options: JSONObject,
    private val callback: UniJSCallback?
) : DatePickerDialog(activity) {

    init {
        options.getString("value")?.split("-")?.mapNotNull { it.trim().toIntOrNull() }
            ?.takeIf { it.size == 3 }
            ?.let { (year, month, day) -> updateDate(year, month - 1, day) }
        setOnDateSetListener { _, year, month, day ->
            val value = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)
            callback?.invoke(mapOf("success" to true, "value" to value))
        }
        setOnCancelListener {
            callback?.invoke(mapOf("success" to false, "cancelled" to true))
        }
    }
}
