/*
 * Drives the pet-care toolbox page, which switches between four segments on one layout: medicines,
 * nutrition stock, travel prep and clinic prep. The segment field picks which panel is visible,
 * which list is bound and what the shared primary and secondary buttons do. Every list is read
 * from a store keyed by the current pet id. Each write, whether it comes from this page's own
 * bottom sheets, from LocalSheets forms, or from quick taps such as use, delete, a feedback chip
 * or toggling a prep item, ends in reloadAndRender. Segment taps call renderContent again directly
 * on the same view.
 */
package com.ralrorix.petinfohelper.ui.toolbox

import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.data.PetPrepItem
import com.ralrorix.petinfohelper.ui.common.LocalSheets
import com.ralrorix.petinfohelper.ui.widget.PetPageFragment
import com.ralrorix.petinfohelper.util.MedicineExpiryEngine
import com.ralrorix.petinfohelper.util.PetLocalStore
import com.ralrorix.petinfohelper.util.PetMedicineStore
import com.ralrorix.petinfohelper.util.PetNutritionStore
import com.ralrorix.petinfohelper.util.PetPrepSeeds

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * 看护工具页：药品 / 营养库存 / 出行准备 / 就诊准备 四段切换，
 * 写入操作走本页表单或 [LocalSheets]。
 */
class PrepFragment : PetPageFragment() {

    override fun layoutRes(): Int = R.layout.fragment_prep

    /** 当前段：0 药品，1 营养，2 出行（TRAVEL），3 就诊（CLINIC） */
    private var segment = 0
    /**
     * Used only to show medicine expiry and last-used dates as day strings in the device's default
     * locale.
     */
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    /**
     * The whole page is rebuilt here on every segment switch, so each bind step clears its
     * container first and re-sets its listeners. setOnClickListener replaces the previous
     * listener, so handlers never stack up across renders.
     */
    override fun renderContent(view: View) {
        bindHero(
            view, R.id.hero_prep,
            R.drawable.img_tab_promo_prep,
            R.string.trs_pr_promo_title,
            R.string.trs_pr_promo_sub
        )
        // A blank or missing profile id falls back to a fixed id, so every store call below always
        // gets a non-blank key.
        val babyId = profile?.id?.takeIf { it.isNotBlank() } ?: "default_pet"
        // Both ensure calls run before any list is read, so whatever seeding they do is in place
        // before the first bind.
        PetMedicineStore.ensureSeeded(babyId)
        PetPrepSeeds.ensureForBaby(babyId)

        bindSegments(view)
        view.findViewById<View>(R.id.panel_medicine).visibility = if (segment == 0) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.panel_stock).visibility = if (segment == 1) View.VISIBLE else View.GONE
        // Travel (2) and clinic (3) share one panel; only the scene string and the recent-visits
        // block differ between them.
        view.findViewById<View>(R.id.panel_prep).visibility = if (segment >= 2) View.VISIBLE else View.GONE

        when (segment) {
            0 -> bindMedicines(view, babyId)            // ① 药品
            1 -> {                                       // ② 营养
                bindStock(view, babyId)
                bindFeedback(view, babyId)
            }
            else -> {                                    // ③ 出行 / ④ 就诊
                // The scene string is the key that prep items are stored and filtered under, so it
                // must match the string used when adding items.
                val scene = if (segment == 2) "TRAVEL" else "CLINIC"
                if (segment == 3) {
                    bindRecentCases(view, babyId)
                } else {
                    // The recent-visits views are shared with the clinic segment, which may have
                    // made them visible; they are hidden explicitly so they do not carry over into
                    // travel.
                    view.findViewById<View>(R.id.tv_trs_pr_recent_visits_title).visibility = View.GONE
                    view.findViewById<View>(R.id.ll_trs_pr_recent_cases).visibility = View.GONE
                }
                bindPrepList(view, babyId, scene)
            }
        }

