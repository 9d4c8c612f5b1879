/*
 * Edge-to-edge helpers. enableEdgeToEdge lets an activity draw behind transparent system bars;
 * applySystemBarInsets then keeps chosen sides of one view clear of those bars. The flags pick the
 * sides: top, bottom and horizontal add the bar insets to the view's own padding, while extraLeft
 * and extraRight add the left or right inset to its margin, so a small view moves instead of
 * growing. Padding and margins are read once, so repeated inset passes never add up.
 */
package com.ralrorix.petinfohelper.util

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * 系统栏沉浸与 insets 处理。
 */
object SystemBars {

    @Suppress("DEPRECATION") // The bar colours still apply below API 35.
    fun enableEdgeToEdge(activity: Activity) {
        val window = activity.window
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
    }

    fun applySystemBarInsets(
        view: View,
        top: Boolean = false,
        bottom: Boolean = false,
        horizontal: Boolean = false,
        extraLeft: Boolean = false,
        extraRight: Boolean = false,
    ) {
        val padLeft = view.paddingLeft
        val padTop = view.paddingTop
        val padRight = view.paddingRight
        val padBottom = view.paddingBottom
        val lp = view.layoutParams as? ViewGroup.MarginLayoutParams
        val marginLeft = lp?.leftMargin ?: 0
        val marginRight = lp?.rightMargin ?: 0
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                padLeft + if (horizontal) bars.left else 0,
                padTop + if (top) bars.top else 0,
                padRight + if (horizontal) bars.right else 0,
                padBottom + if (bottom) bars.bottom else 0,
            )
            if ((extraLeft || extraRight) && lp != null) {
                lp.leftMargin = marginLeft + if (extraLeft) bars.left else 0
                lp.rightMargin = marginRight + if (extraRight) bars.right else 0
                v.layoutParams = lp
            }
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }
}
