/*
 * Tests the date picker plugin. A call opens a DatePickerDialog that is read through ShadowDialog,
 * and its buttons are clicked by their standard ids: button1 is positive and button2 negative.
 * Confirming answers the chosen date as yyyy-MM-dd. Cancelling or pressing back answers that the
 * pick was cancelled.
 */
package cn.raltania.datepicker

import android.app.DatePickerDialog
import cn.raltania.host.UniHost
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class UniDatePickerModuleTest {
    private val host = UniHost()

    /**
     * The date picker of the most recently shown dialog. It fails if no DatePickerDialog is
     * showing.
     */
    private fun picker() = (ShadowDialog.getLatestDialog() as DatePickerDialog).datePicker

    @Test
    fun confirmAnswersTheChosenDate() {
        host.call("uni_plugin_datepicker.showDatePicker", JSONArray("""[{"value": "2024-02-29"}]"""))
        // DatePicker months start at zero, so February is 1.
        assertEquals(listOf(2024, 1, 29), picker().run { listOf(year, month, dayOfMonth) })

        picker().updateDate(2025, 0, 5)
        host.click("button1")
        // Month 0 comes back as "01", and exactly one callback was made.
        assertEquals(listOf("uni_plugin_datepicker.showDatePicker" to mapOf("success" to true, "value" to "2025-01-05")),
            host.callbacks)
    }

    @Test
    fun cancelAnswersCancelledAndNoValueStartsToday() {
        val today = Calendar.getInstance()
        // Without a value, the dialog opens on today's date.
        host.call("uni_plugin_datepicker.showPicker", JSONArray("[{}]"))
        assertEquals(listOf(today[Calendar.YEAR], today[Calendar.MONTH], today[Calendar.DAY_OF_MONTH]),
            picker().run { listOf(year, month, dayOfMonth) })
        host.click("button2")
        // Called with no argument at all, then dismissed with back instead of a button.
        host.call("uni_plugin_datepicker.showPicker", JSONArray())
        host.back()
        val cancelled = mapOf("success" to false, "cancelled" to true)
        assertEquals(listOf(cancelled, cancelled), host.callbacks.map { it.second })
    }
}
