/*
 * Multi-select tag chips that wrap onto new rows. setTags builds one chip per label; a tap
 * toggles that label and calls the toggle listener. Selected labels that are not among the chips
 * (for example tags stored earlier) are kept, so selectedTags still returns them after the shown
 * labels in chip order.
 */
package com.ralrorix.petinfohelper.ui.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ralrorix.petinfohelper.R

/** 流式标签：多选，自动换行。 */
class PetTagFlowView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewGroup(context, attrs) {

    private val density = resources.displayMetrics.density
    /**
     * The same 8 dp gap separates chips within a row and separates the rows.
     */
    private val gap = (8 * density).toInt()
    /**
     * Child i is always the chip for tags[i], and refreshChips depends on that index match.
     */
    private var tags: List<String> = emptyList()
    /**
     * A linked set keeps insertion order, so selected labels missing from the chips come back in
     * the order they were added.
     */
    private val chosen = linkedSetOf<String>()
    private var onToggled: (() -> Unit)? = null

    /**
     * The default empty set means a call without a selection clears every earlier choice.
     */
    fun setTags(tags: List<String>, selected: Set<String> = emptySet()) {
        this.tags = tags
        removeAllViews()
        val textColors = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
            intArrayOf(
                ContextCompat.getColor(context, R.color.text_on_brand),
                ContextCompat.getColor(context, R.color.text_primary)
            )
        )
        tags.forEach { tag ->
            addView(TextView(context).apply {
                text = tag
                textSize = 13f
                setTextColor(textColors)
                setBackgroundResource(R.drawable.bg_pet_chip)
                setPadding((12 * density).toInt(), (6 * density).toInt(), (12 * density).toInt(), (6 * density).toInt())
                setOnClickListener { toggle(tag) }
            })
        }
        // The selection is applied after the chips exist, so refreshChips can mark each one.
        setSelected(selected)
    }

    fun setSelected(selected: Set<String>) {
        chosen.clear()
        chosen.addAll(selected)
        refreshChips()
    }

    /**
     * Shown labels come first in chip order, then the extra labels. With tags [A, B, C] and chosen
     * {C, X, A}, the result is [A, C, X].
     */
    fun selectedTags(): List<String> = tags.filter { it in chosen } + chosen.filter { it !in tags }

    fun setOnTagToggled(listener: () -> Unit) {
        onToggled = listener
    }

    private fun toggle(tag: String) {
        // remove returns false when the label was absent, and the label is then added. A newly
        // chosen label goes to the end of the set.
        if (!chosen.remove(tag)) chosen.add(tag)
        refreshChips()
        onToggled?.invoke()
    }

    private fun refreshChips() {
        // Only the selected state changes here; no views are rebuilt.
        for (i in 0 until childCount) getChildAt(i).isSelected = tags[i] in chosen
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Every chip is measured before place runs, because place reads measuredWidth and
        // measuredHeight.
        for (i in 0 until childCount) measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec)
        // An unspecified width sets no row limit, so all chips stay on one row.
        val wrap = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
        val (usedWidth, usedHeight) = place(
            if (wrap) Int.MAX_VALUE else MeasureSpec.getSize(widthMeasureSpec), false
        )
        setMeasuredDimension(
            resolveSize(usedWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(usedHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Layout walks the same rows using the final width. The rows match the measured ones when
        // that width equals the measured one.
        place(r - l, true)
    }

    /** Walks the chips row by row; returns the content width and height they need. */
    private fun place(totalWidth: Int, layout: Boolean): Pair<Int, Int> {
        val maxWidth = totalWidth - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        var widest = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            // A row breaks only when the chip is not the first in its row, so a chip wider than
            // the row still gets a row of its own. With maxWidth 300, a 16 px gap and chips of 120
            // px, the third chip starts at x = 272, and 392 > 300 wraps it.
            if (x > 0 && x + c.measuredWidth > maxWidth) {
                x = 0
                y += rowHeight + gap
                rowHeight = 0
            }
            if (layout) {
                c.layout(paddingLeft + x, paddingTop + y, paddingLeft + x + c.measuredWidth, paddingTop + y + c.measuredHeight)
            }
            x += c.measuredWidth
            // The widest value is taken before the gap is added, so a trailing gap is never
            // counted in the width.
            widest = maxOf(widest, x)
            x += gap
            rowHeight = maxOf(rowHeight, c.measuredHeight)
        }
        // The height is the last row's top plus that row's height. With no chips it returns (0,
        // 0).
        return Pair(widest, y + rowHeight)
    }
}
