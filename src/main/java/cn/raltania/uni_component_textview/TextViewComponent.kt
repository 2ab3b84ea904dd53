/*
 * Provides a uni-app native component backed by an AppCompatTextView. initComponentHostView
 * creates the view with defaults: selectable text, 14sp, #333333, top-start gravity and no font
 * padding. Each @UniComponentProp setter maps one property from the page onto that view. The
 * setters reach the view through hostView and do nothing while it is null. Missing or invalid
 * values either fall back to the defaults above or are ignored.
 */
package cn.raltania.uni_component_textview

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.feature.uniapp.ui.component.UniComponent
import io.dcloud.feature.uniapp.ui.component.UniComponentProp

class TextViewComponent(
    instance: UniSDKInstance,
    parent: AbsVContainer<*>,
    basicComponentData: AbsComponentData<*>
) : UniComponent<AppCompatTextView>(instance, parent, basicComponentData) {

    override fun initComponentHostView(context: Context): AppCompatTextView {
        return AppCompatTextView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setTextIsSelectable(true)
            isLongClickable = true
            isFocusable = true
            isFocusableInTouchMode = true
            visibility = View.VISIBLE
            gravity = Gravity.START or Gravity.TOP
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTextColor(Color.parseColor("#333333"))
            // Drops the extra top and bottom font padding, so line height and alignment follow the
            // glyph bounds.
            includeFontPadding = false
        }
    }

    @UniComponentProp(name = "text")
    fun setText(text: String?) {
        Log.d("devlog", "setText:${text} ")
        hostView?.text = text ?: ""
    }

    @UniComponentProp(name = "textColor")
    fun setTextColor(color: String?) {
        val colorInt = try {
            // Color.parseColor throws on strings it cannot read, so both null and bad input end up
            // as #333333.
            Color.parseColor(color ?: "#333333")
        } catch (e: Throwable) {
            Color.parseColor("#333333")
        }
        hostView?.setTextColor(colorInt)
    }

    @UniComponentProp(name = "fontSize")
    fun setFontSize(fontSize: Float?) {
        if (fontSize == null || fontSize <= 0f) return
        // The size is set one sp below the given value, so 16 gives 15sp. A null or non-positive
        // value leaves the current size unchanged.
        hostView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, (fontSize - 1))
    }

    @UniComponentProp(name = "selectable")
    fun setSelectable(selectable: Boolean?) {
        // Only an explicit false turns selection off, and null keeps it on. Long-click follows the
        // same flag so the selection menu stays consistent.
        val isSelectable = selectable != false
        hostView?.setTextIsSelectable(isSelectable)
        hostView?.isLongClickable = isSelectable
    }

    @UniComponentProp(name = "textAlign")
    fun setTextAlign(textAlign: String?) {
        // Matching ignores case. Any other value, including "left" and null, aligns to the start.
        val align = when (textAlign?.lowercase()) {
            "center" -> Gravity.CENTER_HORIZONTAL
            "right", "end" -> Gravity.END
            else -> Gravity.START
        }
        // TOP is kept in every case so vertical placement matches the initial gravity.
        hostView?.gravity = align or Gravity.TOP
    }

    @UniComponentProp(name = "maxLines")
    fun setMaxLines(maxLines: Int?) {
        val view = hostView ?: return
        // Null, zero or a negative value removes the line limit and the ellipsis. A positive value
        // cuts the text with an ellipsis at the end of the last line.
        if (maxLines == null || maxLines <= 0) {
            view.maxLines = Integer.MAX_VALUE
            view.ellipsize = null
        } else {
            view.maxLines = maxLines
            view.ellipsize = TextUtils.TruncateAt.END
        }
    }

    @UniComponentProp(name = "lineHeight")
    fun setLineHeight(lineHeight: Float?) {
        val view = hostView ?: return
        if (lineHeight == null || lineHeight <= 0f) return
        // One dp is subtracted before conversion to pixels, and toInt truncates the result. For
        // example, 20 at a density of 2.0 gives 38px.
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (lineHeight - 1),
            view.resources.displayMetrics
        ).toInt()
        TextViewCompat.setLineHeight(view, px)
    }

    @UniComponentProp(name = "fontWeight")
    fun setFontWeight(fontWeight: String?) {
        val view = hostView ?: return
        // Only "bold", "700", "600" and "500" select bold. Every other value, including null,
        // resets the view to the default typeface.
        val typeface = when (fontWeight) {
            "bold", "700", "600", "500" -> Typeface.DEFAULT_BOLD
            else -> Typeface.DEFAULT
        }
        view.typeface = typeface
    }
}
