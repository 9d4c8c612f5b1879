/*
 * Draws a square card bitmap with a title naming the pet and one outlined rounded row for each
 * sticker text, using the accent color for the title and the outlines. Each call returns a new
 * bitmap.
 */
package com.ralrorix.petinfohelper.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

object PetMoodCardRenderer {
    fun render(stickers: List<String>, petName: String, accent: Int = Color.parseColor("#FF795D")): Bitmap {
        val size = 900
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = accent
            textSize = 48f
        }
        canvas.drawText("「$petName」的一周心情", 48f, 80f, titlePaint)

        val stickerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = accent
            style = Paint.Style.STROKE
            strokeWidth = 4f
        }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            textSize = 36f
        }

        // Rows start below the title and step down 88 pixels, which leaves 16 pixels between boxes
        // 72 pixels tall. At most 8 stickers fit the 900-pixel card, and the rest are ignored.
        var y = 140f
        stickers.take(8).forEach { s ->
            val r = RectF(48f, y, size - 48f, y + 72f)
            canvas.drawRoundRect(r, 24f, 24f, stickerPaint)
            canvas.drawText(s, 72f, y + 48f, textPaint)
            y += 88f
        }

        return bitmap
    }
}