        // 次按钮：仅就诊段显示，记录一次就诊
        val btnSecondary = view.findViewById<TextView>(R.id.btn_trs_pr_secondary)
        btnSecondary.visibility = if (segment == 3) View.VISIBLE else View.GONE
        btnSecondary.setOnClickListener {
            LocalSheets.showMedicalCase(
                requireContext(), babyId,
                getString(R.string.trs_pr_sheet_visit_title),
                getString(R.string.pet_sheet_confirm)
            ) { reloadAndRender() }
        }

        // 主按钮，按段切换
        val btnPrimary = view.findViewById<TextView>(R.id.btn_trs_pr_primary)
        // Travel and clinic share one label, but the click handler below treats them differently.
        btnPrimary.setText(
            when (segment) {
                0 -> R.string.trs_med_cta_add
                1 -> R.string.trs_pr_cta_stock
                else -> R.string.trs_pr_cta_prep
            }
        )
        btnPrimary.setOnClickListener {
            when (segment) {
                0 -> showAddMedicineSheet(babyId)
                1 -> LocalSheets.showNutritionStock(requireContext(), babyId) { reloadAndRender() }
                // Travel adds a preset item straight away with no form; clinic opens the
                // LocalSheets prep form with the CLINIC scene.
                2 -> addPrep(babyId, "TRAVEL")
                else -> LocalSheets.showPrepItem(
                    requireContext(), babyId, "CLINIC",
                    getString(R.string.trs_pr_sheet_prep_title),
                    getString(R.string.pet_sheet_confirm)
                ) { reloadAndRender() }
            }
        }

