/*
 * Ring progress drawn with Paint: a grey track, a brand-coloured arc from 12 o'clock for the
 * progress fraction (drawn clamped to 0..1), and a value line above a small label in the centre.
 * setCountdownMillis turns remaining / total into the fraction and shows the remaining time.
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

/** 环形进度：进度弧 + 中心数值 / 标签。 */
class PetRingProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    /**
     * The stored fraction is kept as given, even outside 0..1. Only the sweep in onDraw is
     * clamped, so 1.3 draws a full ring.
     */
    private var progress = 0f
    private var value = ""
    private var label = ""

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 8 * density
        color = ContextCompat.getColor(context, R.color.divider)
    }
    /**
     * The arc copies the track's stroke style and its 8 dp width. It only adds round caps and the
     * brand colour.
     */
    private val arcPaint = Paint(trackPaint).apply {
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.brand_primary)
    }
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        // Using scaledDensity makes the centre text follow the user's font-size setting as well as
        // the screen density.
        textSize = 20 * resources.displayMetrics.scaledDensity
        isFakeBoldText = true
        color = ContextCompat.getColor(context, R.color.text_primary)
    }
    private val labelPaint = Paint(valuePaint).apply {
        textSize = 11 * resources.displayMetrics.scaledDensity
        isFakeBoldText = false
        color = ContextCompat.getColor(context, R.color.text_secondary)
    }
    private val oval = RectF()

    fun setProgress(progress: Float) {
        this.progress = progress
        invalidate()
    }

    fun setCenterText(value: String, label: String) {
        this.value = value
        this.label = label
        invalidate()
    }

    /** 倒计时：进度为剩余 / 总时长，中心显示剩余天 / 小时 / 分钟。 */
    fun setCountdownMillis(remainingMillis: Long, totalMillis: Long) {
        val left = remainingMillis.coerceAtLeast(0L)
        // Remaining 3 days of a 7-day total gives 3/7 ≈ 0.43. A total of zero or less gives 0. A
        // remaining time above the total gives a fraction above 1, which the drawing clamps to a
        // full ring.
        progress = if (totalMillis > 0) left.toFloat() / totalMillis else 0f
        // Integer division truncates. 90 s gives 1 minute, 59 s gives "0分钟", and 1500 minutes
        // gives 1500 / 1440 = "1天". The label is left untouched, so it keeps whatever
        // setCenterText last set.
        val minutes = left / 60_000L
        value = when {
            minutes >= 24 * 60 -> "${minutes / (24 * 60)}天"
            minutes >= 60 -> "${minutes / 60}小时"
            else -> "${minutes}分钟"
        }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The default is a 96 dp square whenever the parent does not fix the size.
        val size = (96 * density).toInt()
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The oval is inset by half the stroke width so the stroke's outer edge stays inside the
        // view instead of being clipped.
        val half = trackPaint.strokeWidth / 2
        // The ring uses the largest centred square, so it stays circular in a view that is not
        // square.
        val side = minOf(width, height).toFloat()
        val left = (width - side) / 2
        val top = (height - side) / 2
        oval.set(left + half, top + half, left + side - half, top + side - half)
        canvas.drawOval(oval, trackPaint)
        // A start angle of −90° is 12 o'clock, and a positive sweep runs clockwise. Progress 0.25
        // sweeps 90°, ending at 3 o'clock.
        canvas.drawArc(oval, -90f, 360f * progress.coerceIn(0f, 1f), false, arcPaint)
        val cx = width / 2f
        val cy = height / 2f
        if (label.isEmpty()) {
            // Ascent is negative and descent positive, so subtracting their half-sum moves the
            // baseline until the glyph box is centred on cy.
            canvas.drawText(value, cx, cy - (valuePaint.ascent() + valuePaint.descent()) / 2, valuePaint)
        } else {
            // With a label present, the value's baseline sits on the centre line, so the value
            // occupies the upper half.
            canvas.drawText(value, cx, cy, valuePaint)
            // Subtracting the label's negative ascent puts the top of the label's glyphs at cy.
            // The extra 2 dp leaves a small gap under the value.
            canvas.drawText(label, cx, cy - labelPaint.ascent() + 2 * density, labelPaint)
        }
    }
}
