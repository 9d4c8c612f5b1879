/*
 * Drives the app's form sheets and the add-record sheet under Robolectric on a plain
 * AppCompatActivity, and checks what each one writes to PetLocalStore, PetMemoStore and
 * PetProfileStore. Each test opens a sheet through LocalSheets and then calls submit. submit takes
 * the newest dialog, types one value per text box in screen order and taps confirm; the test then
 * reads the stores back. The saved counter, bumped by onSaved, shows how many submissions were
 * reported as saved, which separates empty or cancelled forms from real saves. The tests expect
 * every store to start empty, since the first single() reads would fail otherwise.
 */
package com.ralrorix.petinfohelper.sheets

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.ui.common.LocalSheets
import com.ralrorix.petinfohelper.ui.record.AddRecordSheet
import com.ralrorix.petinfohelper.util.PetLocalStore
import com.ralrorix.petinfohelper.util.PetMemoStore
import com.ralrorix.petinfohelper.util.PetProfileStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LocalSheetsTest {

    private lateinit var activity: AppCompatActivity
    /**
     * Counts onSaved calls; JUnit 4 builds a fresh instance for each test method, so it starts at
     * zero in every test.
     */
    private var saved = 0
    /**
     * Ending in Unit makes the lambda's type () -> Unit rather than () -> Int, which saved++ alone
     * would give.
     */
    private val onSaved = { saved++; Unit }

    @Before
    fun setUp() {
        // setup() runs create, start and resume, so the activity has a window and a fragment
        // manager that sheets can attach to.
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    /**
     * Runs all tasks queued on the paused main looper, so posted dismissals, fragment transactions
     * and toasts take effect before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Collects EditTexts depth-first in child order, so the list order matches the form's
     * on-screen box order and the order of the values passed to submit.
     */
    private fun edits(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { edits(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Types [values] into the open form sheet, one per box, and presses confirm. */
    private fun submit(vararg values: String): Dialog {
        // getLatestDialog returns the most recently shown dialog, so submit must run right after a
        // sheet is opened and before any other dialog appears.
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        val boxes = edits(sheet.findViewById(R.id.ll_sheet_fields))
        // zip would quietly stop at the shorter list, so a count mismatch is made to fail here
        // instead of leaving boxes empty.
        assertEquals(values.size, boxes.size)
        boxes.zip(values).forEach { (box, text) -> box.setText(text) }
        sheet.findViewById<View>(R.id.btn_sheet_confirm).performClick()
        // Idling before the isShowing check lets a posted dismiss run; every sheet is expected to
        // close after confirm, even when nothing gets saved.
        idle()
        assertFalse(sheet.isShowing)
        return sheet
    }

    @Test
    fun addRecordSheetRejectsEmptyThenSaves() {
        val fm = activity.supportFragmentManager
        AddRecordSheet.show(fm)
        idle()
        AddRecordSheet.show(fm) // a second tap while it is open adds no second sheet
        idle()
        // single() fails if the second show call added another sheet.
        val sheet = fm.fragments.filterIsInstance<AddRecordSheet>().single()
        val input = sheet.requireView().findViewById<EditText>(R.id.et_record_content)
        val save = sheet.requireView().findViewById<View>(R.id.btn_save_record)
        // Whitespace-only text counts as empty: the box gets an error, the sheet stays open and
        // the memo store stays empty.
        input.setText("   ")
        save.performClick()
        assertEquals(activity.getString(R.string.records_empty_input_error), input.error?.toString())
        assertTrue(PetMemoStore.getRecords().isEmpty())

        // Leading and trailing spaces are trimmed before storing, while the inner spaces are kept.
        input.setText("  遛弯 3 公里 ")
        save.performClick()
        idle()
        assertEquals(listOf("遛弯 3 公里"), PetMemoStore.getRecords().map { it.content })
        assertEquals(activity.getString(R.string.records_saved), ShadowToast.getTextOfLatestToast())
        // After a good save the sheet fragment is gone from the fragment manager once the looper
        // idles.
        assertTrue(fm.fragments.none { it is AddRecordSheet })
    }

    @Test
    fun medicationCourseAndDoses() {
        LocalSheets.showMedCourse(activity, "p1", "新疗程", "保存", onSaved)
        // Boxes in order hold drug, dosage, doses per day and days; a new course starts with taken
        // 0 and not archived.
        submit("阿莫西林", "半片", "2", "1")
        val course = PetLocalStore.getCourses("p1").single()
        assertEquals(listOf("阿莫西林", "半片", 2, 1, 0, false),
            listOf(course.drug, course.dosage, course.perDay, course.days, course.taken, course.archived))
        assertEquals(1, saved)

        // Each dose adds one to taken and shows the given text as a toast. With perDay 2 and days
        // 1 the course has 2 doses, so the second call below ends it.
        LocalSheets.takeMedCourseDose(activity, course.id, "已服一次")
        assertEquals("已服一次", ShadowToast.getTextOfLatestToast())
        assertFalse(PetLocalStore.getCourses("p1").single().archived)
        LocalSheets.takeMedCourseDose(activity, course.id, "已服一次")
        // The last dose finishes the course, which is kept once, archived.
        val done = PetLocalStore.getCourses("p1").single()
        assertEquals(2 to true, done.taken to done.archived)
    }

    @Test
    fun courseSheetFallbacksBlankPetCancelAndUnknownDose() {
        LocalSheets.showMedCourse(activity, "p1", "新疗程", "保存", onSaved)
        // A blank dosage is accepted, and both a per-day of 0 and a blank day count fall back to
        // 1.
        submit("益生菌", "", "0", "")
        val course = PetLocalStore.getCourses("p1").single()
        assertEquals(1 to 1, course.perDay to course.days)

        val last = ShadowDialog.getLatestDialog()
        // A whitespace-only pet id is refused like an empty one, for both the course and the
        // schedule sheet.
        LocalSheets.showMedCourse(activity, " ", "新疗程", "保存", onSaved)
        LocalSheets.showCareSchedule(activity, "", "计划", "保存", onSaved)
        assertSame(last, ShadowDialog.getLatestDialog()) // no sheet for a blank pet id

        LocalSheets.showMedCourse(activity, "p1", "新疗程", "保存", onSaved)
        // Cancel closes the sheet without saving and without calling onSaved.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_sheet_cancel).performClick()
        assertEquals(1, PetLocalStore.getCourses("p1").size)
        assertEquals(1, saved)

        ShadowToast.reset()
        // An unknown course id shows no toast and leaves the existing course untouched.
        LocalSheets.takeMedCourseDose(activity, "missing", "已服一次")
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(0, PetLocalStore.getCourses("p1").single().taken)
    }

    @Test
    fun careScheduleGrowthMilestoneHabitAndPrep() {
        LocalSheets.showCareSchedule(activity, "p1", "护理", "保存", onSaved)
        submit("驱虫", "14")
        val schedule = PetProfileStore.getSchedules("p1").single()
        assertEquals(listOf("驱虫", 14, false), listOf(schedule.title, schedule.intervalDays, schedule.done))
        // nextAt is set to 0 so the test can see markScheduleDone write a later time. The entry
        // keeps its id, so it is updated in place rather than added again.
        LocalSheets.markScheduleDone(schedule.copy(nextAt = 0L))
        val done = PetProfileStore.getSchedules("p1").single()
        assertEquals(listOf(schedule.id, "驱虫", 14, true), listOf(done.id, done.title, done.intervalDays, done.done))
        assertTrue(done.nextAt > 0L)

        LocalSheets.showGrowthTarget(activity, "p1", "目标", "保存", onSaved)
        submit("12.5")
        // The growth target sheet stores its one number under the metric "weight".
        assertEquals("weight" to 12.5f, PetLocalStore.getTargets("p1").single().let { it.metric to it.value })

        LocalSheets.showMilestone(activity, "p1", "里程碑", "保存", onSaved)
        submit("学会握手")
        assertEquals(listOf("学会握手"), PetProfileStore.getMilestones("p1").map { it.title })

        // The habit is stored under the day string given to showHabitName.
        LocalSheets.showHabitName(activity, "p1", "2025-01-02", "习惯", "保存", onSaved)
        submit("散步")
        assertEquals(listOf("散步" to "2025-01-02"), PetProfileStore.getHabits("p1").map { it.habit to it.day })

        LocalSheets.showPrepItem(activity, "p1", "TRAVEL", "清单", "保存", onSaved)
        submit("水壶")
        // The first prep item in a list gets order 0.
        assertEquals(listOf("水壶" to 0), PetLocalStore.getPrepItems("p1", "TRAVEL").map { it.title to it.order })
        // Five sheets were submitted, so there are five onSaved calls.
        assertEquals(5, saved)
    }

    @Test
    fun emptyInputsFallBackOrAreDropped() {
        LocalSheets.showCareSchedule(activity, "p1", "护理", "保存", onSaved)
        // An empty title falls back to a default title, and an empty interval falls back to 30
        // days.
        submit("", "")
        assertEquals("护理计划" to 30, PetProfileStore.getSchedules("p1").single().let { it.title to it.intervalDays })
        LocalSheets.showGrowthTarget(activity, "p1", "目标", "保存", onSaved)
        // Text that does not parse as a number is stored as 0 and still counts as a save.
        submit("abc")
        assertEquals(0f, PetLocalStore.getTargets("p1").single().value)
        assertEquals(2, saved)

        LocalSheets.showMilestone(activity, "p1", "里程碑", "保存", onSaved)
        submit("")
        LocalSheets.showPrepItem(activity, "p1", "TRAVEL", "清单", "保存", onSaved)
        submit("")
        LocalSheets.showHabitName(activity, "p1", "2025-01-02", "习惯", "保存", onSaved)
        submit("")
        assertTrue(PetProfileStore.getMilestones("p1").isEmpty())
        assertTrue(PetLocalStore.getPrepItems("p1", "TRAVEL").isEmpty())
        assertTrue(PetProfileStore.getHabits("p1").isEmpty())
        // Empty milestone, prep item and habit names store nothing and do not call onSaved, unlike
        // the schedule and target sheets above.
        assertEquals(2, saved)

        // A habit named again for the same day is unchecked; a new prep item sorts after the others.
        repeat(2) {
            LocalSheets.showHabitName(activity, "p1", "2025-01-02", "习惯", "保存", onSaved)
            submit("刷牙")
        }
        assertTrue(PetProfileStore.getHabits("p1").isEmpty())
        repeat(2) {
            LocalSheets.showPrepItem(activity, "p1", "TRAVEL", "清单", "保存", onSaved)
            submit("牵引绳$it")
        }
        assertEquals(listOf(0, 1), PetLocalStore.getPrepItems("p1", "TRAVEL").map { it.order })
    }
}
