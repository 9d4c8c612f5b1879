/*
 * UI tests for the stock segment of the prep tab: adding food stock through the sheet, the checks
 * on its inputs, and the feeding-reaction chips. Each test opens the tab with openTab, switches to
 * seg_stock, fills the sheet slots or taps a chip, then compares the rows, toasts and hint text
 * with PetNutritionStore.stock and PetNutritionStore.reactions for PET.
 */
package com.ralrorix.petinfohelper.prep

import android.view.View
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.util.PetNutritionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrepStockTest {
    /** Job 22: empty stock row, add via the sheet (presets 1500 g / 30 days), the list shows it. */
    @Test
    fun foodStock_listAndAddViaSheet() {
        val (a, v) = openTab(R.id.tab_prep, "tag_prep")
        v.click(R.id.seg_stock)
        // With no stock, the list holds a single placeholder row whose name view shows the empty
        // text.
        assertEquals(a.getString(R.string.trs_pr_stock_empty), v.rows(R.id.ll_trs_pr_stock).single().text(R.id.tv_stock_name))
        v.click(R.id.btn_trs_pr_primary)
        val s = sheet()
        s.slot(R.id.section_a).setText("成犬粮")
        // Only the name is typed, so the 1500 g and 30-day presets supply grams and days.
        s.findViewById<View>(R.id.btn_sheet_save).performClick()
        assertEquals(a.getString(R.string.trs_pr_stock_added), toast())
        assertEquals(1500f, PetNutritionStore.stock(PET).single().gramsLeft)
        val row = v.rows(R.id.ll_trs_pr_stock).single()
        assertEquals("成犬粮", row.text(R.id.tv_stock_name))
        // The grams line is formatted from the float 1500f.
        assertEquals(a.getString(R.string.trs_pr_stock_grams, 1500f), row.text(R.id.tv_stock_grams))
        // The expiry dot shows for the new 30-day item.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.v_stock_expire_dot).visibility)
    }

    /** Job 22 checks: name required, grams and days must be positive numbers; nothing saved, sheet open. */
    @Test
    fun foodStock_checksNameGramsDays() {
        val (a, v) = openTab(R.id.tab_prep, "tag_prep")
        v.click(R.id.seg_stock)
        v.click(R.id.btn_trs_pr_primary)
        val s = sheet()
        val save = s.findViewById<View>(R.id.btn_sheet_save)
        save.performClick()
        assertEquals(a.getString(R.string.trs_pr_validate_required, a.getString(R.string.trs_pr_field_stock_name)), toast())
        // A grams value of "0" fails the positive-number check.
        s.slot(R.id.section_a).setText("冻干零食"); s.slot(R.id.section_b).setText("0")
        save.performClick()
        assertEquals(a.getString(R.string.trs_pr_validate_positive, a.getString(R.string.trs_pr_field_stock_grams)), toast())
        // A days value of "7.5" gets the positive-number message, so days take only whole numbers.
        s.slot(R.id.section_b).setText("200"); s.slot(R.id.section_c).setText("7.5")
        save.performClick()
        assertEquals(a.getString(R.string.trs_pr_validate_positive, a.getString(R.string.trs_pr_field_stock_days)), toast())
        assertTrue(s.isShowing)
        // Nothing reached the store after the three refused saves.
        assertTrue(PetNutritionStore.stock(PET).isEmpty())
    }

    /** Job 23: a reaction chip stores the symptom under trs_feed_reaction and the count hint goes up. */
    @Test
    fun feedingReactionChip_recordsAndCounts() {
        val (a, v) = openTab(R.id.tab_prep, "tag_prep")
        v.click(R.id.seg_stock)
        // Before any chip is tapped the hint shows a count of 0.
        assertEquals(a.getString(R.string.trs_pr_feedback_count, 0), v.text(R.id.tv_feedback_hint))
        v.click(R.id.chip_vomit)
        val vomit = a.getString(R.string.trs_pr_chip_vomit)
        assertEquals(a.getString(R.string.trs_pr_feedback_saved, vomit), toast())
        // The stored symptom is the chip's label text.
        assertEquals(vomit, PetNutritionStore.reactions(PET).single().symptom)
        assertEquals(a.getString(R.string.trs_pr_feedback_count, 1), v.text(R.id.tv_feedback_hint))
    }
}
