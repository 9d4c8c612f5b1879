/*
 * Writes a bitmap as a PNG into the shared Pictures/PetMemo folder and can then offer it through
 * the system share sheet. saveToGallery cleans the name, then uses MediaStore on Android 10 and
 * later, or writes a plain file on older versions and hands out its FileProvider Uri. share
 * relies on the Uri that saveToGallery returns and stops without showing anything when it is null.
 */
package com.ralrorix.petinfohelper.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

object PetBitmapExport {
    fun saveToGallery(context: Context, bitmap: Bitmap, fileName: String): Uri? {
        // Keeps only letters, digits, underscores and dots, so "my cat!.jpg" becomes "mycat.jpg"
        // and then "mycat.jpg.png". A name with nothing left falls back to pet_card.png.
        val safeName = fileName.filter { it.isLetterOrDigit() || it == '_' || it == '.' }
            .ifBlank { "pet_card.png" }
            .let { if (it.endsWith(".png", true)) it else "$it.png" }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/PetMemo")
            }
            // A null insert result makes the call return null before any stream is opened.
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return null
            context.contentResolver.openOutputStream(uri)?.use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            uri
        } else {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PetMemo")
            if (!dir.exists()) dir.mkdirs()
            val file = File(dir, safeName)
            // FileOutputStream truncates any existing file of the same name, so a repeated name
            // overwrites the older image.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Other apps get the file through the app's FileProvider, as a bare file Uri is refused.
            FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        }
    }

    fun share(context: Context, bitmap: Bitmap, chooserTitle: String, fileName: String = "share.png") {
        val uri = saveToGallery(context, bitmap, fileName) ?: return
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the app chosen in the chooser read the Uri it receives.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, chooserTitle))
    }
}
