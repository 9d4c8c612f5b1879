/*
 * Empty-state block inflated from item_empty_state: illustration, title, hint and an action
 * button. The button shows only while an action listener is set.
 */
package com.ralrorix.petinfohelper.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.ralrorix.petinfohelper.R

/** 空状态：插图 + 标题 + 提示 + 操作按钮。 */
class PetEmptyStateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val art: ImageView
    private val title: TextView
    private val hint: TextView
    private val action: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.item_empty_state, this, true)
        art = findViewById(R.id.iv_empty_art)
        title = findViewById(R.id.tv_empty_title)
        hint = findViewById(R.id.tv_empty_desc)
        action = findViewById(R.id.btn_empty_action)
        action.visibility = GONE
    }

    fun bind(illustrationRes: Int, titleRes: Int, hintRes: Int, actionRes: Int) {
        art.setImageResource(illustrationRes)
        title.setText(titleRes)
        hint.setText(hintRes)
        action.setText(actionRes)
    }

    /** null 时隐藏操作按钮。 */
    fun setOnActionClick(listener: (() -> Unit)?) {
        action.setOnClickListener(listener?.let { l -> OnClickListener { l() } })
        action.visibility = if (listener == null) GONE else VISIBLE
    }
}
