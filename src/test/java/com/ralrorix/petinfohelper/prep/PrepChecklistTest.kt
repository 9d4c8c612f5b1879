/*
 * UI tests for the checklist segments of the prep tab. The travel segment toggles an item's done
 * state on each tap and adds presets in turn. The clinic segment adds prep items and records
 * visits through bottom sheets, and refuses to save either one without its required field. Each
 * test opens the tab with openTab, switches segment, works a sheet's slots through the helpers in
 * PrepMedicineTest.kt, then checks the rows, the toasts and PetLocalStore.
 */
package com.ralrorix.petinfohelper.prep

import android.view.View
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.util.PetLocalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrepChecklistTest {
    /** Job 24: tapping a travel item toggles done both ways; the primary button adds the next preset in turn. */
    @Test
    fun travel_toggleDoneAndAddNextPreset() {
        val (a, v) = openTab(R.id.tab_prep, "tag_prep")
        v.click(R.id.seg_travel)
        // The rows are compared with whatever the store seeded for PET, so the test does not
        // depend on how many seeds there are.
        val seeded = PetLocalStore.getPrepItems(PET, "TRAVEL")
        assertEquals(seeded.size, v.rows(R.id.ll_trs_pr_items).size)
        v.rows(R.id.ll_trs_pr_items)[0].performClick()
        assertTrue(PetLocalStore.getPrepItems(PET, "TRAVEL")[0].done)
        assertEquals(a.getString(R.string.trs_pr_prep_state_done), v.rows(R.id.ll_trs_pr_items)[0].text(R.id.tv_prep_state))
        v.rows(R.id.ll_trs_pr_items)[0].performClick()
        assertEquals(a.getString(R.string.trs_pr_prep_state_todo), v.rows(R.id.ll_trs_pr_items)[0].text(R.id.tv_prep_state))

        // Presets are picked by item count mod 3, so with nine items the next two titles would be
        // the first and second presets.
        val presets = listOf("折叠碗", "饮水瓶", "牵引绳")
        v.click(R.id.btn_trs_pr_primary)
        assertEquals(a.getString(R.string.trs_pr_prep_added), toast())
        v.click(R.id.btn_trs_pr_primary)
        val titles = v.rows(R.id.ll_trs_pr_items).map { it.text(R.id.tv_prep_title) }
        assertEquals(seeded.size + 2, titles.size)
        // The last two rows are the presets picked from the count before each add.
        assertEquals(listOf(presets[seeded.size % 3], presets[(seeded.size + 1) % 3]), titles.takeLast(2))
    }

    /** Job 25: add a clinic prep item via its sheet, record a visit, the recent visits list shows it. */
    @Test
    fun clinic_addPrepItemRecordVisitRecentList() {
        val (a, v) = openTab(R.id.tab_prep, "tag_prep")
        v.click(R.id.seg_clinic)
        // The recent visits heading stays hidden while the pet has no visit cases.
        assertEquals(View.GONE, v.findViewById<View>(R.id.tv_trs_pr_recent_visits_title).visibility)
        v.click(R.id.btn_trs_pr_primary)
        // In the prep-item sheet, slot section_a holds the title.
        sheet().slot(R.id.section_a).setText("带上疫苗本")
        sheet().findViewById<View>(R.id.btn_sheet_save).performClick()
        assertEquals(a.getString(R.string.trs_pr_prep_added), toast())
        assertEquals("带上疫苗本", v.rows(R.id.ll_trs_pr_items).last().text(R.id.tv_prep_title))

        v.click(R.id.btn_trs_pr_secondary)
        // In the visit sheet, section_b is the complaint and section_c the cost, and section_a
        // (the hospital) is left empty.
        sheet().slot(R.id.section_b).setText("呕吐")
        sheet().slot(R.id.section_c).setText("120")
        sheet().findViewById<View>(R.id.btn_sheet_save).performClick()
        assertEquals(a.getString(R.string.trs_pr_visit_saved), toast())
        // The cost text "120" is stored as the float 120f on the only case.
        assertEquals(120f, PetLocalStore.getCases(PET).single().totalCost)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.tv_trs_pr_recent_visits_title).visibility)
        // With no hospital typed, the line uses the trs_pr_field_hospital label in the hospital's
        // place.
        assertEquals(a.getString(R.string.trs_pr_visit_line_fmt, a.getString(R.string.trs_pr_field_hospital), "呕吐"),
            v.rows(R.id.ll_trs_pr_recent_cases).single().text(R.id.tv_clinic_case_line))
    }

    /** Job 25 checks: a clinic prep item needs a title, a visit needs a complaint; nothing is saved. */
    @Test
    fun clinic_titleAndComplaintRequired() {
        val (a, v) = openTab(R.id.tab_prep, "tag_prep")
        v.click(R.id.seg_clinic)
        // The count is taken before the attempts, to show afterwards that nothing was added.
        val before = PetLocalStore.getPrepItems(PET, "CLINIC").size
        v.click(R.id.btn_trs_pr_primary)
        sheet().findViewById<View>(R.id.btn_sheet_save).performClick()
        assertEquals(a.getString(R.string.trs_pr_validate_required, a.getString(R.string.trs_pr_field_prep_title)), toast())
        // A failed check keeps the sheet open so the user can fix the input.
        assertTrue(sheet().isShowing)
        // The sheet is dismissed so that the next sheet() call returns the visit sheet.
        sheet().dismiss()
        v.click(R.id.btn_trs_pr_secondary)
        // The hospital is filled in, so the only thing missing is the complaint.
        sheet().slot(R.id.section_a).setText("社区动物医院")
        sheet().findViewById<View>(R.id.btn_sheet_save).performClick()
        assertEquals(a.getString(R.string.trs_pr_validate_required, a.getString(R.string.trs_pr_field_complaint)), toast())
        assertTrue(sheet().isShowing)
        assertEquals(before, PetLocalStore.getPrepItems(PET, "CLINIC").size)
        assertTrue(PetLocalStore.getCases(PET).isEmpty())
    }
}