        // 本页不使用通用空状态
        setEmptyState(false, R.drawable.img_empty_bowl, R.string.trs_pr_list_empty, R.string.trs_pr_list_hint, R.string.trs_pr_list_action)
    }

    /**
     * The list index doubles as the segment value, so this order must match the 0 to 3 meaning of
     * segment.
     */
    private fun bindSegments(view: View) {
        val ids = listOf(R.id.seg_medicine, R.id.seg_stock, R.id.seg_travel, R.id.seg_clinic)
        ids.forEachIndexed { index, id ->
            val tv = view.findViewById<TextView>(id)
            val selected = index == segment
            tv.setBackgroundResource(if (selected) R.drawable.bg_segment_on else R.drawable.bg_segment_off)
            tv.setTextColor(ContextCompat.getColor(requireContext(), if (selected) R.color.white else R.color.brand_primary_dark))
            // Tapping sets the segment and redraws through renderContent on the same root view,
            // without going through reloadAndRender.
            tv.setOnClickListener { segment = index; renderContent(view) }
        }
    }

    // ==================== ① 药品 ====================

    /**
     * 渲染药品段：顶部汇总 pill + 列表。
     * - 汇总：有过期 → 红；只有将过期/低库存 → 橙；都没有 → 绿
     * - 「用」扣一次剂量；「补」弹出补充表单；「删」直接移除
     */
    private fun bindMedicines(view: View, babyId: String) {
        // One timestamp is shared by the summary and the evaluated list, so both judge expiry
        // against the same instant.
        val nowMs = System.currentTimeMillis()
        // 顶部汇总 pill
        val summaryTv = view.findViewById<TextView>(R.id.tv_med_summary)
        val summary = PetMedicineStore.alertSummary(babyId, nowMs)
        // Example: 5 medicines with 1 expired, 0 expiring soon and 2 low on stock give an alert
        // count above zero. The pill then shows 5/1/0/2 in danger colours, because expiredCount is
        // above zero. With 0 expired it would use warning colours.
        if (summary.totalAlertCount > 0) {
            summaryTv.text = getString(
                R.string.trs_med_summary_fmt,
                summary.totalCount, summary.expiredCount,
                summary.expiringSoonCount, summary.lowStockCount
            )
            summaryTv.setBackgroundResource(
                if (summary.expiredCount > 0) R.drawable.bg_badge_danger else R.drawable.bg_badge_warning
            )
            summaryTv.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (summary.expiredCount > 0) R.color.status_danger_text else R.color.status_warning_text
                )
            )
        } else {
            summaryTv.text = getString(R.string.trs_med_summary_ok, summary.totalCount)
            summaryTv.setBackgroundResource(R.drawable.bg_badge_ok)
            summaryTv.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_ok_text))
        }

        val container = view.findViewById<LinearLayout>(R.id.ll_trs_med_list)
        container.removeAllViews()
        val evaluated = PetMedicineStore.getEvaluated(babyId, nowMs)
        // With nothing stored, a plain text hint is added in place of rows and the method returns
        // early, so no row listeners are set up.
        if (evaluated.isEmpty()) {
            val tvEmpty = TextView(requireContext())
            tvEmpty.text = getString(R.string.trs_med_empty)
            tvEmpty.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
            tvEmpty.textSize = 13f
            tvEmpty.setPadding(0, 24, 0, 12)
            container.addView(tvEmpty)
            return
        }

        evaluated.forEach { info ->
            val item = info.item
            val row = layoutInflater.inflate(R.layout.item_medicine_row, container, false)
            row.findViewById<TextView>(R.id.tv_med_name).text = item.name
            row.findViewById<TextView>(R.id.tv_med_category).text = item.category.label
            // 状态胶囊按状态着色
            val statusTv = row.findViewById<TextView>(R.id.tv_med_status)
            statusTv.text = info.statusText
            when (info.status) {
                MedicineExpiryEngine.MedicineStatus.EXPIRED -> {
                    statusTv.setBackgroundResource(R.drawable.bg_badge_danger)
                    statusTv.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_danger_text))
                }
                MedicineExpiryEngine.MedicineStatus.EXPIRING_SOON -> {
                    statusTv.setBackgroundResource(R.drawable.bg_badge_warning)
                    statusTv.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_warning_text))
                }
                MedicineExpiryEngine.MedicineStatus.LOW_STOCK -> {
                    statusTv.setBackgroundResource(R.drawable.bg_badge_info)
                    statusTv.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_info_text))
                }
                MedicineExpiryEngine.MedicineStatus.HEALTHY -> {
                    statusTv.setBackgroundResource(R.drawable.bg_badge_ok)
                    statusTv.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_ok_text))
                }
            }
            row.findViewById<TextView>(R.id.tv_med_meta).text = getString(
                R.string.trs_med_dose_fmt,
                item.remainingDoses, item.unit, dateFmt.format(Date(item.expireAtMillis))
            )
            // A lastUsedAtMillis of 0 or less is read as never used.
            row.findViewById<TextView>(R.id.tv_med_last_used).text = if (item.lastUsedAtMillis > 0) {
                getString(R.string.trs_med_last_used_fmt, dateFmt.format(Date(item.lastUsedAtMillis)))
            } else getString(R.string.trs_med_never_used)
            // A non-blank note is appended to the last-used text after a dot separator, for
            // example "<last used text> · <note>".
            if (item.note.isNotBlank()) {
                row.findViewById<TextView>(R.id.tv_med_last_used).text =
                    "${row.findViewById<TextView>(R.id.tv_med_last_used).text} · ${item.note}"
            }

            // 一键用：剂量 -1
            row.findViewById<View>(R.id.btn_med_use).setOnClickListener {
                // remainingDoses comes from the item captured when this row was bound. Each write
                // redraws the list, so the captured value stays current for the next tap.
                if (item.remainingDoses <= 0) {
                    Toast.makeText(requireContext(), R.string.trs_med_no_dose_toast, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                PetMedicineStore.useOnce(babyId, item.id)
                Toast.makeText(requireContext(), getString(R.string.trs_med_used_toast, item.name), Toast.LENGTH_SHORT).show()
                reloadAndRender()
            }
            // 补充：追加剂量 + 新效期
            row.findViewById<View>(R.id.btn_med_restock).setOnClickListener {
                showRestockSheet(babyId, item)
            }
            // 删除：直接移除
            row.findViewById<View>(R.id.btn_med_delete).setOnClickListener {
                // Delete takes only the item id, while use and restock also pass the pet id.
                PetMedicineStore.delete(item.id)
                Toast.makeText(requireContext(), getString(R.string.trs_med_deleted_toast, item.name), Toast.LENGTH_SHORT).show()
                reloadAndRender()
            }
            container.addView(row)
        }
    }

    /** 新增药品：名称、分类、剂量数与有效天数。 */
    private fun showAddMedicineSheet(babyId: String) {
        val context = requireContext()
        val dialog = BottomSheetDialog(context)
        // Inflated with no parent because the bottom-sheet dialog hosts it through setContentView
        // below.
        val view = LayoutInflater.from(context).inflate(R.layout.sheet_local_form, null, false)
        view.findViewById<TextView>(R.id.tv_sheet_title).setText(R.string.trs_med_sheet_add_title)
        val fields = view.findViewById<LinearLayout>(R.id.ll_sheet_fields)
        // Clears any placeholder children in the shared form layout before the quick fields are
        // added.
        fields.removeAllViews()

        // 名称 → 分类（chip） → 剂量数 → 有效天数
        val nameEdit = addQuickField(fields, getString(R.string.trs_med_field_name), InputType.TYPE_CLASS_TEXT, "",
            suggestions = listOf("体内驱虫片", "体外滴剂", "洗耳液", "益生菌", "皮肤喷剂", "燕麦洗毛液"))
        // 分类 chip（单选）
        var selectedCat = MedicineExpiryEngine.MedicineCategory.INTERNAL_DEWORM
        val catLabel = TextView(context).apply {
            text = getString(R.string.trs_med_field_category)
            setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
            textSize = 12f
            setPadding(0, 4, 0, 8)
        }
        fields.addView(catLabel)
        val catRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // One chip per enum value, kept as category-to-view pairs so the local refresh can restyle
        // all of them from selectedCat.
        val catChips = MedicineExpiryEngine.MedicineCategory.values().map { cat ->
            val v = layoutInflater.inflate(R.layout.item_filter_chip, catRow, false) as TextView
            v.text = cat.label
            catRow.addView(v)
            cat to v
        }
        // A local function that captures selectedCat. Every tap updates the var first and then
        // restyles all chips, so exactly one chip looks selected.
        fun refreshCatChips() {
            catChips.forEach { (cat, v) ->
                val on = cat == selectedCat
                v.setBackgroundResource(if (on) R.drawable.bg_segment_on else R.drawable.bg_chip_outline)
                v.setTextColor(ContextCompat.getColor(context, if (on) R.color.white else R.color.text_primary))
            }
        }
        catChips.forEach { (cat, v) ->
            v.setOnClickListener { selectedCat = cat; refreshCatChips() }
        }
        refreshCatChips()
        // 横向滚动，避免分类过多挤压
        val catScroll = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            setPadding(0, 0, 0, dp(12))
            addView(catRow)
        }
        fields.addView(catScroll)

        // Starts filled with 4 doses and 180 days; both fields take digits only through their
        // number input type.
        val dosesEdit = addQuickField(fields, getString(R.string.trs_med_field_doses), InputType.TYPE_CLASS_NUMBER, "4",
            suggestions = listOf("1", "3", "6", "12"))
        val daysEdit = addQuickField(fields, getString(R.string.trs_med_field_days), InputType.TYPE_CLASS_NUMBER, "180",
            suggestions = listOf("20", "60", "180", "365"))

        view.findViewById<View>(R.id.btn_sheet_cancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<TextView>(R.id.btn_sheet_confirm).apply {
            setText(R.string.pet_sheet_confirm)
            setOnClickListener {
                // Fields are checked in order: name, then doses, then days. The first failure
                // shows a toast and returns, leaving the sheet open so the user can correct it.
                val name = nameEdit.text?.toString()?.trim() ?: ""
                val doses = dosesEdit.text?.toString()?.trim()?.toIntOrNull()
                val days = daysEdit.text?.toString()?.trim()?.toIntOrNull()
                if (name.isBlank()) {
                    Toast.makeText(context, getString(R.string.trs_pr_validate_required, getString(R.string.trs_med_field_name)), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // toIntOrNull yields null for empty or out-of-range input, so blank text and digit
                // strings too large for an Int both fail here, as do zero and negative values.
                if (doses == null || doses <= 0) {
                    Toast.makeText(context, getString(R.string.trs_pr_validate_positive, getString(R.string.trs_med_field_doses)), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (days == null || days <= 0) {
                    Toast.makeText(context, getString(R.string.trs_pr_validate_positive, getString(R.string.trs_med_field_days)), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // Expiry is counted in days from now. For example, 180 days gives now +
                // 15,552,000,000 ms.
                val expireAt = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days.toLong())
                // Gets a fresh random id and a fixed unit string, so each confirm stores a new
                // entry.
                val item = MedicineExpiryEngine.PetMedicineItem(
                    UUID.randomUUID().toString(),
                    babyId,
                    name,
                    selectedCat,
                    doses,
                    "次",
                    expireAt
                )
                PetMedicineStore.addOrUpdate(item)
                dialog.dismiss()
                Toast.makeText(context, getString(R.string.trs_med_added_toast, name), Toast.LENGTH_SHORT).show()
                reloadAndRender()
            }
        }
        dialog.setContentView(view)
        dialog.show()
    }

    /** 「补」按钮：追加剂量并设置新的有效期。 */
    private fun showRestockSheet(babyId: String, item: MedicineExpiryEngine.PetMedicineItem) {
        val context = requireContext()
        val dialog = BottomSheetDialog(context)
        val view = LayoutInflater.from(context).inflate(R.layout.sheet_local_form, null, false)
        // The title joins the restock label and the medicine name with a dot separator.
        view.findViewById<TextView>(R.id.tv_sheet_title).text =
            getString(R.string.trs_med_sheet_restock_title) + " · " + item.name
        val fields = view.findViewById<LinearLayout>(R.id.ll_sheet_fields)
        fields.removeAllViews()

        val dosesAddEdit = addQuickField(fields, getString(R.string.trs_med_field_add_doses), InputType.TYPE_CLASS_NUMBER, "3",
            suggestions = listOf("1", "3", "6", "10"))
        val newDaysEdit = addQuickField(fields, getString(R.string.trs_med_field_days), InputType.TYPE_CLASS_NUMBER, "180",
            suggestions = listOf("90", "180", "365"))

        view.findViewById<View>(R.id.btn_sheet_cancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<TextView>(R.id.btn_sheet_confirm).apply {
            setText(R.string.pet_sheet_confirm)
            setOnClickListener {
                val add = dosesAddEdit.text?.toString()?.trim()?.toIntOrNull()
                val days = newDaysEdit.text?.toString()?.trim()?.toIntOrNull()
                if (add == null || add <= 0) {
                    Toast.makeText(context, getString(R.string.trs_pr_validate_positive, getString(R.string.trs_med_field_add_doses)), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (days == null || days <= 0) {
                    Toast.makeText(context, getString(R.string.trs_pr_validate_positive, getString(R.string.trs_med_field_days)), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The new expiry is counted from now, not from the item's old expiry. For example,
                // 90 days gives now + 7,776,000,000 ms, whatever date the item had before.
                val newExpire = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days.toLong())
                // The added doses and the new expiry go to the store in a single restock call.
                PetMedicineStore.restock(babyId, item.id, add, newExpire)
                dialog.dismiss()
                Toast.makeText(context, getString(R.string.trs_med_restocked_toast, item.name), Toast.LENGTH_SHORT).show()
                reloadAndRender()
            }
        }
        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * 表单快捷字段：输入框上方可带一行建议 chip，点 chip 直接填入。
     * 建议为空时只显示输入框。
     */
    private fun addQuickField(
        host: LinearLayout,
        hint: String,
        inputType: Int,
        preset: String,
        suggestions: List<String>
    ): EditText {
        val context = requireContext()
        val wrap = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(12) }
        }
        // Built with the Material outlined text-field style attribute so the box draws as an
        // outline with the hint set on the layout.
        val til = TextInputLayout(
            context, null,
            com.google.android.material.R.attr.textInputOutlinedStyle
        ).apply {
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            this.hint = hint
        }
        // Created with the TextInputLayout's context so the input picks up the same theme as its
        // container.
        val edit = EditText(til.context).apply {
            this.inputType = inputType
            minHeight = dp(48)
            // A blank preset leaves the field empty, so the hint shows instead.
            if (preset.isNotBlank()) setText(preset)
        }
        til.addView(edit)
        if (suggestions.isNotEmpty()) {
            val chipRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            suggestions.forEach { s ->
                val chip = layoutInflater.inflate(R.layout.item_filter_chip, chipRow, false) as TextView
                chip.text = s
                // A chip tap replaces the whole text with its value rather than appending to it.
                chip.setOnClickListener { edit.setText(s) }
                chipRow.addView(chip)
            }
            val scroll = HorizontalScrollView(context).apply {
                isHorizontalScrollBarEnabled = false
                setPadding(0, 0, 0, dp(6))
                addView(chipRow)
            }
            wrap.addView(scroll)
        }
        // Added after the chip scroll so suggestions sit above the input.
        wrap.addView(til)
        host.addView(wrap)
        return edit
    }

    // ==================== ② 营养 ====================

    private fun bindStock(view: View, babyId: String) {
        val stockContainer = view.findViewById<LinearLayout>(R.id.ll_trs_pr_stock)
        stockContainer.removeAllViews()
        val stock = PetNutritionStore.stock(babyId)
        // An empty store still shows one row, using the stock layout with the empty message, blank
        // grams and no expiry dot.
        if (stock.isEmpty()) {
            val row = layoutInflater.inflate(R.layout.item_stock_row, stockContainer, false)
            row.findViewById<TextView>(R.id.tv_stock_name).text = getString(R.string.trs_pr_stock_empty)
            row.findViewById<TextView>(R.id.tv_stock_grams).text = ""
            row.findViewById<View>(R.id.v_stock_expire_dot).visibility = View.GONE
            stockContainer.addView(row)
            return
        }
        // Items are listed earliest expiry first. The dot shows when expireAt is between 1 and 30
        // days from now, which includes dates already past. An expireAt of 0 never shows the dot.
        val soon = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30)
        stock.sortedBy { it.expireAt }.forEach { item ->
            val row = layoutInflater.inflate(R.layout.item_stock_row, stockContainer, false)
            row.findViewById<TextView>(R.id.tv_stock_name).text = item.name
            row.findViewById<TextView>(R.id.tv_stock_grams).text =
                getString(R.string.trs_pr_stock_grams, item.gramsLeft)
            row.findViewById<View>(R.id.v_stock_expire_dot).visibility = if (item.expireAt in 1..soon) View.VISIBLE else View.GONE
            stockContainer.addView(row)
        }
    }

    private fun bindRecentCases(view: View, babyId: String) {
        val title = view.findViewById<TextView>(R.id.tv_trs_pr_recent_visits_title)
        val caseContainer = view.findViewById<LinearLayout>(R.id.ll_trs_pr_recent_cases)
        caseContainer.removeAllViews()
        // Shows at most the first three cases in the order the store returns them.
        val cases = PetLocalStore.getCases(babyId).take(3)

        // With no cases, both the title and the list are hidden, so the clinic panel shows only
        // its prep items.
        if (cases.isEmpty()) {
            title.visibility = View.GONE
            caseContainer.visibility = View.GONE
            return
        }

        title.visibility = View.VISIBLE
        caseContainer.visibility = View.VISIBLE
        cases.forEach { case ->
            val row = layoutInflater.inflate(R.layout.item_clinic_case_row, caseContainer, false)
            row.findViewById<TextView>(R.id.tv_clinic_case_line).text =
                getString(
                    R.string.trs_pr_visit_line_fmt,
                    case.hospitalName.ifBlank { getString(R.string.trs_pr_field_hospital) },
                    case.complaint
                )
            caseContainer.addView(row)
        }
    }

    private fun bindFeedback(view: View, babyId: String) {
        // The count is re-read on each render, so it rises right after a chip tap, because the tap
        // triggers reloadAndRender.
        val count = PetNutritionStore.reactions(babyId).size
        view.findViewById<TextView>(R.id.tv_feedback_hint).text =
            getString(R.string.trs_pr_feedback_count, count)
        wireChip(view, babyId, R.id.chip_soft, getString(R.string.trs_pr_chip_soft))
        wireChip(view, babyId, R.id.chip_vomit, getString(R.string.trs_pr_chip_vomit))
        wireChip(view, babyId, R.id.chip_allergy, getString(R.string.trs_pr_chip_allergy))
    }

    /**
     * Each tap stores a reaction with a fixed food label and the chip's symptom text, shows a
     * toast, then redraws to update the count.
     */
    private fun wireChip(view: View, babyId: String, id: Int, symptom: String) {
        view.findViewById<TextView>(id).setOnClickListener {
            PetNutritionStore.addReaction(babyId, "当前粮", symptom)
            Toast.makeText(requireContext(), getString(R.string.trs_pr_feedback_saved, symptom), Toast.LENGTH_SHORT).show()
            reloadAndRender()
        }
    }

    // ==================== ③ 出行 / ④ 就诊 ====================

    private fun bindPrepList(view: View, babyId: String, scene: String) {
        val container = view.findViewById<LinearLayout>(R.id.ll_trs_pr_items)
        container.removeAllViews()
        // Items come from displayPrepItems for the given scene; the rows below only read title,
        // done and note.
        val items = displayPrepItems(babyId, scene)

        // An empty list still shows one placeholder row, with the empty message, a blank state and
        // the note hidden.
        if (items.isEmpty()) {
            val row = layoutInflater.inflate(R.layout.item_prep_check_row, container, false)
            row.findViewById<TextView>(R.id.tv_prep_title).text = getString(R.string.trs_pr_prep_empty)
            row.findViewById<TextView>(R.id.tv_prep_state).text = ""
            row.findViewById<TextView>(R.id.tv_prep_note).visibility = View.GONE
            container.addView(row)
            return
        }

        items.forEach { item ->
            val row = layoutInflater.inflate(R.layout.item_prep_check_row, container, false)
            row.findViewById<TextView>(R.id.tv_prep_title).text = item.title
            row.findViewById<TextView>(R.id.tv_prep_state).text =
                if (item.done) getString(R.string.trs_pr_prep_state_done)
                else getString(R.string.trs_pr_prep_state_todo)
            val note = row.findViewById<TextView>(R.id.tv_prep_note)
            if (item.note.isNotBlank()) {
                note.text = item.note
                note.visibility = View.VISIBLE
            } else {
                note.visibility = View.GONE
            }
            // Done items are dimmed to 55% opacity but stay in the list.
            row.alpha = if (item.done) 0.55f else 1f
            // 点击切换完成
            row.setOnClickListener {
                // Toggles from the done value captured at bind time. Each toggle redraws, so the
                // next tap sees the new value.
                PetLocalStore.setPrepDone(item.id, !item.done)
                reloadAndRender()
            }
            container.addView(row)
        }
    }

    /**
     * Adds the next preset title without a form. The index is the scene's current item count
     * modulo 3: counts 0, 1 and 2 pick each preset in turn, and 4 picks the second one again.
     */
    private fun addPrep(babyId: String, scene: String) {
        val presets = listOf("折叠碗", "饮水瓶", "牵引绳")
        val count = PetLocalStore.getPrepItems(babyId, scene).size
        val idx = count % presets.size
        // The item has an empty note, starts not done, and takes the current count as its last
        // constructor argument.
        PetLocalStore.addPrepItem(
            PetPrepItem(
                UUID.randomUUID().toString(),
                babyId,
                scene,
                presets[idx],
                "",
                false,
                count
            )
        )
        Toast.makeText(requireContext(), R.string.trs_pr_prep_added, Toast.LENGTH_SHORT).show()
        reloadAndRender()
    }

    /**
     * Converts dp to pixels by screen density and truncates. For example, at density 2.75, 12 dp
     * becomes 33 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
