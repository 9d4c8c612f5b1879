/*
 * Robolectric tests for PetProfileWizardActivity, the multi-step form for creating or editing a
 * pet. The create test walks each step: name check, species and breed panel, gender cycle,
 * measurements, personality tags. It then checks the saved profile is current and queued for sync.
 * The edit test starts the wizard through startEdit with a pet's id, checks the fields loaded,
 * renames it and checks that only the name changed, the id and position stayed, and the current
 * pet did not change.
 */
package com.ralrorix.petinfohelper.profile

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.data.PetProfile
import com.ralrorix.petinfohelper.idleUntil
import com.ralrorix.petinfohelper.ui.profile.PetProfileWizardActivity
import com.ralrorix.petinfohelper.ui.widget.PetTagFlowView
import com.ralrorix.petinfohelper.util.PetProfileStore
import com.ralrorix.petinfohelper.util.PetSyncManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PetWizardTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Each click idles the looper so the step change or panel update is done before the checks.
     */
    private fun PetProfileWizardActivity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun PetProfileWizardActivity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun PetProfileWizardActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun createRequiresANameAndSavesEveryStepAsCurrentPet() {
        // An existing current pet shows that a newly created pet takes over as current.
        PetProfileStore.saveProfile(PetProfile("old", "Old", "dog", "", 0, 0L, 0f, 0f, false, emptyList(), "", true))
        val w = Robolectric.buildActivity(PetProfileWizardActivity::class.java).setup().get()
        w.type(R.id.et_wizard_name, "   ")
        w.click(R.id.btn_wizard_next)
        // A blank name sets an error on the field and keeps the wizard on step 1.
        assertEquals(w.getString(R.string.wizard_name_required), w.findViewById<EditText>(R.id.et_wizard_name).error?.toString())
        assertTrue(w.shown(R.id.ll_step_1))

        w.type(R.id.et_wizard_name, " Nana ")
        w.click(R.id.btn_wizard_next)
        assertTrue(w.shown(R.id.ll_step_2) && !w.shown(R.id.ll_step_1))
        w.click(R.id.btn_wizard_species_cat)
        w.click(R.id.btn_wizard_breed)
        val list = w.findViewById<RecyclerView>(R.id.rv_breed_list)
        // The breed list loads asynchronously; the test waits for both adapter items and laid-out
        // rows.
        idleUntil { (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 0 }
        val firstBreed = list.getChildAt(0).findViewById<TextView>(R.id.tv_breed_name).text.toString()
        list.getChildAt(0).performClick()
        // Picking a breed fills the breed text and hides the panel.
        assertEquals(firstBreed, w.findViewById<TextView>(R.id.tv_wizard_breed).text.toString())
        assertFalse(w.shown(R.id.ll_breed_panel))
        w.click(R.id.btn_wizard_next)

        w.click(R.id.btn_wizard_gender)
        w.click(R.id.btn_wizard_gender) // unknown -> male -> female
        w.click(R.id.btn_wizard_sterilized)
        w.type(R.id.et_wizard_weight, "4.5")
        // A height that is not a number is saved as 0f rather than blocking the step.
        w.type(R.id.et_wizard_height, "abc")
        w.click(R.id.btn_wizard_next)
        // On the last step the next button reads as save.
        assertEquals(w.getString(R.string.wizard_save), w.findViewById<TextView>(R.id.btn_wizard_next).text.toString())
        w.findViewById<PetTagFlowView>(R.id.tag_personality).getChildAt(1).performClick()
        w.click(R.id.btn_wizard_next)

        assertTrue(w.isFinishing)
        assertEquals(w.getString(R.string.wizard_saved), ShadowToast.getTextOfLatestToast())
        val p = PetProfileStore.getCurrentProfile()!!
        // The new pet is added next to "old", making two profiles.
        assertEquals(2, PetProfileStore.profiles.size)
        assertEquals(listOf("Nana", "cat", firstBreed), listOf(p.name, p.species, p.breed))
        assertEquals(listOf(2f, 4.5f, 0f), listOf(p.gender.toFloat(), p.weightKg, p.heightCm))
        assertTrue(p.sterilized)
        assertEquals(listOf("活泼"), p.personality)
        // The save leaves a pending sync.
        assertTrue(PetSyncManager.hasPending())
    }

    @Test
    fun editLoadsTheFieldsAndKeepsTheId() {
        // The edited pet is not the default; "cur" is saved as current.
        val old = PetProfile("pet-7", "Bobo", "other", "Lop", 2, 0L, 3f, 0f, true, listOf("安静"), "", false)
        PetProfileStore.saveProfile(PetProfile("cur", "Cur", "dog", "", 0, 0L, 0f, 0f, false, emptyList(), "", true))
        PetProfileStore.saveProfile(old)
        val host = Robolectric.buildActivity(PetProfileWizardActivity::class.java).setup().get()
        PetProfileWizardActivity.startEdit(host, "pet-7")
        // startEdit starts the wizard from the host, and the recorded intent opens the edit copy.
        val intent = shadowOf(host).nextStartedActivity
        val w = Robolectric.buildActivity(PetProfileWizardActivity::class.java, intent).setup().get()
        assertEquals("Bobo", w.findViewById<EditText>(R.id.et_wizard_name).text.toString())
        assertEquals("Lop", w.findViewById<TextView>(R.id.tv_wizard_breed).text.toString())
        // The weight 3f is shown as "3.0".
        assertEquals("3.0", w.findViewById<EditText>(R.id.et_wizard_weight).text.toString())
        assertEquals(w.getString(R.string.wizard_gender_female), w.findViewById<TextView>(R.id.tv_wizard_gender).text.toString())

        w.type(R.id.et_wizard_name, "Bobby")
        // Four nexts take the wizard through its steps to the save with no other changes.
        repeat(4) { w.click(R.id.btn_wizard_next) }
        assertTrue(w.isFinishing)
        // The order of the profiles is kept and no new profile is added.
        assertEquals(listOf("cur", "pet-7"), PetProfileStore.profiles.map { it.id })
        val p = PetProfileStore.profiles.last()
        // Every field apart from the name, the id included, matches the old profile.
        assertEquals(old.copy(name = "Bobby"), p)
        // Editing a pet that is not current leaves "cur" as the current pet.
        assertEquals("cur", PetProfileStore.getCurrentProfile()!!.id)
    }
}
