/*
 * UI tests for the toolbox tab of MainActivity. Each test launches the activity, finds the
 * ToolboxFragment by its tag, and drives it through clicks: the medicine alert line, season
 * checklist, season note, archive, tool cells, breed baseline and breed picker. The tests then
 * check views, toasts, dialogs, started activities and the backing stores. A pet is saved before
 * launch where the page needs one, and reloadAndRender re-reads the stores after a test changes
 * them behind the page. The main looper is idled after clicks that post work.
 */
package com.ralrorix.petinfohelper.toolbox

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.data.PetProfile
import com.ralrorix.petinfohelper.idleUntil
import com.ralrorix.petinfohelper.ui.main.MainActivity
import com.ralrorix.petinfohelper.ui.toolbox.CareAgendaActivity
import com.ralrorix.petinfohelper.ui.toolbox.ToolboxFragment
import com.ralrorix.petinfohelper.ui.toolbox.ToxinActivity
import com.ralrorix.petinfohelper.util.MedicineExpiryEngine.MedicineStatus
import com.ralrorix.petinfohelper.util.PetMedicineStore
import com.ralrorix.petinfohelper.util.PetProfileStore
import com.ralrorix.petinfohelper.util.PetSeasonalStore
import com.ralrorix.petinfohelper.util.SeasonalCareEngine
import com.ralrorix.petinfohelper.util.SeasonalCareEngine.Season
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
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.UUID

/**
 * The random id makes each call a new pet, and the default flag makes it the current one. The
 * helper is internal so other tests in the package can share it.
 */
internal fun savePet(species: String, breed: String): PetProfile =
    PetProfile("pet-" + UUID.randomUUID(), "豆豆", species, breed, 1, 0L, 5f, 30f, false, emptyList(), "", true)
        .also { PetProfileStore.saveProfile(it) }

