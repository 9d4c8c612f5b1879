/*
 * Image loading without an image library. loadLocal shows a drawable resource. loadCircle clips
 * the view to a circle and decodes a local content:// or file:// URI (down-sampled with
 * BitmapFactory); a blank URL, any other scheme or a failed decode shows the placeholder.
 */
package com.ralrorix.petinfohelper.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Outline
import android.net.Uri
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView

/** 本地图片加载：资源图 / 圆形头像。 */
object PetImageLoader {

    /** Longest side a decoded avatar keeps at least. */
    private const val TARGET_SIDE = 256

    fun loadLocal(iv: ImageView, res: Int) {
        iv.setImageResource(res)
    }

    fun loadCircle(iv: ImageView, url: String, placeholder: Int) {
        iv.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        iv.clipToOutline = true
        val bitmap = if (url.isBlank()) null else decode(iv.context, Uri.parse(url))
        if (bitmap != null) iv.setImageBitmap(bitmap) else iv.setImageResource(placeholder)
    }

    private fun decode(context: Context, uri: Uri): Bitmap? = runCatching {
        if (uri.scheme != "content" && uri.scheme != "file") return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= TARGET_SIDE) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    }.getOrNull()
}
