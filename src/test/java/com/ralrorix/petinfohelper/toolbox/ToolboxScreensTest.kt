/*
 * Robolectric tests that build the pet-care toolbox screens (the toxin guide list, the care agenda
 * and the science tab inside MainActivity), click their real views and compare what is drawn with
 * the data the screens read: PetNutritionStore.toxinGuides, LocalKnowledge.articles and the
 * schedules kept in PetProfileStore. The care and science tests first store a dog profile with
 * savePet and call idle() between steps, so views and fragments are looked up only after the
 * queued work has run.
 */
package com.ralrorix.petinfohelper.toolbox

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.data.CareSchedule
import com.ralrorix.petinfohelper.data.LocalKnowledge
import com.ralrorix.petinfohelper.ui.main.MainActivity
import com.ralrorix.petinfohelper.ui.toolbox.AgendaFragment
import com.ralrorix.petinfohelper.ui.toolbox.CareAgendaActivity
import com.ralrorix.petinfohelper.ui.toolbox.ScienceFragment
import com.ralrorix.petinfohelper.ui.toolbox.ToxinActivity
import com.ralrorix.petinfohelper.util.PetNutritionStore
import com.ralrorix.petinfohelper.util.PetProfileStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToolboxScreensTest {
    /**
     * Reads the text of the TextView with this id under root; if no such view exists, the null
     * result makes the test fail here.
     */
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    @Test
    fun toxinListShowsEveryGuide() {
        val activity = Robolectric.buildActivity(ToxinActivity::class.java).setup().get()
        val list = activity.findViewById<LinearLayout>(R.id.ll_toxin_list)
        val guides = PetNutritionStore.toxinGuides
        // The list must hold exactly one row per guide.
        assertEquals(guides.size, list.childCount)
        val last = list.getChildAt(guides.size - 1)
        // Comparing every field of the last row also catches a row dropped or added at the end of
        // the list.
        assertEquals(guides.last().name, text(last, R.id.tv_toxin_name))
        assertEquals(guides.last().species, text(last, R.id.tv_toxin_species))
        assertEquals(guides.last().level, text(last, R.id.tv_toxin_level))
        assertEquals(guides.last().action, text(last, R.id.tv_toxin_action))
        activity.findViewById<View>(R.id.btn_toxin_back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun careAgendaGroupsOpenTasksMarksDoneAndAddsPreset() {
        val pet = savePet("dog", "柯基")
        val now = System.currentTimeMillis()
        // 86_400_000 ms is one day, so this nail task falls due a day earlier than the bath task;
        // its stored title carries a breed prefix.
        PetProfileStore.addSchedule(CareSchedule("a", pet.id, "CLEAN", "品种·柯基·指甲", now - 86_400_000L, 14, false))
        PetProfileStore.addSchedule(CareSchedule("b", pet.id, "CLEAN", "洗澡", now, 21, false))
        // Already marked done, so only schedules a and b should appear as rows.
        PetProfileStore.addSchedule(CareSchedule("c", pet.id, "CLEAN", "耳朵", now, 7, true))
        val activity = Robolectric.buildActivity(CareAgendaActivity::class.java).setup().get()
        idle()
        val root = (activity.supportFragmentManager.findFragmentById(R.id.care_agenda_container) as AgendaFragment).requireView()
        val list = root.findViewById<LinearLayout>(R.id.ll_trs_ag_care_list)
        fun titles() = (0 until list.childCount).map { text(list.getChildAt(it), R.id.tv_care_title) }
        // Bath group before nail group, even though the nail task is due earlier; the breed prefix is dropped.
        assertEquals(listOf("洗澡", "指甲"), titles())
        // The second row is the nail task, and its cycle label shows its 14-day interval.
        assertEquals("每 14 天", text(list.getChildAt(1), R.id.tv_care_cycle))

        // Row 0 is the bath task; marking it done must remove the row and also save done = true in
        // PetProfileStore.
        list.getChildAt(0).findViewById<View>(R.id.btn_care_done).performClick()
        assertEquals(listOf("指甲"), titles())
        assertTrue(PetProfileStore.getSchedules(pet.id).first { it.id == "b" }.done)

        // Three schedules stored, so the fourth preset (肛门腺, every 30 days) comes next.
        root.findViewById<View>(R.id.btn_trs_ag_add).performClick()
        assertEquals("已添加护理项", ShadowToast.getTextOfLatestToast())
        val added = PetProfileStore.getSchedules(pet.id).last()
        // Title and interval are compared together as one Pair.
        assertEquals("肛门腺" to 30, added.title to added.intervalDays)
        // The new task is listed after the nail task that was already open.
        assertEquals(listOf("指甲", "肛门腺"), titles())

        // Each click removes the current first row, so two clicks clear both open tasks and the
        // empty view must appear.
        repeat(2) { list.getChildAt(0).findViewById<View>(R.id.btn_care_done).performClick() }
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.tv_trs_ag_empty).visibility)
    }

    /**
     * Stores a pet, opens MainActivity, switches to the science tab and returns the activity with
     * the fragment stored under the tag "tag_science"; the cast fails the test if the tab added a
     * different fragment.
     */
    private fun scienceTab(): Pair<MainActivity, ScienceFragment> {
        savePet("dog", "柯基")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        activity.selectTab(R.id.tab_science)
        idle()
        return activity to activity.supportFragmentManager.findFragmentByTag("tag_science") as ScienceFragment
    }

    @Test
    fun scienceFiltersBySeasonAndCategoryAndResets() {
        val root = scienceTab().second.requireView()
        val count = { text(root, R.id.tv_sci_filter_count) }
        // The screen opens filtered to 4 of the 16 articles, and chip_sci_all lifts that filter to
        // all 16.
        assertEquals("已筛选 4 篇 / 共 16 篇", count())
        root.findViewById<View>(R.id.chip_sci_all).performClick()
        assertEquals("已筛选 16 篇 / 共 16 篇", count())
        val tagGroup = root.findViewById<ViewGroup>(R.id.w_trs_sc_tag)
        // Picks the category tag by its label; first() throws if no tag has that label.
        val health = (0 until tagGroup.childCount).map { tagGroup.getChildAt(it) as TextView }.first { it.text == "健康档案" }
        health.performClick()
        assertEquals("已筛选 4 篇 / 共 16 篇", count())
        root.findViewById<View>(R.id.chip_sci_autumn).performClick()
        // The category and season filters stack: the 4 health articles, narrowed to autumn, leave
        // 1.
        assertEquals("已筛选 1 篇 / 共 16 篇", count())
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.rv_sci_articles).visibility)
        val empty = root.findViewById<View>(R.id.empty_state)
        // A single match keeps the article list visible and the empty state hidden.
        assertEquals(View.GONE, empty.visibility)

        // Every season holds one article of each category, so the empty state's reset is reached by its action.
        empty.findViewById<View>(R.id.btn_empty_action).performClick()
        assertEquals("已筛选 16 篇 / 共 16 篇", count())
        // The reset also clears the selected state of every category tag.
        assertFalse((0 until tagGroup.childCount).any { tagGroup.getChildAt(it).isSelected })
    }

    @Test
    fun articleRowOpensArticleSheet() {
        val (_, science) = scienceTab()
        val root = science.requireView()
        // Shows all articles, so row 0 should hold the first entry of LocalKnowledge.articles once
        // idle() has let the RecyclerView lay out its rows.
        root.findViewById<View>(R.id.chip_sci_all).performClick()
        val rv = root.findViewById<RecyclerView>(R.id.rv_sci_articles)
        idle()
        val article = LocalKnowledge.articles.first()
        assertEquals(article.title, text(rv.getChildAt(0), R.id.tv_knowledge_title))
        rv.getChildAt(0).performClick()
        idle()
        // Clicking a row adds the sheet to the fragment's child manager under the tag
        // "ArticleSheet".
        val sheet = science.childFragmentManager.findFragmentByTag("ArticleSheet") as DialogFragment
        val v = sheet.requireView()
        assertEquals(article.title, text(v, R.id.tv_article_title))
        // The expected tag is a fixed string, so this assertion holds only while the first article
        // belongs to cat care and to spring.
        assertEquals("猫咪照顾 · 春", text(v, R.id.tv_article_tag))
        assertEquals("约 ${article.readingMinutes} 分钟读完", text(v, R.id.tv_article_reading_time))
        val body = v.findViewById<LinearLayout>(R.id.ll_article_body)
        // Each paragraph of the body is drawn as one TextView, in the same order as the list.
        assertEquals(article.body, (0 until body.childCount).map { (body.getChildAt(it) as TextView).text.toString() })
        v.findViewById<View>(R.id.btn_article_acknowledge).performClick()
        idle()
        // The acknowledge button closes the sheet, so after idle() nothing remains under that tag.
        assertNull(science.childFragmentManager.findFragmentByTag("ArticleSheet"))
    }
}