/**
 * Runs every task already queued on the main looper.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

@RunWith(RobolectricTestRunner::class)
class ToolboxPageTest {
    private val segIds = mapOf(
        Season.SPRING to R.id.seg_season_spring, Season.SUMMER to R.id.seg_season_summer,
        Season.AUTUMN to R.id.seg_season_autumn, Season.WINTER to R.id.seg_season_winter,
    )
    // Season data is keyed by year, so the year is read once for all lookups.
    private val year = SeasonalCareEngine.currentYear()
    private lateinit var activity: MainActivity

    // setup drives the activity to resumed, and idle lets the fragment transactions commit before
    // the toolbox view is read.
    private fun launch(): View {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return toolbox().requireView()
    }

    private fun toolbox() = activity.supportFragmentManager.findFragmentByTag("tag_toolbox") as ToolboxFragment
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()
    // This is true only when the fragment exists and is visible, not merely added.
    private fun shown(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag)?.isVisible == true

    @Test
    fun medicineAlertLineCountsAlertsAndOpensPrepTab() {
        val pet = savePet("dog", "柯基")
        val root = launch()
        val line = root.findViewById<TextView>(R.id.tv_home_med_alert)
        // The seeds hold one expired, one expiring and one low-stock item.
        assertEquals(View.VISIBLE, line.visibility)
        assertEquals("药箱有 3 项需要关注，点此查看", line.text.toString())
        // The click switches to the prep tab.
        line.performClick(); idle()
        assertTrue(shown("tag_prep"))

        // Removing every item that is not HEALTHY and then re-rendering hides the line entirely.
        PetMedicineStore.getEvaluated(pet.id).filter { it.status != MedicineStatus.HEALTHY }
            .forEach { PetMedicineStore.delete(it.item.id) }
        toolbox().reloadAndRender()
        assertEquals(View.GONE, line.visibility)
    }

    @Test
    fun seasonChecklistTogglesTasksAndGrades() {
        val pet = savePet("cat", "英短")
        val root = launch()
        // A season other than the detected one guarantees that the click changes the selection.
        val other = Season.values().first { it != SeasonalCareEngine.detectCurrentSeason() }
        root.findViewById<View>(segIds.getValue(other)).performClick()
        assertEquals(other.focusTitle, text(root, R.id.tv_season_focus_title))
        val rows = root.findViewById<LinearLayout>(R.id.ll_seasonal_tasks)
        val tasks = SeasonalCareEngine.tasksFor(other, "cat")
        // Each season and species has six tasks, and the rows follow the tasksFor order.
        assertEquals(6, rows.childCount)
        assertEquals(tasks[0].title, text(rows.getChildAt(0), R.id.tv_season_task_title))

        // With 4 of 6 done, 4/6 = 0.667, which gives a score of 67 and the A grade.
        repeat(4) { rows.getChildAt(it).performClick() }
        assertEquals("隐患排查得分 67 · 稳健达标（已完成 4/6 项）", text(root, R.id.tv_season_score_summary))
        assertEquals("A级", text(root, R.id.tv_season_grade_badge))
        val ring = root.findViewById<View>(R.id.ring_season_progress)
        // The ring keeps its label in a private field named value, read here by reflection.
        val ringValue = ring.javaClass.getDeclaredField("value").apply { isAccessible = true }.get(ring)
        assertEquals("66%", ringValue) // the ring truncates 0.667, the score rounds it
        assertEquals("已完成", text(rows.getChildAt(3), R.id.tv_season_task_state))
        assertEquals("待排查", text(rows.getChildAt(4), R.id.tv_season_task_state))
        // The toggles are stored under this pet, year and season.
        assertEquals(tasks.take(4).map { it.id }.toSet(), PetSeasonalStore.getCheckedIds(pet.id, year, other))

        // Clicking a checked row unchecks it. 3 of 6 gives 50 and grade B.
        rows.getChildAt(0).performClick()
        assertEquals("B级", text(root, R.id.tv_season_grade_badge))
        assertEquals(3, PetSeasonalStore.getCheckedIds(pet.id, year, other).size)
    }

    @Test
    fun seasonNoteIsSavedPerSeason() {
        val pet = savePet("dog", "柯基")
        val root = launch()
        val current = SeasonalCareEngine.detectCurrentSeason()
        val other = Season.values().first { it != current }
        val note = root.findViewById<EditText>(R.id.et_season_note)
        // The surrounding spaces are trimmed before the note is stored.
        note.setText(" 多喂温水 ")
        root.findViewById<View>(R.id.btn_season_note_save).performClick()
        assertEquals("备注已保存", ShadowToast.getTextOfLatestToast())
        assertEquals("多喂温水", PetSeasonalStore.getNote(pet.id, year, current))

        // Unsaved typing survives a task toggle and a trip to another season.
        note.setText("待复查")
        root.findViewById<LinearLayout>(R.id.ll_seasonal_tasks).getChildAt(0).performClick()
        assertEquals("待复查", note.text.toString())
        root.findViewById<View>(segIds.getValue(other)).performClick()
        // Each season keeps its own draft. The other season shows an empty note, and returning
        // restores the unsaved text while the stored note stays unchanged.
        assertEquals("", note.text.toString())
        root.findViewById<View>(segIds.getValue(current)).performClick()
        assertEquals("待复查", note.text.toString())
        assertEquals("多喂温水", PetSeasonalStore.getNote(pet.id, year, current))
    }

    @Test
    fun archiveSeasonStoresReceiptAndShowsReport() {
        val pet = savePet("dog", "柯基")
        val root = launch()
        val season = SeasonalCareEngine.detectCurrentSeason()
        val rows = root.findViewById<LinearLayout>(R.id.ll_seasonal_tasks)
        // Five of six tasks give a score of 83, still grade A.
        repeat(5) { rows.getChildAt(it).performClick() }
        root.findViewById<EditText>(R.id.et_season_note).setText(" 已复查 ")
        val btn = root.findViewById<TextView>(R.id.btn_season_archive)
        btn.performClick()
        // While the submission is pending, the button is disabled and shows its busy text.
        assertFalse(btn.isEnabled)
        assertEquals("归档中…", btn.text.toString())

        // Switching season before the receipt returns still files the archive under the tapped season.
        val other = Season.values().first { it != season }
        root.findViewById<View>(segIds.getValue(other)).performClick()
        // Idling for one second lets the delayed receipt arrive while the other season is on
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(PetSeasonalStore.getLatestArchive(pet.id, year, other))
        assertEquals(View.GONE, root.findViewById<View>(R.id.tv_season_sync_status).visibility)
        root.findViewById<View>(segIds.getValue(season)).performClick()
        val archive = PetSeasonalStore.getLatestArchive(pet.id, year, season)!!
        // The receipt reads SSN-, eight digits, a dash and four uppercase hex digits.
        assertTrue(archive.receiptNo, archive.receiptNo.matches(Regex("SSN-\\d{8}-[0-9A-F]{4}")))
        assertEquals("已复查", archive.note)
        assertEquals(5, archive.checkedTaskIds.size)
        assertEquals("A级", archive.gradeBadge)
        assertTrue(btn.isEnabled)
        assertEquals("归档回执：${archive.receiptNo}", text(root, R.id.tv_season_sync_status))

        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        assertEquals("A级 · 稳健达标", sheet.findViewById<TextView>(R.id.tv_report_badge).text.toString())
        assertEquals("归档回执：${archive.receiptNo}", sheet.findViewById<TextView>(R.id.tv_report_receipt).text.toString())
        assertTrue(sheet.findViewById<TextView>(R.id.tv_report_summary).text.contains("备注：已复查"))
        val lastTitle = SeasonalCareEngine.tasksFor(season, "dog")[5].title
        // Only the sixth task is open, so the unchecked list names it alone.
        assertEquals("仍需重点关注（1 项）：\n• $lastTitle", sheet.findViewById<TextView>(R.id.tv_report_unchecked).text.toString())
        sheet.findViewById<View>(R.id.btn_report_close).performClick()
        assertFalse(sheet.isShowing)
    }

    @Test
    fun toolCellsOpenCalcTabAgendaAndToxin() {
        savePet("dog", "柯基")
        val root = launch()
        // Each calculator cell opens the calc tab. Selecting the toolbox tab again restores the
        // page before the next cell is clicked.
        for (cell in listOf(R.id.cell_tool_feed, R.id.cell_tool_water, R.id.cell_tool_bcs, R.id.cell_tool_load)) {
            root.findViewById<View>(cell).performClick(); idle()
            assertTrue(shown("tag_calc"))
            activity.selectTab(R.id.tab_toolbox); idle()
        }
        root.findViewById<View>(R.id.cell_tool_vaccine).performClick()
        assertEquals(CareAgendaActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        root.findViewById<View>(R.id.cell_tool_toxin).performClick()
        assertEquals(ToxinActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun breedBaselineLineFollowsCurrentPet() {
        val root = launch()
        // With no pet saved, the line shows the fallback baseline text.
        assertEquals("品种基线\n可参考兽医建立个体基线", text(root, R.id.tv_breed_baseline))
        savePet("cat", "布偶猫")
        toolbox().reloadAndRender()
        // The figures come from the baseline entry matched for this cat breed.
        assertEquals("参考体重 4.5–9.0 kg · 寿命 12–17 年 · 运动 ≥25 分/日", text(root, R.id.tv_breed_baseline))
    }

    @Test
    fun breedPickAppliesCareTemplateAndOpensAgenda() {
        val pet = savePet("cat", "英短")
        val root = launch()
        root.findViewById<View>(R.id.btn_trs_tb_breed).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val grid = dialog.findViewById<RecyclerView>(R.id.rv_breed_grid)
        // The RecyclerView lays out its rows asynchronously, so the test waits for the first
        // child.
        idleUntil { grid.childCount > 0 }
        val breed = grid.getChildAt(0).findViewById<TextView>(R.id.tv_breed_name).text.toString()
        grid.getChildAt(0).performClick()

        // Picking the first breed creates six schedules, each title prefixed with that breed name.
        // It then opens the agenda and closes the dialog.
        assertEquals("已按品种生成 6 项护理计划", ShadowToast.getTextOfLatestToast())
        val titles = PetProfileStore.getSchedules(pet.id).map { it.title }
        assertEquals(6, titles.size)
        assertTrue(titles.toString(), titles.all { it.startsWith("品种·$breed·") })
        assertEquals(CareAgendaActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(dialog.isShowing)
    }
}
