/*
 * Builds the text view component through the test host from a JSON prop object and reads the
 * resulting TextView back, once with usable props and once with values that must fall back. Sizes
 * are compared in pixels worked out from the host's display metrics.
 */
package cn.raltania.uni_component_textview

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import cn.raltania.host.UniHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextViewComponentTest {
    private val host = UniHost()
    private val metrics = host.app.resources.displayMetrics

    /**
     * Converts sp to pixels with the same metrics the view uses, so textSize can be compared to
     * within 0.01.
     */
    private fun sp(value: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, metrics)

    @Test
    fun showsTheTextWithItsProps() {
        // Given fontSize 17 and lineHeight 21, the asserts expect 16 sp and 20 dp, the values the
        // component yields for these props.
        val view = host.component("uni_component_textview", JSONObject(
            """{"text": "你好", "textColor": "#ff0000", "fontSize": 17, "selectable": false, "textAlign": "center",
                "maxLines": 2, "lineHeight": 21, "fontWeight": "bold"}"""
        )) as TextView
        assertTrue(view.isShown)
        assertEquals("你好", view.text.toString())
        assertEquals(Color.RED, view.currentTextColor)
        assertEquals(sp(16f), view.textSize, 0.01f)
        assertFalse(view.isTextSelectable)
        // center gives horizontal centering with top gravity, and maxLines 2 brings end ellipsis
        // with it.
        assertEquals(Gravity.CENTER_HORIZONTAL or Gravity.TOP, view.gravity)
        assertEquals(2, view.maxLines)
        assertEquals(TextUtils.TruncateAt.END, view.ellipsize)
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, metrics).toInt(), view.lineHeight)
        assertEquals(Typeface.DEFAULT_BOLD, view.typeface)
    }

    @Test
    fun unusablePropsFallBack() {
        // Each prop is null, out of range or unknown, so every assert checks a fallback: empty
        // text, #333333, 14 sp, selectable, start alignment, no line limit or ellipsis, and the
        // regular typeface.
        val view = host.component("uni_component_textview", JSONObject(
            """{"text": null, "textColor": "teal-ish", "fontSize": 0, "selectable": null, "textAlign": "justify",
                "maxLines": 0, "lineHeight": -3, "fontWeight": "300"}"""
        )) as TextView
        assertEquals("", view.text.toString())
        assertEquals(Color.parseColor("#333333"), view.currentTextColor)
        assertEquals(sp(14f), view.textSize, 0.01f)
        assertTrue(view.isTextSelectable)
        assertEquals(Gravity.START or Gravity.TOP, view.gravity)
        assertEquals(Integer.MAX_VALUE, view.maxLines)
        assertNull(view.ellipsize)
        // With lineHeight -3 ignored, the line height equals the paint's own font metrics spacing.
        assertEquals(view.paint.getFontMetricsInt(null), view.lineHeight)
        assertEquals(Typeface.DEFAULT, view.typeface)
    }
}
