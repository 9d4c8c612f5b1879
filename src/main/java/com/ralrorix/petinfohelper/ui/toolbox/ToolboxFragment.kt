/*
 * Builds the toolbox page for the current pet: a medicine alert banner, a seasonal care checklist
 * with score, ring and grade, tool shortcuts, and a breed care entry. renderContent picks one pet
 * id, seeds medicine data, then binds each section in turn. The seasonal section redraws itself by
 * calling bindSeasonWorkbench again after any season switch or task toggle. Each redraw reads
 * checked ids, notes and archives from PetSeasonalStore for the current year and selectedSeason.
 * Archiving saves the note, evaluates again, submits in the view lifecycle scope, stores a
 * SeasonalArchiveRecord and then opens a report sheet.
 */
package com.ralrorix.petinfohelper.ui.toolbox

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.data.BreedRepository
import com.ralrorix.petinfohelper.data.MockSeasonalSyncRepository
import com.ralrorix.petinfohelper.data.PetProfile
import com.ralrorix.petinfohelper.net.api.MagCircle
import com.ralrorix.petinfohelper.ui.common.BreedPickerDialog
import com.ralrorix.petinfohelper.ui.main.MainActivity
import com.ralrorix.petinfohelper.ui.widget.PetPageFragment
import com.ralrorix.petinfohelper.ui.widget.PetRingProgressView
import com.ralrorix.petinfohelper.util.PetBreedBaseline
import com.ralrorix.petinfohelper.util.PetBreedCareGenerator
import com.ralrorix.petinfohelper.util.PetMedicineStore
import com.ralrorix.petinfohelper.util.PetSeasonalStore
import com.ralrorix.petinfohelper.util.SeasonalCareEngine
import kotlinx.coroutines.launch
import java.util.UUID

class ToolboxFragment : PetPageFragment() {

    /**
     * Starts at the season the engine detects and lasts as long as this fragment instance. Every
     * seasonal store read and write pairs it with the current year, so switching segments switches
     * which stored data is shown.
     */
    private var selectedSeason = SeasonalCareEngine.detectCurrentSeason()

    /** Note field text typed but maybe not saved, by "petId|year|seasonCode". */
    private val noteDrafts = mutableMapOf<Any, String>()

    override fun layoutRes() = R.layout.fragment_toolbox

    override fun topBarLayoutRes() = R.layout.view_top_bar_command

    override fun topBarHostId() = R.id.top_bar_host

    override fun shouldShowPetBar() = true

    /**
     * The blank check covers both a null profile and a blank name, so the p!! branch only runs
     * when p is non-null. The avatar, the command bar and the switch button share one listener
     * that opens the pet picker.
     */
    override fun bindTopBar(bar: View, p: PetProfile?) {
        val hint = bar.findViewById<TextView>(R.id.tv_command_hint) ?: return
        hint.text = if (p?.name.isNullOrBlank()) {
            getString(R.string.trs_cmd_pet_default)
        } else {
            getString(R.string.trs_cmd_pet_fmt, p!!.name)
        }
        val open = View.OnClickListener { openPetPicker() }
        bar.findViewById<ImageView>(R.id.iv_pet_bar_avatar)?.setOnClickListener(open)
        bar.findViewById<View>(R.id.ll_command_bar)?.setOnClickListener(open)
        bar.findViewById<View>(R.id.btn_pet_bar_switch)?.setOnClickListener(open)
    }

    override fun renderContent(view: View) {
        // A missing or blank profile id falls back to "default_pet", so every store call below
        // shares that key when no pet is chosen. Seeding runs before the banner so alertSummary
        // reads seeded data.
        val babyId = profile?.id?.takeIf { it.isNotBlank() } ?: "default_pet"
        PetMedicineStore.ensureSeeded(babyId)
        bindMedicineAlertBanner(view, babyId)
        bindSeasonWorkbench(view, babyId)
        bindToolGrid(view)
        bindAgendaAndBreed(view, babyId)
        setEmptyState(
            false,
            R.drawable.img_empty_bowl,
            R.string.trs_tb_grid_empty,
            R.string.trs_tb_grid_hint,
            R.string.trs_tb_grid_action,
        ) { (activity as? MainActivity)?.selectTab(R.id.tab_toolbox) }
    }

