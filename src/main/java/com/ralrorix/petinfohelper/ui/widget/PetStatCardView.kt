/*
 * Small stat card: a large value, a label under it and a thin progress bar (0..1 shown as
 * 0..100) at the bottom.
 */
package com.ralrorix.petinfohelper.ui.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ralrorix.petinfohelper.R

/** 数据卡片：数值 + 标签 + 进度条。 */
class PetStatCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val valueTv = TextView(context)
    private val labelTv = TextView(context)
    /**
     * The horizontal style attribute makes this a determinate bar rather than the default spinner.
     */
    private val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)

    init {
        orientation = VERTICAL
        setBackgroundResource(R.drawable.bg_card)
        val pad = (12 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        valueTv.textSize = 20f
        valueTv.paint.isFakeBoldText = true
        valueTv.setTextColor(ContextCompat.getColor(context, R.color.text_primary))
        labelTv.textSize = 12f
        labelTv.setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
        // With max at 100, setProgress turns a fraction into whole percentage points.
        bar.max = 100
        bar.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.brand_primary))
        addView(valueTv)
        addView(labelTv)
        // The top margin is half the card padding, 6 dp, separating the bar from the label.
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = pad / 2 })
    }

    /**
     * Only the two texts change; the bar keeps its last progress.
     */
    fun setContent(value: String, label: String) {
        valueTv.text = value
        labelTv.text = label
    }

    fun setProgress(progress: Float) {
        // The product is truncated, so 0.456 becomes 45. ProgressBar itself clamps values outside
        // 0..100, so 1.5 shows full and −0.2 shows empty.
        bar.progress = (progress * 100).toInt()
    }
}
