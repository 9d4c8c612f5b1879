/*
 * Segmented strip: one equal-width segment per item, the one at the selected index highlighted.
 */
package com.ralrorix.petinfohelper.ui.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ralrorix.petinfohelper.R

/** 分段标签：等宽分段，选中项高亮。 */
class PetSegmentedView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    init {
        orientation = HORIZONTAL
    }

    /**
     * Every call rebuilds all segments. A selected index outside the list, such as −1, highlights
     * none. There is no click handling here, so the highlight changes only through another
     * setItems call.
     */
    fun setItems(items: List<String>, selected: Int) {
        removeAllViews()
        // The first matching state wins. Selected segments use text_on_brand, and all others fall
        // through to the empty state and use text_secondary.
        val textColors = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
            intArrayOf(
                ContextCompat.getColor(context, R.color.text_on_brand),
                ContextCompat.getColor(context, R.color.text_secondary)
            )
        )
        val pad = (8 * resources.displayMetrics.density).toInt()
        // Each segment gets width 0 with weight 1, so the row is split evenly. Three items in 300
        // px get 100 px each, whatever their text length.
        items.forEachIndexed { i, item ->
            addView(TextView(context).apply {
                text = item
                textSize = 13f
                gravity = Gravity.CENTER
                setPadding(pad, pad, pad, pad)
                setTextColor(textColors)
                setBackgroundResource(R.drawable.bg_pet_chip)
                isSelected = i == selected
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }
}
