/*
 * Renders the pet care checklist. It binds the hero banner, loads the schedules, keeps those not
 * done, groups them by care type and inflates one row per task with a colored dot, title, cycle
 * and next date. The done button writes the task back through PetProfileStore as done and
 * re-renders, so the row disappears. The add button appends a preset task picked by rotating
 * through four presets based on the current schedule count. When no profile exists, a separate
 * empty state offers to open the profile wizard.
 */
package com.ralrorix.petinfohelper.ui.toolbox

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.data.CareSchedule
import com.ralrorix.petinfohelper.ui.profile.PetProfileWizardActivity
import com.ralrorix.petinfohelper.ui.widget.PetPageFragment
import com.ralrorix.petinfohelper.util.PetProfileStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 打理清单：照护分栏 + 卡片 + 新增 / 完成。
 */
class AgendaFragment : PetPageFragment() {

    /**
     * Each group's position in groups is the index that groupIndex returns, so the order of this
     * list matters.
     */
    private data class CareGroup(val key: String, val labelRes: Int, val dotRes: Int)

    private val groups = listOf(
        CareGroup("bath", R.string.trs_ag_group_bath, R.drawable.bg_dot_care_bath),
        CareGroup("nail", R.string.trs_ag_group_nail, R.drawable.bg_dot_care_nail),
        CareGroup("ear", R.string.trs_ag_group_ear, R.drawable.bg_dot_care_ear),
        CareGroup("gland", R.string.trs_ag_group_gland, R.drawable.bg_dot_care_gland),
    )

    /**
     * Formats dates as month and day without leading zeros, for example 3月5日.
     */
    private val dateFmt = SimpleDateFormat("M月d日", Locale.getDefault())

    override fun layoutRes(): Int = R.layout.fragment_agenda

    override fun renderContent(view: View) {
        bindHero(
            view, R.id.hero_agenda, R.drawable.img_tab_promo_agenda,
            R.string.trs_ag_promo_title, R.string.trs_ag_promo_sub,
        )

        val ll = view.findViewById<LinearLayout>(R.id.ll_trs_ag_care_list)
        val empty = view.findViewById<TextView>(R.id.tv_trs_ag_empty)

        // Clearing first is needed because reloadAndRender calls this again, and old rows would
        // otherwise be duplicated.
        ll.removeAllViews()
        val active = schedules.filter { !it.done }.sortedBy { it.nextAt }

        if (active.isEmpty()) {
            empty.visibility = View.VISIBLE
        } else {
            empty.visibility = View.GONE
            // Sorts by group first, then by due time within a group. A nail task due earlier still
            // comes after every bath task.
            val sorted = active.sortedWith(compareBy({ groupIndex(it.title) }, { it.nextAt }))
            for (task in sorted) {
                val row = layoutInflater.inflate(R.layout.item_care_row, ll, false)
                // If the index were out of range, the row would fall back to the first group's dot
                // style.
                val g = groups.getOrElse(groupIndex(task.title)) { groups[0] }
                row.findViewById<View>(R.id.v_care_dot).setBackgroundResource(g.dotRes)
                row.findViewById<TextView>(R.id.tv_care_title).text = displayTitle(task.title)
                row.findViewById<TextView>(R.id.tv_care_cycle).text =
                    getString(R.string.trs_ag_cycle_fmt, task.intervalDays)
                row.findViewById<TextView>(R.id.tv_care_next).text =
                    getString(R.string.trs_ag_next_fmt, dateFmt.format(Date(task.nextAt)))
                row.findViewById<TextView>(R.id.btn_care_done).setOnClickListener {
                    // Completing a task stamps nextAt with the current time and sets done, so the
                    // next render filters it out of the list.
                    PetProfileStore.updateSchedule(
                        task.copy(nextAt = System.currentTimeMillis(), done = true),
                    )
                    reloadAndRender()
                }
                ll.addView(row)
            }
        }

        view.findViewById<TextView>(R.id.btn_trs_ag_add).setOnClickListener {
            val p = profile
            // A null profile and a blank id both fall back to the same "default_pet" id.
            val petId = p?.id?.ifBlank { "default_pet" } ?: "default_pet"
            val presets = listOf("洗澡", "指甲", "耳道清洁", "肛门腺")
            val cycles = listOf(21, 14, 7, 30)
            // The count includes finished tasks, and presets and cycles align by index. With 5
            // schedules, idx = 5 % 4 = 1, which adds 指甲 with a 14-day cycle.
            val idx = schedules.size % presets.size
            PetProfileStore.addSchedule(
                CareSchedule(
                    id = UUID.randomUUID().toString(),
                    babyId = petId,
                    type = "CLEAN",
                    title = presets[idx],
                    nextAt = System.currentTimeMillis(),
                    intervalDays = cycles[idx],
                    done = false,
                ),
            )
            Toast
                .makeText(requireContext(), R.string.trs_ag_added, Toast.LENGTH_SHORT)
                .show()
            reloadAndRender()
        }

        // This empty state depends only on whether a profile exists, separate from the empty-list
        // text above. Its action opens the profile wizard.
        setEmptyState(
            visible = profile == null,
            artRes = R.drawable.img_empty_bowl,
            titleRes = R.string.trs_ag_calendar_empty,
            descRes = R.string.trs_ag_calendar_hint,
            actionRes = R.string.pet_bar_create,
        ) { startActivity(Intent(requireContext(), PetProfileWizardActivity::class.java)) }
    }

    /**
     * The checks run in order and the first match wins, so a title containing both 洗 and 耳 maps to
     * 0. A title that matches nothing also maps to 0, the bath group.
     */
    private fun groupIndex(title: String): Int {
        val t = title.lowercase(Locale.ROOT)
        return when {
            t.contains("洗") || t.contains("澡") || t.contains("梳毛") -> 0
            t.contains("指甲") || t.contains("甲") -> 1
            t.contains("耳") -> 2
            t.contains("肛") || t.contains("腺") -> 3
            else -> 0
        }
    }

    private fun displayTitle(raw: String): String {
        // Removes only a leading 品种·…· prefix. For example, 品种·柴犬·洗澡 is shown as 洗澡, and a title
        // without the prefix is returned unchanged.
        return Regex("^品种·[^·]+·").replace(raw, "")
    }
}
