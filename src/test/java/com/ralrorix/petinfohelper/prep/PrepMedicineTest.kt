/*
 * Holds the helpers shared by the tests in the prep package, plus the medicine-list tests of the
 * prep tab. openTab saves PET as a default profile, launches MainActivity, selects a tab and hands
 * back the fragment's view; the View, Dialog and toast extensions then find rows, text fields and
 * the latest sheet. The medicine tests add, use, restock and delete a medicine through its sheets
 * and buttons, and check the input rules, the toasts and the dose counts held by PetMedicineStore.
 */
package com.ralrorix.petinfohelper.prep

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.data.PetProfile
import com.ralrorix.petinfohelper.ui.main.MainActivity
import com.ralrorix.petinfohelper.util.PetMedicineStore
import com.ralrorix.petinfohelper.util.PetProfileStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The pet id that every prep-package test saves and checks.
 */
const val PET = "pet1"

/** Saves the current pet (so no intake dialog), launches MainActivity and opens [tabId]; returns the tab's view. */
fun openTab(tabId: Int, tag: String, weightKg: Float = 6f, sterilized: Boolean = false, birthdayMs: Long = 0L): Pair<MainActivity, View> {
    // The last argument true marks the pet as default; weight, sterilized and birthday come from
    // the caller, so CalcTest can set up its own pet.
    PetProfileStore.saveProfile(PetProfile(PET, "Dou", "dog", "", 1, birthdayMs, weightKg, 0f, sterilized, emptyList(), "", true))
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.selectTab(tabId)
    // Running the main looper lets the tab switch finish, so the fragment can be found by its tag;
    // otherwise the !! on the next line would throw.
    shadowOf(Looper.getMainLooper()).idle()
    return activity to activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
}

/**
 * This returns the last dialog shown, so a test has to open a sheet just before it reads it.
 */
fun sheet(): Dialog = ShadowDialog.getLatestDialog()
/**
 * Returns null when no toast has been shown.
 */
fun toast(): String? = ShadowToast.getTextOfLatestToast()
fun View.click(id: Int) = findViewById<View>(id).performClick()
fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()
/**
 * Only direct children are returned, one per row of the list.
 */
fun View.rows(id: Int): List<View> = findViewById<ViewGroup>(id).children.toList()
/**
 * The walk is depth-first in child order, so tests can destructure the EditTexts in layout order,
 * for example name, doses, days.
 */
fun View.edits(): List<EditText> = when (this) {
    is EditText -> listOf(this)
    is ViewGroup -> children.flatMap { it.edits() }.toList()
    else -> emptyList()
}
/** The EditText of one rich-sheet slot (section_a / _b / _c). */
fun Dialog.slot(id: Int): EditText = findViewById<View>(id).findViewById(R.id.et_section_value)

@RunWith(RobolectricTestRunner::class)
class PrepMedicineTest {
    // first throws if no row has that name, which fails the test.
    private fun medRow(v: View, name: String) = v.rows(R.id.ll_trs_med_list).first { it.text(R.id.tv_med_name) == name }
    // The dose count is read from the store rather than from the row text.
    private fun doses(name: String) = PetMedicineStore.getAll(PET).first { it.name == name }.remainingDoses

