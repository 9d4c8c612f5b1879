/*
 * Number stepper: "−", the value with its unit, "+". A tap moves the value by one step within
 * min..max, rounds it to the step's decimals and reports it to the listener; setValue only shows
 * the value (clamped), without calling the listener.
 */
package com.ralrorix.petinfohelper.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ralrorix.petinfohelper.R
import java.math.BigDecimal
import java.util.Locale

/** 数值步进器：− 数值 单位 +。 */
class PetStepper @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private var minValue = 0f
    private var maxValue = 100f
    private var step = 1f
    private var unit = ""
    private var value = 0f
    private var onChanged: ((Float) -> Unit)? = null
    private val valueTv = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(button("−") { nudge(-1) })
        valueTv.textSize = 16f
        valueTv.gravity = Gravity.CENTER
        valueTv.setTextColor(ContextCompat.getColor(context, R.color.text_primary))
        addView(valueTv, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(button("+") { nudge(1) })
        render()
    }

    fun setMinValue(min: Float) {
        minValue = min
    }

    fun setMaxValue(max: Float) {
        maxValue = max
    }

    fun setStep(step: Float) {
        this.step = step
    }

    fun setUnit(unit: String) {
        this.unit = unit
        render()
    }

    fun setValue(value: Float) {
        this.value = value.coerceIn(minValue, maxValue)
        render()
    }

    fun setOnValueChanged(listener: ((Float) -> Unit)?) {
        onChanged = listener
    }

    private fun nudge(direction: Int) {
        val next = format(value + direction * step).toFloat().coerceIn(minValue, maxValue)
        if (next == value) return
        value = next
        render()
        onChanged?.invoke(value)
    }

    /** Formats with as many decimals as the step has, e.g. step 0.1 gives "12.5". */
    private fun format(v: Float): String {
        val decimals = BigDecimal(step.toString()).stripTrailingZeros().scale().coerceAtLeast(0)
        return String.format(Locale.US, "%.${decimals}f", v)
    }

    private fun render() {
        valueTv.text = if (unit.isEmpty()) format(value) else "${format(value)} $unit"
    }

    private fun button(label: String, onClick: () -> Unit): TextView = TextView(context).apply {
        text = label
        textSize = 20f
        gravity = Gravity.CENTER
        setTextColor(ContextCompat.getColor(context, R.color.brand_primary))
        val size = (40 * resources.displayMetrics.density).toInt()
        layoutParams = LayoutParams(size, size)
        setOnClickListener { onClick() }
    }
}
