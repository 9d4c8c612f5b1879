/*
 * Helpers for the immersive hero (layout view_hero_immersive, tagged pet_hero). applyTopInset
 * lets the image run under the status bar: a fixed-height hero grows by the top inset, and the
 * text column (or the hero itself when it has no title) is padded down by it. bind fills the
 * image, title and subtitle.
 */
package com.ralrorix.petinfohelper.ui.widget

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.ralrorix.petinfohelper.R

/** 沉浸式头图：状态栏 inset + 图片 / 标题 / 副标题。 */
object ImmersiveHero {

    fun applyTopInset(view: View) {
        val target = view.findViewById<TextView>(R.id.tv_hero_title)?.parent as? View ?: view
        val baseTop = target.paddingTop
        val baseHeight = view.layoutParams?.height ?: 0
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            target.setPadding(target.paddingLeft, baseTop + top, target.paddingRight, target.paddingBottom)
            if (baseHeight > 0) v.layoutParams = v.layoutParams.apply { height = baseHeight + top }
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }

    fun bind(view: View, imageRes: Int, title: String, sub: String) {
        view.findViewById<ImageView>(R.id.iv_hero_image)?.setImageResource(imageRes)
        view.findViewById<TextView>(R.id.tv_hero_title)?.text = title
        view.findViewById<TextView>(R.id.tv_hero_sub)?.text = sub
    }
}
