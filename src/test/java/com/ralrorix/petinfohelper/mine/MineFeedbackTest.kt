/*
 * Drives the Mine screen's feedback sheet under Robolectric and checks its field validation and
 * which channel a submission takes. openFeedback opens the sheet and returns the dialog with its
 * root view. submit fills both fields, taps send and waits for the thanks toast and the dismissal.
 * The chosen channel is kept as the "feedback_use_generic_channel" flag in MMKVStore, and the last
 * two tests then call FeedbackRepository directly to see which receipt that channel gives.
 */
package com.ralrorix.petinfohelper.mine

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.data.FeedbackRepository
import com.ralrorix.petinfohelper.idleUntil
import com.ralrorix.petinfohelper.net.api.FeedbackRequest
import com.ralrorix.petinfohelper.net.base.BusinessResult
import com.ralrorix.petinfohelper.util.MMKVStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MineFeedbackTest {

    private fun openFeedback(): Pair<DialogFragment, View> {
        val (main, v) = openMine()
        v.click(R.id.ll_feedback_row)
        // The click only schedules the dialog, so the main looper is idled to commit the fragment
        // transaction; without it the tag lookup finds nothing and the cast fails.
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = main.get().supportFragmentManager.findFragmentByTag("FeedbackDialog") as DialogFragment
        return sheet to sheet.requireView()
    }

    private fun submit(sheet: DialogFragment, v: View, content: String, contact: String) {
        v.findViewById<EditText>(R.id.et_feedback_content).setText(content)
        v.findViewById<EditText>(R.id.et_feedback_contact).setText(contact)
        v.click(R.id.btn_submit_feedback)
        // Sending is asynchronous, so this waits for both a toast and the dismissal before the
        // toast text is read.
        idleUntil { toast() != null && !sheet.isAdded }
        assertEquals(str(R.string.feedback_success), toast())
    }

    /** Job 33 checks: empty and over-500-character feedback is refused on the field, nothing is sent. */
    @Test
    fun feedbackInputChecks() {
        val (sheet, v) = openFeedback()
        val content = v.findViewById<EditText>(R.id.et_feedback_content)
        // Whitespace only must count as empty; the 501 characters below are one past the 500
        // limit.
        content.setText("   ")
        v.click(R.id.btn_submit_feedback)
        assertEquals(str(R.string.feedback_empty_error), content.error.toString())
        content.setText("a".repeat(501))
        v.click(R.id.btn_submit_feedback)
        assertEquals(str(R.string.feedback_too_long_error), content.error.toString())
        // After both refusals the button is still enabled, the sheet is still open and no toast
        // appeared, so nothing was sent.
        assertTrue(v.findViewById<View>(R.id.btn_submit_feedback).isEnabled)
        assertTrue(sheet.isAdded)
        assertNull(toast())
    }

    /** Job 33: feedback with a contact goes through the business channel; thanks, the sheet closes, a server receipt. */
    @Test
    fun feedbackBusinessChannel() {
        val (sheet, v) = openFeedback()
        submit(sheet, v, "The calc tab is great", "me@example.com")
        assertFalse(MMKVStore.getBoolean("feedback_use_generic_channel", false))
        val receipt = runBlocking { FeedbackRepository().submit(FeedbackRequest("hi", "me@example.com")) }
        val data = (receipt as BusinessResult.Success).data
        assertTrue(data.id.startsWith("fb-"))
        assertEquals("received", data.status)
        assertNotNull(data.submittedAt)
    }

    /** Job 33: the business channel's 422 (blank contact) switches to the generic channel, which takes it and is kept. */
    @Test
    fun feedbackSwitchesToGenericOn422() {
        val (sheet, v) = openFeedback()
        submit(sheet, v, "Please add cats", "")
        assertTrue(MMKVStore.getBoolean("feedback_use_generic_channel", false))
        // A fresh repository sending a non-blank contact still gets a "local-" id, so the kept
        // flag, not the request, picks the channel.
        val next = runBlocking { FeedbackRepository().submit(FeedbackRequest("hi", "me@example.com")) }
        assertTrue((next as BusinessResult.Success).data.id.startsWith("local-"))
    }
}
