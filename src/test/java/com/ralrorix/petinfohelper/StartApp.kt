package com.ralrorix.petinfohelper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import com.ralrorix.petinfohelper.ui.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The README's start command (not part of the test suite): launches SplashActivity as the launcher
 * would, runs its main looper and writes a PNG of the screen, the shown dialog on top, under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        val shot = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(shot)
        decor.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            canvas.drawColor(Color.argb(120, 0, 0, 0))
            layout(dialog, decor.width)
            canvas.save()
            canvas.translate(((decor.width - dialog.width) / 2).toFloat(), ((decor.height - dialog.height) / 2).toFloat())
            dialog.draw(canvas)
            canvas.restore()
        }
        val out = File("target/start-screen.png").absoluteFile
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Start screen written to $out")
    }

    private fun layout(view: View, width: Int) {
        if (view.width > 0 && view.height > 0) return
        view.measure(
            View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }
}
