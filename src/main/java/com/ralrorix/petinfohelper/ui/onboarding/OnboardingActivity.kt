/*
 * Shows a swipeable intro of three pages and records that it is done once the user leaves it. The
 * pager adapter draws each OnboardingPage. Every page selection, plus one call at the end of
 * onCreate, refreshes the indicator dots and the button labels. Skip, the back key, and Next on
 * the last page all lead to finishOnboarding, which marks completion in OnboardingPrefs, sets
 * RESULT_OK and closes the activity.
 */
package com.ralrorix.petinfohelper.ui.onboarding

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.ralrorix.petinfohelper.R

class OnboardingActivity : AppCompatActivity() {

    companion object {
        /**
         * This launches with startActivity rather than for a result, so the RESULT_OK set in
         * finishOnboarding is not delivered to the caller through this entry point.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, OnboardingActivity::class.java)
            activity.startActivity(intent)
        }
    }

    private lateinit var pager: ViewPager2
    private lateinit var indicator: View
    private lateinit var skipButton: TextView
    private lateinit var nextButton: TextView

    /**
     * The size of this list drives the adapter item count, the number of indicator dots checked,
     * and the last-page tests in the Next handler and updateNextButton.
     */
    private val pages by lazy {
        listOf(
            OnboardingPage(R.drawable.img_onboarding_1, R.string.onboarding_title_1, R.string.onboarding_sub_1),
            OnboardingPage(R.drawable.img_onboarding_2, R.string.onboarding_title_2, R.string.onboarding_sub_2),
            OnboardingPage(R.drawable.img_onboarding_3, R.string.onboarding_title_3, R.string.onboarding_sub_3)
        )
    }

    /**
     * The callback is enabled from construction, so the back key never just pops the screen and
     * always marks onboarding completed.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // 返回键视同跳过，直接结束引导
            finishOnboarding()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        // Passing this activity as lifecycle owner ties the callback's registration to the
        // activity's lifecycle.
        onBackPressedDispatcher.addCallback(this, backCallback)

        pager = findViewById(R.id.vp_onboarding)
        indicator = findViewById(R.id.ll_onboarding_indicator)
        skipButton = findViewById(R.id.btn_onboarding_skip)
        nextButton = findViewById(R.id.btn_onboarding_next)

        pager.adapter = OnboardingPagerAdapter(pages)
        // onPageSelected fires for swipes and for the currentItem change made by the Next button,
        // so both paths refresh the UI.
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateIndicator(position)
                updateNextButton(position)
            }
        })

        skipButton.setOnClickListener { finishOnboarding() }
        nextButton.setOnClickListener {
            // With three pages, Next on index 0 or 1 advances by one, and on index 2 it finishes.
            if (pager.currentItem < pages.size - 1) {
                pager.currentItem = pager.currentItem + 1
            } else {
                finishOnboarding()
            }
        }

        // Syncs the UI for page 0 directly instead of waiting on the page callback.
        updateIndicator(0)
        updateNextButton(0)
    }

    private fun updateIndicator(position: Int) {
        val count = pages.size
        for (i in 0 until count) {
            // Dots are looked up by tags "dot_0" through "dot_2" inside the indicator. If a tag is
            // not found, the safe call skips it instead of crashing.
            val dot = indicator.findViewWithTag<View>("dot_$i")
            dot?.setBackgroundResource(
                if (i == position) R.drawable.bg_dot_active else R.drawable.bg_dot_inactive
            )
        }
    }

    /**
     * On the last index the label switches to the start text and skip is hidden. INVISIBLE keeps
     * skip's space, so the layout does not shift.
     */
    private fun updateNextButton(position: Int) {
        nextButton.text = getString(
            if (position == pages.size - 1) R.string.onboarding_start else R.string.onboarding_next
        )
        // 最后一页隐藏 skip
        skipButton.visibility = if (position == pages.size - 1) View.INVISIBLE else View.VISIBLE
    }

    private fun finishOnboarding() {
        // Completion is saved before finish(), so every exit path has marked it done.
        OnboardingPrefs.markCompleted()
        setResult(Activity.RESULT_OK)
        finish()
    }

    data class OnboardingPage(
        val imageRes: Int,
        val titleRes: Int,
        val subtitleRes: Int
    )

    private class OnboardingPagerAdapter(private val pages: List<OnboardingPage>) :
        RecyclerView.Adapter<OnboardingPagerAdapter.VH>() {

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val imageView: ImageView = itemView.findViewById(R.id.iv_onboarding_image)
            private val titleView: TextView = itemView.findViewById(R.id.tv_onboarding_title)
            private val subView: TextView = itemView.findViewById(R.id.tv_onboarding_subtitle)

            fun bind(page: OnboardingPage) {
                imageView.setImageResource(page.imageRes)
                titleView.setText(page.titleRes)
                subView.setText(page.subtitleRes)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_onboarding_page, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            // The adapter position is used directly as the index into pages.
            holder.bind(pages[position])
        }

        override fun getItemCount(): Int = pages.size
    }
}
