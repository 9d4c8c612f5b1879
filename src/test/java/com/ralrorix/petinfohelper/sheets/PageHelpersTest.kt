/*
 * Starts the real MainActivity and checks that two pages follow the current pet's stored data: the
 * toolbox page's pet bar and demo banner, and the calc page's hero and weight stepper. It first
 * reads the screen with no pet. It then writes a profile and a milestone straight into
 * PetProfileStore and pauses and resumes the activity, because the page is expected to pick up the
 * new data on resume and not on each store write.
 */
package com.ralrorix.petinfohelper.sheets

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.data.PetMilestone
import com.ralrorix.petinfohelper.data.PetProfile
import com.ralrorix.petinfohelper.ui.main.MainActivity
import com.ralrorix.petinfohelper.ui.profile.PetProfileWizardActivity
import com.ralrorix.petinfohelper.ui.toolbox.CalcFragment
import com.ralrorix.petinfohelper.ui.toolbox.ToolboxFragment
import com.ralrorix.petinfohelper.ui.widget.PetPageFragment
import com.ralrorix.petinfohelper.ui.widget.PetStepper
import com.ralrorix.petinfohelper.util.PetProfileStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageHelpersTest {

    /**
     * Runs posted main-looper work so fragments attach and their views are bound before they are
     * read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun petBarAndDemoBannerFollowTheCurrentPetsData() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        idle()
        val page = activity.supportFragmentManager.fragments.filterIsInstance<ToolboxFragment>().single().requireView()
        val content = page.findViewById<ViewGroup>(R.id.content_root)
        val hint = page.findViewById<TextView>(R.id.tv_command_hint)

        // No pet yet: default prompt, the demo banner under the pet bar, no empty state, nothing stored.
        assertEquals(activity.getString(R.string.trs_cmd_pet_default), hint.text)
        val banner = content.findViewWithTag<TextView>(PetPageFragment.TAG_DEMO_BANNER)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(activity.getString(R.string.trs_demo_banner_title), banner.text)
        // Index 1 puts the banner right after content_root's first child, which is where the pet
        // bar sits.
        assertEquals(1, content.indexOfChild(banner))
        assertEquals(View.GONE, page.findViewById<View>(R.id.empty_state).visibility)
        // The demo content is shown without being written to the store, neither in records nor as
        // milestones under "tuoruisi".
        assertTrue(PetProfileStore.records.isEmpty() && PetProfileStore.getMilestones("tuoruisi").isEmpty())
        page.findViewById<View>(R.id.ll_command_bar).performClick()
        // With no pet, tapping the pet bar opens PetProfileWizardActivity.
        assertEquals(PetProfileWizardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // A pet with one real item: its name in the bar and the banner hidden after the page resumes.
        PetProfileStore.saveProfile(PetProfile("p1", "Momo", "dog", "柯基", 1, 0L, 12.5f, 30f, false, emptyList(), "", true))
        // This one milestone for p1 is the real item that hides the banner.
        PetProfileStore.addMilestone(PetMilestone("m1", "p1", "到家", 0L, "", 0, false, ""))
        controller.pause().resume()
        idle()
        assertEquals("为 Momo 查点什么？", hint.text)
        assertEquals(View.GONE, banner.visibility)

        // Calc page: hero text and the weight stepper bound to the pet's weight; "+" steps by 0.1.
        activity.selectTab(R.id.tab_calc)
        idle()
        val calc = activity.supportFragmentManager.fragments.filterIsInstance<CalcFragment>().single().requireView()
        assertEquals(activity.getString(R.string.trs_calc_promo_title),
            calc.findViewById<View>(R.id.hero_calc).findViewById<TextView>(R.id.tv_hero_title).text)
        val stepper = calc.findViewById<PetStepper>(R.id.w_trs_calc_weight)
        val unit = activity.getString(R.string.trs_calc_unit_kg)
        // The stepper's children are read by position: index 1 is the value label with its unit,
        // index 2 is the "+" button. One tap turns 12.5 into 12.6, and the separate number label
        // follows.
        assertEquals("12.5 $unit", (stepper.getChildAt(1) as TextView).text.toString())
        stepper.getChildAt(2).performClick()
        assertEquals("12.6 $unit", (stepper.getChildAt(1) as TextView).text.toString())
        assertEquals("12.6", calc.findViewById<TextView>(R.id.tv_trs_calc_weight_num).text.toString())
    }
}
