/*
 * Line chart drawn with Paint. Both series share one time axis and one value axis spanning all
 * points; the primary line uses the brand colour, the secondary line the secondary colour, each
 * point gets a dot. A single point sits in the middle; no points draw only the baseline.
 */
package com.ralrorix.petinfohelper.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.ralrorix.petinfohelper.R

/** 折线图：主 / 副两条曲线。 */
class PetLineChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /** 一个数据点：时间（毫秒）与数值。 */
    data class Point(val time: Long, val value: Float)

    private val density = resources.displayMetrics.density
    private var primary: List<Point> = emptyList()
    private var secondary: List<Point> = emptyList()

    private val primaryPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = ContextCompat.getColor(context, R.color.brand_primary)
    }
    private val secondaryPaint = Paint(primaryPaint).apply {
        color = ContextCompat.getColor(context, R.color.brand_secondary)
    }
    private val axisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = density
        color = ContextCompat.getColor(context, R.color.divider)
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    /**
     * Sorting on input lets onDraw join the points in list order and still draw the line left to
     * right. Points that share a time keep their given order.
     */
    fun setData(points: List<Point>) {
        primary = points.sortedBy { it.time }
        invalidate()
    }

    fun setSecondaryData(points: List<Point>) {
        secondary = points.sortedBy { it.time }
        invalidate()
    }

    /**
     * The height defaults to 160 dp unless the parent imposes its own size. The width asks only
     * for the suggested minimum, so under wrap_content it resolves to that minimum.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize((160 * density).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pad = 8 * density
        val bottom = height - pad
        canvas.drawLine(pad, bottom, width - pad, bottom, axisPaint)
        // Both scales are taken over the two series together, so the two lines can be compared on
        // one set of axes.
        val all = primary + secondary
        if (all.isEmpty()) return
        val minT = all.minOf { it.time }
        val maxT = all.maxOf { it.time }
        val minV = all.minOf { it.value }
        val maxV = all.maxOf { it.value }
        // Time maps linearly between the left and right padding. With density 1, width 216 and pad
        // 8, a point halfway between minT and maxT lands at 8 + 200 × 0.5 = 108. Equal times would
        // make the divisor zero, so those points go to the centre instead.
        fun x(p: Point) = if (maxT == minT) width / 2f else pad + (width - 2 * pad) * (p.time - minT) / (maxT - minT).toFloat()
        // Value maps from the baseline up to the top padding. With height 160 and pad 8, bottom is
        // 152, so maxV lands at 152 − 144 = 8 and minV on the baseline. Equal values are centred
        // to avoid dividing by zero.
        fun y(p: Point) = if (maxV == minV) height / 2f else bottom - (height - 2 * pad) * (p.value - minV) / (maxV - minV)
        listOf(primary to primaryPaint, secondary to secondaryPaint).forEach { (points, paint) ->
            if (points.isEmpty()) return@forEach
            // The one Path object is cleared before each series, so the secondary line never
            // carries over segments from the primary.
            path.reset()
            points.forEachIndexed { i, p -> if (i == 0) path.moveTo(x(p), y(p)) else path.lineTo(x(p), y(p)) }
            canvas.drawPath(path, paint)
            // The dots take the colour of their own line. They use dotPaint's default fill style,
            // so they draw as solid discs.
            dotPaint.color = paint.color
            points.forEach { canvas.drawCircle(x(it), y(it), 3 * density, dotPaint) }
        }
    }
}
