/*
 * Heatmap drawn with Paint: one square per entry, keys in sorted order, filled column by column
 * with seven cells per column. A cell's brand colour gets stronger with count / max; a count of
 * zero (or a max of zero) draws the empty cell colour.
 */
package com.ralrorix.petinfohelper.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.ralrorix.petinfohelper.R

/** 热力图：按日计数着色。 */
class PetHeatmapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    private var counts: List<Int> = emptyList()
    private var max = 0
    private val emptyColor = ContextCompat.getColor(context, R.color.divider)
    private val fullColor = ContextCompat.getColor(context, R.color.brand_primary)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val cell = RectF()

    fun setCounts(counts: Map<String, Int>, max: Int) {
        this.counts = counts.toSortedMap().values.toList()
        this.max = max
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize((ROWS * 16 * density).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (counts.isEmpty()) return
        val columns = (counts.size + ROWS - 1) / ROWS
        val size = minOf(width.toFloat() / columns, height.toFloat() / ROWS)
        val gap = 2 * density
        counts.forEachIndexed { i, count ->
            val left = (i / ROWS) * size
            val top = (i % ROWS) * size
            cell.set(left + gap / 2, top + gap / 2, left + size - gap / 2, top + size - gap / 2)
            paint.color = if (count <= 0 || max <= 0) emptyColor
            else {
                val alpha = (0.25f + 0.75f * (count.toFloat() / max).coerceIn(0f, 1f)) * 255
                (fullColor and 0x00FFFFFF) or (alpha.toInt() shl 24)
            }
            canvas.drawRoundRect(cell, gap, gap, paint)
        }
    }

    private companion object {
        const val ROWS = 7
    }
}
