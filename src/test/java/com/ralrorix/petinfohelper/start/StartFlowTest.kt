/*
 * Covers the launch path from SplashActivity through the privacy dialog and OnboardingActivity to
 * MainActivity. Splash first needs agreement in PrivacyPrefs, then completion in OnboardingPrefs,
 * which it asks for by starting onboarding for a result. A RESULT_OK result, or both flags set
 * beforehand, starts a three-second skip countdown that opens MainActivity once, by timer or by
 * tap; a cancelled result leaves splash waiting. Tests set the flags directly to start at a chosen
 * step and move the main looper clock by set durations to drive the countdown.
 */
package com.ralrorix.petinfohelper.start

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.ui.main.MainActivity
import com.ralrorix.petinfohelper.ui.onboarding.OnboardingActivity
import com.ralrorix.petinfohelper.ui.onboarding.OnboardingPrefs
import com.ralrorix.petinfohelper.ui.splash.SplashActivity
import com.ralrorix.petinfohelper.ui.webview.WebViewActivity
import com.ralrorix.petinfohelper.util.PrivacyPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    /**
     * idleFor moves the paused main looper's clock on by ms and runs every task due by then; with
     * 0 it runs only tasks already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * nextStartedActivity removes the intent from the shadow's queue, so each call sees a new
     * start or null; this is how the tests show main opens only once.
     */
    private fun nextStarted(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    @Test
    fun privacyGateLinksAgreeThenOnboardingResultStartsCountdown() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // With neither flag set, creating the splash shows the privacy dialog at once.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<TextView>(R.id.tv_privacy_policy).performClick()
        var web = shadowOf(splash).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component?.className)
        // The links open WebViewActivity with the address in "extra_url"; only the path ending is
        // checked.
        assertTrue(web.getStringExtra("extra_url")!!.endsWith("/privacy"))
        dialog.findViewById<TextView>(R.id.tv_user_agreement).performClick()
        web = shadowOf(splash).nextStartedActivity
        assertTrue(web.getStringExtra("extra_url")!!.endsWith("/user"))

        val agree = dialog.findViewById<View>(R.id.btn_agree)
        // The agree button stays disabled until the checkbox is ticked.
        assertFalse(agree.isEnabled)
        dialog.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        assertTrue(agree.isEnabled)
        agree.performClick()
        assertFalse(dialog.isShowing)
        assertTrue(PrivacyPrefs.isAgreed)
        // Agreeing closes the dialog, saves the agreement and starts onboarding for a result,
        // while the skip label stays hidden.
        val onboarding = shadowOf(splash).nextStartedActivityForResult
        assertEquals(OnboardingActivity::class.java.name, onboarding.intent.component?.className)
        val skip = splash.findViewById<TextView>(R.id.tv_skip)
        assertEquals(View.GONE, skip.visibility)

        // receiveResult hands splash the onboarding result; after RESULT_OK the label shows 3
        // seconds.
        shadowOf(splash).receiveResult(onboarding.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals(View.VISIBLE, skip.visibility)
        assertEquals(splash.getString(R.string.splash_skip_with_seconds, 3), skip.text.toString())
    }

    @Test
    fun disagreeClosesTheApp() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Disagree finishes the splash without saving agreement or starting any activity.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_disagree).performClick()
        assertTrue(splash.isFinishing)
        assertFalse(PrivacyPrefs.isAgreed)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun onboardingPagesDotsAndNextFinishWithResultOk() {
        val ob = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val pager = ob.findViewById<ViewPager2>(R.id.vp_onboarding)
        val next = ob.findViewById<TextView>(R.id.btn_onboarding_next)
        val skip = ob.findViewById<View>(R.id.btn_onboarding_skip)
        // Dots are compared by constantState, since each getDrawable call returns a new object but
        // drawables from one resource share their constant state.
        val active = ContextCompat.getDrawable(ob, R.drawable.bg_dot_active)!!.constantState
        // Exactly one of dot_0 to dot_2 must use the active drawable; single() fails on none or on
        // more than one.
        fun activeDot() = (0..2).single {
            ob.findViewById<View>(R.id.ll_onboarding_indicator).findViewWithTag<View>("dot_$it").background.constantState == active
        }
        assertEquals(3, pager.adapter!!.itemCount)
        assertEquals(0, activeDot())
        next.performClick(); idle()
        assertEquals(1, pager.currentItem)
        assertEquals(1, activeDot())
        next.performClick(); idle()
        assertEquals(2, activeDot())
        assertEquals(ob.getString(R.string.onboarding_start), next.text.toString())
        // INVISIBLE hides skip on the last page while it keeps its space in the layout.
        assertEquals(View.INVISIBLE, skip.visibility)
        // Reaching the last page does not mark completion; only pressing next there does.
        assertFalse(OnboardingPrefs.isCompleted())
        next.performClick()
        assertTrue(ob.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(ob).resultCode)
        assertTrue(OnboardingPrefs.isCompleted())
    }

    @Test
    fun onboardingSkipAndBackAlsoComplete() {
        val first = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        first.findViewById<View>(R.id.btn_onboarding_skip).performClick()
        assertTrue(first.isFinishing && OnboardingPrefs.isCompleted())
        assertEquals(Activity.RESULT_OK, shadowOf(first).resultCode)

        // Clearing the flag lets the second activity start as if onboarding had never been
        // completed.
        OnboardingPrefs.reset()
        val second = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        // The back press also marks onboarding complete and returns RESULT_OK.
        second.onBackPressedDispatcher.onBackPressed()
        assertTrue(second.isFinishing && OnboardingPrefs.isCompleted())
        assertEquals(Activity.RESULT_OK, shadowOf(second).resultCode)
    }

    @Test
    fun countdownShowsSecondsAndOpensMainOnce() {
        // With both flags set, splash skips the dialog and onboarding and starts the countdown
        // directly.
        PrivacyPrefs.markAgreed(); OnboardingPrefs.markCompleted()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val skip = splash.findViewById<TextView>(R.id.tv_skip)
        idle()
        assertEquals(splash.getString(R.string.splash_skip_with_seconds, 3), skip.text.toString())
        // After 1000 ms the label reads 2; a further 2500 ms, 3500 in all, passes the full
        // countdown, so MainActivity has been started.
        idle(1000)
        assertEquals(splash.getString(R.string.splash_skip_with_seconds, 2), skip.text.toString())
        assertNull(nextStarted(splash))
        idle(2500)
        assertEquals(MainActivity::class.java.name, nextStarted(splash))
        assertTrue(splash.isFinishing)
        // A tap after the timer fired starts nothing more.
        skip.performClick()
        assertNull(nextStarted(splash))
    }

    @Test
    fun skipTapOpensMainOnceAndStopsTheTimer() {
        PrivacyPrefs.markAgreed(); OnboardingPrefs.markCompleted()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle()
        splash.findViewById<View>(R.id.tv_skip).performClick()
        assertEquals(MainActivity::class.java.name, nextStarted(splash))
        // 4000 ms passes the whole countdown, so a timer still running would have started main a
        // second time.
        idle(4000)
        assertNull(nextStarted(splash))
    }

    @Test
    fun onboardingLeftWithoutResultOkKeepsSplashWaiting() {
        PrivacyPrefs.markAgreed()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // With agreement saved but onboarding not completed, splash starts onboarding right away.
        assertEquals(OnboardingActivity::class.java.name, nextStarted(splash))
        val onboarding = shadowOf(splash).nextStartedActivityForResult
        shadowOf(splash).receiveResult(onboarding.intent, Activity.RESULT_CANCELED, null)
        idle(4000)
        assertEquals(View.GONE, splash.findViewById<View>(R.id.tv_skip).visibility)
        assertNull(nextStarted(splash))
    }
}
