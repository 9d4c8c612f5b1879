/*
 * Exercises MainActivity as the app shell: five bottom tabs, each backed by a fragment found by
 * tag, and the first-run intake dialog that creates the current pet. assertOnly checks, for every
 * tab, that only the chosen one has a visible fragment and a selected tab view. answer drives the
 * intake one question at a time by tapping a choice row, optionally typing custom text and
 * pressing next. The intake tests start with no profile, while the tab test saves one first and
 * then finds no intake dialog.
 */
package com.ralrorix.petinfohelper.start

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.data.PetProfile
import com.ralrorix.petinfohelper.ui.main.MainActivity
import com.ralrorix.petinfohelper.util.PetProfileStore
import com.ralrorix.petinfohelper.util.PetSyncManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    /**
     * Maps each tab view id to the tag of its fragment; assertOnly and the recreation count both
     * read this map.
     */
    private val tabs = mapOf(
        R.id.tab_toolbox to "tag_toolbox", R.id.tab_calc to "tag_calc", R.id.tab_prep to "tag_prep",
        R.id.tab_science to "tag_science", R.id.tab_mine to "tag_mine",
    )

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Looks the intake up by fragment tag; null means it is not shown or was dismissed.
     */
    private fun intake(a: MainActivity) =
        a.supportFragmentManager.findFragmentByTag("PetProfileIntakeDialog") as DialogFragment?

    private fun assertOnly(a: MainActivity, tabId: Int) {
        tabs.forEach { (id, tag) ->
            val f = a.supportFragmentManager.findFragmentByTag(tag)
            // The tag is the assert message so a failure names the tab; f?.isVisible == true
            // counts a missing fragment as not visible.
            assertEquals(tag, id == tabId, f?.isVisible == true)
            assertEquals(tag, id == tabId, a.findViewById<View>(id).isSelected)
        }
    }

    @Test
    fun bottomBarSwitchesTabsAndKeepsTheTabOnRecreation() {
        PetProfileStore.saveProfile(PetProfile("p1", "Mochi", "cat", "", 0, 0L, 4f, 0f, false, emptyList(), "", true))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertNull(intake(controller.get()))
        assertOnly(controller.get(), R.id.tab_toolbox)
        // Going in reverse starts at the last tab, so the first click really moves away from the
        // toolbox default.
        for (id in tabs.keys.reversed()) {
            controller.get().findViewById<View>(id).performClick(); idle()
            assertOnly(controller.get(), id)
        }
        // selectTab switches tabs from code, with the same result as a tap.
        controller.get().selectTab(R.id.tab_prep); idle()
        assertOnly(controller.get(), R.id.tab_prep)

        // After recreation the prep tab is still selected, and there are five tab fragments in
        // all, not a second set.
        controller.recreate(); idle()
        assertOnly(controller.get(), R.id.tab_prep)
        assertEquals(5, controller.get().supportFragmentManager.fragments.count { it.tag in tabs.values })
    }

    /** Answers question [step] by tapping row [row]; returns the dialog's root view. */
    private fun answer(d: DialogFragment, row: Int, text: String? = null): View {
        val v = d.requireView()
        // Rows are chosen by index within ll_intake_choices_stack, so these tests depend on the
        // order in which choices are shown.
        v.findViewById<LinearLayout>(R.id.ll_intake_choices_stack).getChildAt(row).performClick()
        text?.let { v.findViewById<EditText>(R.id.et_intake_custom).setText(it) }
        v.findViewById<View>(R.id.btn_intake_next).performClick()
        idle()
        return v
    }

    @Test
    fun firstRunIntakeSavesTheCurrentPet() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val d = intake(a)!!
        // The answers go species, name, breed, gender, weight; the weight row chosen here is saved
        // as 5f.
        answer(d, 1) // cat
        answer(d, 0) // 可乐
        answer(d, 2) // 橘猫
        answer(d, 1) // female
        answer(d, 2) // 4-6 kg
        // The toast appears on the last answer; idling afterwards lets the dialog's dismissal run.
        assertEquals(a.getString(R.string.intake_saved), ShadowToast.getTextOfLatestToast())
        idle()
        assertNull(intake(a))
        val p = PetProfileStore.getCurrentProfile()!!
        assertEquals(listOf("可乐", "cat", a.getString(R.string.intake_breed_cat_orange)), listOf(p.name, p.species, p.breed))
        assertEquals(2, p.gender)
        assertEquals(5f, p.weightKg)
        // Saving through the intake also leaves a pending change in PetSyncManager.
        assertTrue(PetSyncManager.hasPending())
        val hint = a.findViewById<TextView>(R.id.tv_command_hint).text.toString()
        assertEquals(a.getString(R.string.trs_cmd_pet_fmt, "可乐"), hint)
    }

    @Test
    fun intakeChecksAnswersAndIsOfferedOnce() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val d = intake(a)!!
        answer(d, 0)
        // A blank custom name is refused with a toast and the dialog stays on the name question.
        val v = answer(d, 3, "  ") // custom name left blank
        assertEquals(a.getString(R.string.intake_name_required), ShadowToast.getTextOfLatestToast())
        assertEquals(a.getString(R.string.intake_q_name_title), v.findViewById<TextView>(R.id.tv_intake_q_title).text.toString())
        answer(d, 3, "Rex")
        // A custom breed with no text is refused; row 5 then skips the breed, which is saved as an
        // empty string.
        answer(d, 4) // custom breed, no text
        assertEquals(a.getString(R.string.intake_custom_required), ShadowToast.getTextOfLatestToast())
        answer(d, 5) // skip breed
        // Gender row 2 is stored as 0, while row 1 in the first-run test gave 2.
        answer(d, 2)
        answer(d, 4, "heavy") // custom weight that is no number
        assertEquals(a.getString(R.string.intake_custom_required), ShadowToast.getTextOfLatestToast())
        // Nothing is saved until every question has a valid answer.
        assertTrue(PetProfileStore.profiles.isEmpty())
        // Custom weight text is parsed as kilograms.
        answer(d, 4, "12.5")
        val p = PetProfileStore.profiles.single()
        assertEquals(listOf("Rex", "dog", "", "0"), listOf(p.name, p.species, p.breed, p.gender.toString()))
        assertEquals(12.5f, p.weightKg)

        // Offered once only; Mine's intake entry opens it anyway, and later closes it with a toast.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertNull(intake(again))
        again.selectTab(R.id.tab_mine); idle()
        again.findViewById<View>(R.id.ll_intake_entry).performClick(); idle()
        intake(again)!!.requireView().findViewById<View>(R.id.btn_intake_later).performClick(); idle()
        assertEquals(a.getString(R.string.intake_later_toast), ShadowToast.getTextOfLatestToast())
        assertNull(intake(again))
        // Saved from Mine, the sync card counts the new pet at once.
        again.findViewById<View>(R.id.ll_intake_entry).performClick(); idle()
        intake(again)!!.let { d2 -> listOf(1, 0, 2, 1, 2).forEach { answer(d2, it) } }
        // Right after the save from Mine, the local count in the sync card reads 2.
        assertEquals(a.getString(R.string.sync_local_count, 2, 0), again.findViewById<TextView>(R.id.tv_sync_local).text.toString())
    }
}
