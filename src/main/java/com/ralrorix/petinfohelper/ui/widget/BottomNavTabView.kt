/*
 * One entry of the bottom bar: an icon above a label. bind fills both; the selected state tints
 * the icon and colours the label with tab_selected, otherwise tab_unselected.
 */
package com.ralrorix.petinfohelper.ui.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ralrorix.petinfohelper.R

/** 底部导航单项：图标 + 文字，选中高亮。 */
class BottomNavTabView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val icon = ImageView(context)
    private val label = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        val size = resources.getDimensionPixelSize(R.dimen.tab_icon_size)
        addView(icon, LayoutParams(size, size))
        label.textSize = 11f
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        applyState()
    }

    fun bind(iconRes: Int, label: String) {
        icon.setImageResource(iconRes)
        this.label.text = label
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        applyState()
    }

    private fun applyState() {
        val color = ContextCompat.getColor(context, if (isSelected) R.color.tab_selected else R.color.tab_unselected)
        icon.imageTintList = ColorStateList.valueOf(color)
        label.setTextColor(color)
    }
}
