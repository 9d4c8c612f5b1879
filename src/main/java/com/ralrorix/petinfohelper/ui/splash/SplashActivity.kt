/*
 * Gates app launch through privacy consent, then onboarding, then a three-second countdown before
 * opening MainActivity. Without prior agreement the privacy dialog is shown, and declining it
 * closes the whole task via finishAffinity. After agreement, onboarding runs first if it is not
 * completed, and the timer starts only when it returns RESULT_OK; otherwise the timer starts at
 * once. The timer finishing and the skip tap both funnel into tryNavigateToMain, which acts at
 * most once.
 */
package com.ralrorix.petinfohelper.ui.splash

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.ui.main.MainActivity
import com.ralrorix.petinfohelper.ui.onboarding.OnboardingActivity
import com.ralrorix.petinfohelper.ui.onboarding.OnboardingPrefs
import com.ralrorix.petinfohelper.ui.privacy.PrivacyGuideDialog
import com.ralrorix.petinfohelper.util.PrivacyPrefs
import com.ralrorix.petinfohelper.util.SystemBars

/**
 * 启动页：显示跳过按钮，倒计时 3 秒后进入主页面
 */
class SplashActivity : AppCompatActivity() {

    private lateinit var tvSkip: TextView
    /**
     * Set on the first navigation so that a skip tap racing the timer's onFinish cannot open
     * MainActivity twice.
     */
    private var hasNavigated = false
    /**
     * tryNavigateToMain does nothing while this is false, so consent must be given before leaving
     * the splash.
     */
    private var hasAgreed = false
    private var onboardingLauncher: ActivityResultLauncher<Intent>? = null

    private val countDownTimer = object : CountDownTimer(3000L, 1000L) {
        override fun onTick(millisUntilFinished: Long) {
            // Integer division rounds down, so adding one shows the seconds rounded up: 2990 ms
            // left gives 2 + 1 = 3, 1990 gives 2, and 990 gives 1.
            val seconds = (millisUntilFinished / 1000L + 1L).toInt()
            tvSkip.text = getString(R.string.splash_skip_with_seconds, seconds)
            tvSkip.visibility = View.VISIBLE
        }

        override fun onFinish() {
            tvSkip.text = getString(R.string.splash_skip)
            tvSkip.visibility = View.VISIBLE
            tryNavigateToMain()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_splash)
        tvSkip = findViewById(R.id.tv_skip)
        SystemBars.applySystemBarInsets(tvSkip, extraLeft = true, extraRight = true)
        tvSkip.setOnClickListener {
            countDownTimer.cancel()
            tryNavigateToMain()
        }
        // The skip button stays hidden until the first onTick or onFinish makes it visible, so it
        // cannot be tapped during the privacy dialog or onboarding.
        tvSkip.visibility = View.GONE

        // 引导页结果回调，引导完成后再开启计时器
        onboardingLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Any other result code leaves the timer stopped and the skip button hidden.
                countDownTimer.start()
            }
        }

        if (PrivacyPrefs.isAgreed) {
            hasAgreed = true
            startCountdown()
        } else {
            showPrivacyDialog()
        }
    }

    private fun startCountdown() {
        if (!OnboardingPrefs.isCompleted()) {
            onboardingLauncher?.launch(Intent(this, OnboardingActivity::class.java))
        } else {
            countDownTimer.start()
        }
    }

    /** 未同意过隐私政策时展示。**/
    private fun showPrivacyDialog() {
        PrivacyGuideDialog.show(
            activity = this,
            onAgreed = {
                PrivacyPrefs.markAgreed()
                hasAgreed = true
                startCountdown()
            },
            onDisagreed = {
                finishAffinity()
            }
        )
    }

    private fun tryNavigateToMain() {
        if (hasNavigated) return
        if (!hasAgreed) return
        // The flag is set before startActivity, so a second call arriving during the transition
        // already sees it.
        hasNavigated = true
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        // Cancelling stops pending ticks from touching views or starting navigation after the
        // activity is gone.
        countDownTimer.cancel()
        super.onDestroy()
    }
}