    /** Job 21: seeded summary and list, add, use a dose, restock, delete. */
    @Test
    fun medicines_summaryListAddUseRestockDelete() {
        val (a, v) = openTab(R.id.tab_prep, "tag_prep")
        // The summary is built from the six seeded medicines and the counts 1, 1, 1.
        assertEquals(a.getString(R.string.trs_med_summary_fmt, 6, 1, 1, 1), v.text(R.id.tv_med_summary))
        assertEquals(6, v.rows(R.id.ll_trs_med_list).size)

        v.click(R.id.btn_trs_pr_primary)
        val add = sheet()
        // The fields in layout order are the name, the dose count 2 and the days 90.
        add.window!!.decorView.edits().let { it[0].setText("耳螨滴剂"); it[1].setText("2"); it[2].setText("90") }
        add.findViewById<View>(R.id.btn_sheet_confirm).performClick()
        assertFalse(add.isShowing)
        assertEquals(a.getString(R.string.trs_med_added_toast, "耳螨滴剂"), toast())
        assertEquals(7, v.rows(R.id.ll_trs_med_list).size)

        medRow(v, "耳螨滴剂").click(R.id.btn_med_use)
        // One use takes the doses from 2 down to 1.
        assertEquals(1, doses("耳螨滴剂"))
        assertEquals(a.getString(R.string.trs_med_used_toast, "耳螨滴剂"), toast())
        assertTrue(medRow(v, "耳螨滴剂").text(R.id.tv_med_meta).startsWith("剩余 1 次"))

        medRow(v, "耳螨滴剂").click(R.id.btn_med_restock)
        // The restock sheet is confirmed with its preset values, 3 doses and 180 days, so 1 + 3 =
        // 4.
        sheet().findViewById<View>(R.id.btn_sheet_confirm).performClick() // presets: 3 doses, 180 days
        assertEquals(4, doses("耳螨滴剂"))
        assertEquals(a.getString(R.string.trs_med_restocked_toast, "耳螨滴剂"), toast())

        medRow(v, "耳螨滴剂").click(R.id.btn_med_delete)
        assertEquals(a.getString(R.string.trs_med_deleted_toast, "耳螨滴剂"), toast())
        // Deleting the added medicine takes the list back to the six seeded ones.
        assertEquals(6, PetMedicineStore.getAll(PET).size)
        assertTrue(v.rows(R.id.ll_trs_med_list).none { it.text(R.id.tv_med_name) == "耳螨滴剂" })
    }

    /** Job 21 add checks: blank name, doses not > 0, days not a number; the sheet stays open, nothing saved. */
    @Test
    fun addMedicine_checksNameDosesDays() {
        val (a, v) = openTab(R.id.tab_prep, "tag_prep")
        v.click(R.id.btn_trs_pr_primary)
        val add = sheet()
        val (name, doses, days) = add.window!!.decorView.edits()
        val confirm = add.findViewById<View>(R.id.btn_sheet_confirm)
        // With every field empty, the name is reported first.
        confirm.performClick()
        assertEquals(a.getString(R.string.trs_pr_validate_required, a.getString(R.string.trs_med_field_name)), toast())
        // A dose count of 0 fails the "must be positive" check.
        name.setText("益生菌"); doses.setText("0")
        confirm.performClick()
        assertEquals(a.getString(R.string.trs_pr_validate_positive, a.getString(R.string.trs_med_field_doses)), toast())
        // Empty days fail the same positive check as zero doses.
        doses.setText("2"); days.setText("")
        confirm.performClick()
        assertEquals(a.getString(R.string.trs_pr_validate_positive, a.getString(R.string.trs_med_field_days)), toast())
        assertTrue(add.isShowing)
        // Three refused confirms leave the six seeded medicines alone.
        assertEquals(6, PetMedicineStore.getAll(PET).size)
    }

    /** Job 21: a used-up medicine refuses a dose (trs_med_no_dose_toast); restock checks its two fields. */
    @Test
    fun usedUpMedicine_refusesDose_andRestockChecksInput() {
        val (a, v) = openTab(R.id.tab_prep, "tag_prep")
        val name = "体外驱虫滴剂" // seeded with 1 dose
        medRow(v, name).click(R.id.btn_med_use)
        val usedAt = PetMedicineStore.getAll(PET).first { it.name == name }.lastUsedAtMillis
        medRow(v, name).click(R.id.btn_med_use)
        assertEquals(a.getString(R.string.trs_med_no_dose_toast), toast())
        // Doses stay at 0 and never go negative.
        assertEquals(0, doses(name))
        assertEquals(usedAt, PetMedicineStore.getAll(PET).first { it.name == name }.lastUsedAtMillis)

        medRow(v, name).click(R.id.btn_med_restock)
        val restock = sheet()
        // The restock sheet has two fields in layout order: doses to add, then days.
        val (add, days) = restock.window!!.decorView.edits()
        val confirm = restock.findViewById<View>(R.id.btn_sheet_confirm)
        add.setText("0")
        confirm.performClick()
        assertEquals(a.getString(R.string.trs_pr_validate_positive, a.getString(R.string.trs_med_field_add_doses)), toast())
        add.setText("2"); days.setText("")
        confirm.performClick()
        assertEquals(a.getString(R.string.trs_pr_validate_positive, a.getString(R.string.trs_med_field_days)), toast())
        assertTrue(restock.isShowing)
        // After refused restocks the medicine still has 0 doses.
        assertEquals(0, doses(name))
    }
}
