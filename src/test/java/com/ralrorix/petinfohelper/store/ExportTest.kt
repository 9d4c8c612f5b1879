/*
 * Robolectric tests for the export helpers. PetReportExporter builds plain-text health and growth
 * reports, which are shared as text through a chooser. PetMoodCardRenderer draws a mood card
 * bitmap, which PetBitmapExport saves to the MediaStore gallery and shares as a PNG stream. The
 * shadow content resolver numbers inserted rows 1, 2 and so on, so the output streams registered
 * for ids 1 and 2 receive the saved card and then the shared card, in that order. The last step
 * forces an older SDK_INT to reach the FileProvider branch.
 */
package com.ralrorix.petinfohelper.store

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import com.ralrorix.petinfohelper.data.CareSchedule
import com.ralrorix.petinfohelper.data.PetProfile
import com.ralrorix.petinfohelper.data.PetRecord
import com.ralrorix.petinfohelper.util.PetBitmapExport
import com.ralrorix.petinfohelper.util.PetMoodCardRenderer
import com.ralrorix.petinfohelper.util.PetReportExporter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.util.Calendar

/**
 * Native graphics mode makes Bitmap drawing real, so getPixel returns the colours that were
 * actually rendered.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportTest {

    /**
     * The id p1 matches the pet id used in record() and in the schedules, and the name feeds the
     * report header check.
     */
    private val profile = PetProfile("p1", "Momo", "dog", "柯基", 1, 0L, 12f, 30f, false, emptyList(), "", true)

    /**
     * The record is dated daysAgo days before now, in the 12 o'clock hour of that day. Its id
     * embeds daysAgo so ids stay distinct, and the weight sits under the "weight" metric key.
     */
    private fun record(daysAgo: Int, weight: Float): PetRecord {
        val at = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -daysAgo); set(Calendar.HOUR_OF_DAY, 12) }.timeInMillis
        return PetRecord("r$daysAgo", "p1", "DAILY", "health", at, "称重", "", "", emptyList(), emptyList(), "", mapOf("weight" to weight), false)
    }

    /**
     * This reads the last activity the test activity started, asserts that it is a chooser, and
     * unwraps the wrapped intent. The !! fails the test if EXTRA_INTENT is absent.
     */
    private fun nextStarted(activity: AppCompatActivity): Intent {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun textReportsAndShare() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val now = System.currentTimeMillis()
        val day = 86_400_000L
        // The records sit 0, 1 and 3 days back. Days 0 and 1 form a run of 2, and the gap on day 2
        // ends it, giving the longest run of 2. The weight change is 11.5 − 10.0 = 1.50 kg.
        val records = listOf(record(0, 11.5f), record(1, 10.8f), record(3, 10f))
        // s1 and s2 differ only in their final flag. The expected line counts three schedules with
        // one overdue, which is s1, started 40 days ago on a 30-day cycle.
        val schedules = listOf(
            CareSchedule("s1", "p1", "VACCINE", "疫苗", now - 40 * day, 30, false),
            CareSchedule("s2", "p1", "VACCINE", "驱虫", now - 40 * day, 30, true),
            CareSchedule("s3", "p1", "CLEAN", "洗澡", now, 7, false),
        )
        // The trailing 2 and 1 reappear as the visit count and the medication course count in the
        // expected lines.
        val health = PetReportExporter.buildHealthSummary(profile, records, schedules, 2, 1)
        for (line in listOf("档案：Momo", "近30日记录：3 条", "最长连续：2 天", "护理计划：3 项，逾期 1 项", "就诊记录：2 次", "用药疗程：1 个")) {
            assertTrue(line, health.contains(line))
        }
        // A blank name prints as the dash placeholder.
        val growth = PetReportExporter.buildGrowthReport(profile.copy(name = " "), records, 4, 1)
        assertTrue(growth, growth.contains("档案：—"))
        assertTrue(growth, growth.contains("近30日体重变化：1.50 kg"))
        // A null profile with empty lists still yields a report, with a streak of 0.
        assertTrue(PetReportExporter.buildHealthSummary(null, emptyList(), emptyList(), 0, 0).contains("最长连续：0 天"))

        PetReportExporter.shareText(activity, "健康小结", health)
        val send = nextStarted(activity)
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", health, "健康小结"),
            listOf(send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_SUBJECT)))
    }

    @Test
    fun moodCardSavedAndShared() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val accent = Color.rgb(0x12, 0x80, 0x40)
        val card = PetMoodCardRenderer.render(listOf("开心", "贪吃"), "Momo", accent)
        // The card is 900×900 and white below the stickers. Each mood gets a row 88 px apart: 176
        // and then 264. The third slot at 352 stays unpainted because only two moods were passed.
        assertEquals(900 to 900, card.width to card.height)
        assertEquals(Color.WHITE, card.getPixel(450, 600))
        assertEquals(accent, card.getPixel(48, 176))        // left outline of the first sticker row
        assertEquals(accent, card.getPixel(48, 264))        // second row, 88 px lower
        assertNotEquals(accent, card.getPixel(48, 352))     // no third sticker

        val resolver = shadowOf(activity.contentResolver)
        fun media(id: Int) = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "$id")
        val png = ByteArrayOutputStream()
        resolver.registerOutputStream(media(1), png)
        resolver.registerOutputStream(media(2), ByteArrayOutputStream())
        // The display name loses the space and the "!", and .png is appended even after the
        // existing .jpg extension.
        val uri = PetBitmapExport.saveToGallery(activity, card, "my cat!.jpg")
        assertEquals(media(1), uri)
        val values = resolver.insertStatements.last().contentValues
        assertEquals("mycat.jpg.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Pictures/PetMemo", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // The first four bytes are the PNG signature, so the bitmap was compressed as PNG into the
        // stream registered for id 1.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.toByteArray().copyOf(4))

        // After "!!" is stripped, the name falls back to pet_card.png, as the check further down
        // shows. The share inserts the second row, id 2.
        PetBitmapExport.share(activity, card, "分享心情卡", "!!")
        val send = nextStarted(activity)
        assertEquals("image/png", send.type)
        @Suppress("DEPRECATION")
        val streamUri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        assertEquals(media(2), streamUri)
        // The read grant lets the receiving app open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("pet_card.png", resolver.insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))

        // Before Android 10 the card is a file, handed to other apps through the app's FileProvider.
        // As on a device, Pictures lies in the external storage directory.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).parentFile!!.toPath())
        // SDK_INT is saved and restored in finally, so a throwing share cannot leave the forced P
        // level in place for later code.
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            PetBitmapExport.share(activity, card, "分享心情卡", "old")
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        @Suppress("DEPRECATION")
        val fileShare = nextStarted(activity).getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The authority is the application id plus ".fileprovider".
        assertEquals("content://com.ralrorix.petinfohelper.fileprovider", "${fileShare.scheme}://${fileShare.authority}")
    }
}