    private fun bindMedicineAlertBanner(view: View, babyId: String) {
        val tv = view.findViewById<TextView>(R.id.tv_home_med_alert) ?: return
        val summary = PetMedicineStore.alertSummary(babyId)
        // A count of 0 hides the banner with GONE, so it takes no space. Any positive count shows
        // it and makes a tap switch to the prep tab.
        if (summary.totalAlertCount > 0) {
            tv.visibility = View.VISIBLE
            tv.text = getString(R.string.trs_season_med_alert_fmt, summary.totalAlertCount)
            tv.setOnClickListener {
                (activity as? MainActivity)?.selectTab(R.id.tab_prep)
            }
        } else {
            tv.visibility = View.GONE
        }
    }

    private fun getCurrentYear(): Int {
        return SeasonalCareEngine.currentYear()
    }

    /**
     * Every click handler inside calls this method again with the same view and babyId, so it must
     * tolerate repeat calls. It restyles the segments, replaces their listeners, clears and
     * rebuilds the task rows and rebinds the buttons each time.
     */
    private fun bindSeasonWorkbench(view: View, babyId: String) {
        val segments = listOf(
            R.id.seg_season_spring to SeasonalCareEngine.Season.SPRING,
            R.id.seg_season_summer to SeasonalCareEngine.Season.SUMMER,
            R.id.seg_season_autumn to SeasonalCareEngine.Season.AUTUMN,
            R.id.seg_season_winter to SeasonalCareEngine.Season.WINTER,
        )
        segments.forEach { (id, season) ->
            val seg = view.findViewById<TextView>(id) ?: return@forEach
            // Only the segment whose season equals selectedSeason gets the "on" background and
            // white text. The other three get the "off" style.
            val on = season == selectedSeason
            seg.setBackgroundResource(if (on) R.drawable.bg_segment_on else R.drawable.bg_segment_off)
            seg.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (on) R.color.white else R.color.brand_primary_dark,
                ),
            )
            seg.setOnClickListener {
                // Tapping the segment that is already active does nothing, which avoids a
                // pointless redraw.
                if (selectedSeason != season) {
                    selectedSeason = season
                    bindSeasonWorkbench(view, babyId)
                }
            }
        }

        // With no profile, species defaults to "dog". The checked ids read here are a snapshot
        // used for the score, the ring and each row's done state during this render.
        val species = profile?.species ?: "dog"
        val year = getCurrentYear()
        val checked = PetSeasonalStore.getCheckedIds(babyId, year, selectedSeason)
        val evaluation = SeasonalCareEngine.evaluate(selectedSeason, species, checked)

        view.findViewById<TextView>(R.id.tv_season_focus_title)?.text = selectedSeason.focusTitle
        view.findViewById<TextView>(R.id.tv_season_tip)?.text = selectedSeason.seasonTip
        view.findViewById<TextView>(R.id.tv_season_score_summary)?.text = getString(
            R.string.trs_season_score_fmt,
            evaluation.hazardScore,
            evaluation.grade.label,
            evaluation.completedTasks,
            evaluation.totalTasks,
        )

        view.findViewById<PetRingProgressView>(R.id.ring_season_progress)?.apply {
            // completionRate is a fraction that toInt truncates: 0.5 shows "50%", while 0.999
            // shows "99%" rather than 100%.
            setProgress(evaluation.completionRate)
            setCenterText(
                "${(evaluation.completionRate * 100).toInt()}%",
                getString(R.string.trs_season_ring_label),
            )
        }

        view.findViewById<TextView>(R.id.tv_season_grade_badge)?.let { badge ->
            badge.text = evaluation.grade.badge
            // Maps grades S, A, B and C to the ok, info, warning and danger badge styles, setting
            // both the background and the text color.
            when (evaluation.grade) {
                SeasonalCareEngine.CareGrade.S -> {
                    badge.setBackgroundResource(R.drawable.bg_badge_ok)
                    badge.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_ok_text))
                }
                SeasonalCareEngine.CareGrade.A -> {
                    badge.setBackgroundResource(R.drawable.bg_badge_info)
                    badge.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_info_text))
                }
                SeasonalCareEngine.CareGrade.B -> {
                    badge.setBackgroundResource(R.drawable.bg_badge_warning)
                    badge.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_warning_text))
                }
                SeasonalCareEngine.CareGrade.C -> {
                    badge.setBackgroundResource(R.drawable.bg_badge_danger)
                    badge.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_danger_text))
                }
            }
        }

        val container = view.findViewById<LinearLayout>(R.id.ll_seasonal_tasks)
        // Old rows are cleared first so that a redraw does not stack duplicates. If the container
        // is missing, rows are still inflated but never added.
        container?.removeAllViews()
        SeasonalCareEngine.tasksFor(selectedSeason, species).forEach { task ->
            val item = layoutInflater.inflate(R.layout.item_seasonal_task, container, false)
            val isDone = checked.contains(task.id)
            item.findViewById<TextView>(R.id.tv_season_task_cat).text = task.category
            item.findViewById<TextView>(R.id.tv_season_task_title).text = task.title
            item.findViewById<TextView>(R.id.tv_season_task_note).text = task.hazardNote
            val state = item.findViewById<TextView>(R.id.tv_season_task_state)
            if (isDone) {
                state.text = getString(R.string.trs_season_task_done)
                state.setBackgroundResource(R.drawable.bg_badge_ok)
                state.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_ok_text))
                item.alpha = 0.86f
            } else {
                state.text = getString(R.string.trs_season_task_todo)
                state.setBackgroundResource(R.drawable.bg_chip_outline)
                state.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
                item.alpha = 1f
            }
            // The toggle is persisted before the full redraw, so the score, ring, badge and row
            // state all reflect the new set of checked ids.
            item.setOnClickListener {
                PetSeasonalStore.toggleTask(babyId, year, selectedSeason, task.id)
                bindSeasonWorkbench(view, babyId)
            }
            container?.addView(item)
        }

        val note = view.findViewById<EditText>(R.id.et_season_note)
        // The field's tag names the pet, year and season it shows. Its text is kept under that key
        // before each redraw, so unsaved typing survives a toggle or a season switch, and a key
        // with no kept text shows the saved note. setText is skipped when the two already match.
        note?.tag?.let { noteDrafts[it] = note.text.toString() }
        val noteKey = "$babyId|$year|${selectedSeason.code}"
        val shownNote = noteDrafts[noteKey] ?: PetSeasonalStore.getNote(babyId, year, selectedSeason)
        if (note?.text?.toString() != shownNote) {
            note?.setText(shownNote)
        }
        note?.tag = noteKey
        view.findViewById<View>(R.id.btn_season_note_save)?.setOnClickListener {
            // The plain save stores the text untrimmed. The archive path below trims it before
            // saving.
            PetSeasonalStore.saveNote(babyId, year, selectedSeason, note?.text?.toString().orEmpty())
            Toast.makeText(requireContext(), R.string.trs_season_note_saved, Toast.LENGTH_SHORT).show()
        }

        val syncStatus = view.findViewById<TextView>(R.id.tv_season_sync_status)
        // Shows the receipt number of the newest stored archive for this pet, year and season, and
        // hides the line when there is none.
        val latestArchive = PetSeasonalStore.getLatestArchive(babyId, year, selectedSeason)
        if (latestArchive != null) {
            syncStatus?.visibility = View.VISIBLE
            syncStatus?.text = getString(R.string.trs_season_sync_receipt_fmt, latestArchive.receiptNo)
        } else {
            syncStatus?.visibility = View.GONE
        }

        // The trimmed note is saved first and the checked ids are read again. This makes the
        // evaluation match the persisted state at tap time rather than the earlier render
        // snapshot.
        view.findViewById<TextView>(R.id.btn_season_archive)?.setOnClickListener {
            val noteText = note?.text?.toString().orEmpty().trim()
            PetSeasonalStore.saveNote(babyId, year, selectedSeason, noteText)
            val checkedAfter = PetSeasonalStore.getCheckedIds(babyId, year, selectedSeason)
            val eval = SeasonalCareEngine.evaluate(selectedSeason, species, checkedAfter)

            val btn = it as TextView
            // The button stays disabled while the submission is suspended, which blocks repeat
            // taps. It is only re-enabled on the path that reaches the end of the coroutine.
            btn.isEnabled = false
            btn.setText(R.string.trs_season_archiving)
            val season = selectedSeason

            viewLifecycleOwner.lifecycleScope.launch {
                val receipt = MockSeasonalSyncRepository.submitSeasonArchive(
                    year,
                    season,
                    profile?.name.orEmpty(),
                    species,
                    eval,
                    noteText,
                )
                // After the suspend call, the fragment may be detached. Returning here skips
                // getString and requireContext, which need an attached fragment, and it also skips
                // saving the archive.
                if (!isAdded) return@launch

                // The record gets a random UUID. Its season, checked ids, note and evaluation are the
                // values captured before the submission, so a season switch meanwhile changes nothing.
                val archive = SeasonalCareEngine.SeasonalArchiveRecord(
                    UUID.randomUUID().toString(),
                    babyId,
                    year,
                    season.code,
                    checkedAfter.toList(),
                    noteText,
                    eval.completionRate,
                    eval.hazardScore,
                    eval.grade.badge,
                    eval.grade.label,
                    receipt.receiptNo,
                    receipt.syncedAt,
                )
                PetSeasonalStore.saveArchive(archive)

                btn.isEnabled = true
                btn.setText(R.string.trs_season_archive_btn)
                // The receipt line belongs to the archived season, so another season's page keeps its own.
                if (season == selectedSeason) {
                    syncStatus?.visibility = View.VISIBLE
                    syncStatus?.text = getString(R.string.trs_season_sync_receipt_fmt, receipt.receiptNo)
                }

                showSeasonalReportSheet(eval, receipt.receiptNo, receipt.summary)
            }
        }
    }

    /**
     * The sheet shows the grade badge and label, the receipt number, the summary from the
     * submission and the unchecked high-risk items. Its close button only dismisses the sheet.
     */
    private fun showSeasonalReportSheet(
        eval: SeasonalCareEngine.SeasonalEvaluation,
        receiptNo: String,
        summary: String
    ) {
        val bs = BottomSheetDialog(requireContext())
        val v = layoutInflater.inflate(R.layout.sheet_seasonal_report, null, false)
        v.findViewById<TextView>(R.id.tv_report_badge).text = "${eval.grade.badge} · ${eval.grade.label}"
        v.findViewById<TextView>(R.id.tv_report_receipt).text = getString(R.string.trs_season_sync_receipt_fmt, receiptNo)
        v.findViewById<TextView>(R.id.tv_report_summary).text = summary

        // With no unchecked high-risk items, fixed text is shown. Otherwise a count header is
        // followed by bullets: items "a" and "b" give a header with 2, then "\n• a\n• b".
        val unchecked = if (eval.highRiskUnchecked.isEmpty()) {
            "当季 6 项高发隐患已全部完成排查，状态极佳！"
        } else {
            "仍需重点关注（${eval.highRiskUnchecked.size} 项）：\n" +
                    "• " + eval.highRiskUnchecked.joinToString("\n• ")
        }
        v.findViewById<TextView>(R.id.tv_report_unchecked).text = unchecked

        v.findViewById<View>(R.id.btn_report_close).setOnClickListener { bs.dismiss() }
        bs.setContentView(v)
        bs.show()
    }

    /**
     * The feed, water, BCS and load cells all switch to the calc tab. The vaccine cell opens the
     * care agenda, and the toxin cell starts ToxinActivity.
     */
    private fun bindToolGrid(root: View) {
        bindToolCell(root, R.id.cell_tool_feed, R.drawable.ic_tool_feed, R.string.trs_tool_feed) {
            (activity as? MainActivity)?.selectTab(R.id.tab_calc)
        }
        bindToolCell(root, R.id.cell_tool_water, R.drawable.ic_tool_water, R.string.trs_tool_water) {
            (activity as? MainActivity)?.selectTab(R.id.tab_calc)
        }
        bindToolCell(root, R.id.cell_tool_bcs, R.drawable.ic_tool_bcs, R.string.trs_tool_bcs) {
            (activity as? MainActivity)?.selectTab(R.id.tab_calc)
        }
        bindToolCell(root, R.id.cell_tool_load, R.drawable.ic_tool_load, R.string.trs_tool_load) {
            (activity as? MainActivity)?.selectTab(R.id.tab_calc)
        }
        bindToolCell(root, R.id.cell_tool_vaccine, R.drawable.ic_tool_vaccine, R.string.trs_tool_vaccine) {
            openCareAgenda()
        }
        bindToolCell(root, R.id.cell_tool_toxin, R.drawable.ic_tool_toxin, R.string.trs_tool_toxin) {
            startActivity(Intent(requireContext(), ToxinActivity::class.java))
        }
    }

    private fun bindAgendaAndBreed(view: View, babyId: String) {
        view.findViewById<View>(R.id.card_agenda_entry)?.setOnClickListener {
            openCareAgenda()
        }
        view.findViewById<View>(R.id.btn_open_care_agenda)?.setOnClickListener {
            openCareAgenda()
        }
        // With no profile, the baseline text is the title string plus a fixed line. Otherwise it
        // comes from the profile's species and breed.
        val pet = profile
        val summary = if (pet == null) {
            getString(R.string.trs_breed_baseline_title) + "\n可参考兽医建立个体基线"
        } else {
            PetBreedBaseline.summaryLine(pet.species, pet.breed)
        }
        view.findViewById<TextView>(R.id.tv_breed_baseline)?.text = summary
        view.findViewById<TextView>(R.id.btn_trs_tb_breed)?.setOnClickListener {
            val ctx = requireContext()
            // The callback reads species when the pick happens, applies the picked MagCircle to
            // this pet's schedules, and shows the returned count n in a long toast. It then opens
            // the care agenda.
            BreedPickerDialog.show(ctx, viewLifecycleOwner, BreedRepository(), { circle: MagCircle ->
                val species = profile?.species ?: "dog"
                val n = PetBreedCareGenerator.applyToSchedules(babyId, circle, "", species)
                Toast.makeText(requireContext(), getString(R.string.trs_breed_care_done, n), Toast.LENGTH_LONG).show()
                openCareAgenda()
            })
        }
    }

    private fun openCareAgenda() {
        startActivity(Intent(requireContext(), CareAgendaActivity::class.java))
    }

    /**
     * A cell that is missing from the layout is skipped without error. The icon and title are set
     * on child views looked up inside the cell, so each cell layout needs those ids.
     */
    private fun bindToolCell(root: View, cellId: Int, iconRes: Int, titleRes: Int, onClick: () -> Unit) {
        val cell = root.findViewById<View>(cellId) ?: return
        cell.findViewById<ImageView>(R.id.iv_tool_icon)?.setImageResource(iconRes)
        cell.findViewById<TextView>(R.id.tv_tool_title)?.setText(titleRes)
        cell.setOnClickListener { onClick() }
    }
}
