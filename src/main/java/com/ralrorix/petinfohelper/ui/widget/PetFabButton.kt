/*
 * Floating action button inflated from view_pet_fab (icon + label). A tap anywhere on it runs the
 * action set with setOnActionClick.
 */
package com.ralrorix.petinfohelper.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.ralrorix.petinfohelper.R

/** 悬浮操作按钮。 */
class PetFabButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_pet_fab, this, true)
    }

    fun setOnActionClick(listener: () -> Unit) {
        setOnClickListener { listener() }
    }
}
