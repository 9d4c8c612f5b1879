/*
 * Vertical timeline drawn with Paint: a line down the middle with nodeCount evenly spaced nodes,
 * filled, or drawn as rings when hollow.
 */
package com.ralrorix.petinfohelper.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.ralrorix.petinfohelper.R

/** 时间轴：竖线 + 节点（实心 / 空心）。 */
class PetTimelineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    /**
     * The view starts with a single node.
     */
    private var nodeCount = 1
    private var hollow = false
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 2 * density
        color = ContextCompat.getColor(context, R.color.divider)
    }
    private val nodePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 2 * density
        color = ContextCompat.getColor(context, R.color.brand_primary)
    }
    /**
     * This white fill is drawn under the ring and covers the line inside it.
     */
    private val holePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.white)
    }

    fun setNodeCount(count: Int) {
        nodeCount = count
        // The measured height is 48 dp per node, so a new count needs a fresh layout as well as a
        // redraw.
        requestLayout()
        invalidate()
    }

    fun setHollowNodes(hollow: Boolean) {
        this.hollow = hollow
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize((24 * density).toInt(), widthMeasureSpec),
            resolveSize((nodeCount * 48 * density).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A count of zero or less draws nothing, which also avoids dividing by zero below.
        if (nodeCount <= 0) return
        val cx = width / 2f
        // Each node sits in the middle of an equal slice. A height of 192 with 4 nodes gives 48
        // per slice, nodes at 24, 72, 120 and 168, and a line running from 24 to 168.
        val gapY = height.toFloat() / nodeCount
        canvas.drawLine(cx, gapY / 2, cx, height - gapY / 2, linePaint)
        // The style is set on every draw because one paint serves both modes.
        nodePaint.style = if (hollow) Paint.Style.STROKE else Paint.Style.FILL
        val radius = 5 * density
        for (i in 0 until nodeCount) {
            val cy = gapY * (i + 0.5f)
            if (hollow) {
                // The ring's inside covers the line so the node reads as hollow.
                canvas.drawCircle(cx, cy, radius, holePaint)
            }
            canvas.drawCircle(cx, cy, radius, nodePaint)
        }
    }
}
