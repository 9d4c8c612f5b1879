/*
 * Builds bottom-sheet entry forms for three pet-care records: a food stock entry, a clinic
 * preparation item and a medical visit. Each public entry point describes up to three input slots
 * as SectionSpec values and passes them to showRichSheet, which fills the fixed A/B/C slots of one
 * layout through bindSection. bindSection sets up the label, hint and EditText, then wraps them in
 * a SectionUi that lays out suggestion chips and keeps the chip highlight in step with typing.
 * When the user taps save, the trimmed slot texts go first to the caller's validate lambda. Only
 * when it returns null do they go to onConfirm, which writes the record to a local store.
 */
package com.ralrorix.petinfohelper.ui.common

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.data.PetMedicalCase
import com.ralrorix.petinfohelper.data.PetPrepItem
import com.ralrorix.petinfohelper.util.NutritionStock
import com.ralrorix.petinfohelper.util.PetLocalStore
import com.ralrorix.petinfohelper.util.PetNutritionStore
import com.ralrorix.petinfohelper.util.PrepFormSuggestions
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * 丰富表单 BottomSheet：带图标标题 + 选项式引导 + 多输入槽
 *
 * 视觉规范：
 * - 标题区：icon + 标题 + 副标题
 * - 每个输入项：标签 → 选项 chip（可选）→ 自由输入框
 * - 底部：双次按钮（取消 + 主 CTA）
 */
object PrepFormSheets {

    /** 自由输入槽描述（内部使用） */
    private data class SectionSpec(
        val label: String,
        val inputHint: String,
        val inputType: Int = InputType.TYPE_CLASS_TEXT,
        val preset: String = "",
        val unit: String? = null,
        val suggestions: List<String> = emptyList(),
        val multiline: Boolean = false,
        val helperText: String? = null,
    )

    /**
     * Links one slot's chip rows to its EditText. Tapping a chip copies its text into the field
     * and highlights that chip, while any typed change removes every highlight. The unit text must
     * already be set on unitView before construction, because init decides its visibility only
     * once.
     */
    private class SectionUi(
        root: View,
        private val chipContainer: LinearLayout,
        val edit: EditText,
        unitView: TextView,
    ) {
        /**
         * Holds the chips from the latest bindSuggestions call; clearChipSelection only touches
         * these.
         */
        private var chips: List<TextView> = emptyList()
        /**
         * Raised only while a chip click writes its own text, so the watcher does not at once undo
         * the highlight that the click just set.
         */
        private var suppressChipClear = false

        init {
            if (unitView.text.isNullOrEmpty()) {
                unitView.visibility = View.GONE
            } else {
                unitView.visibility = View.VISIBLE
            }
            // Attached after bindSection has applied any preset text, so the preset does not fire
            // this watcher.
            edit.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    if (suppressChipClear) return
                    clearChipSelection()
                }
            })
        }

        /**
         * Rebuilds the chip rows from scratch, and an empty list hides the container. Rows wrap by
         * measured width. On a 1080 px screen at density 2.75 the limit is 1080 − 110 = 970 px, so
         * chips costing 322 px each (300 measured + 22 spacing) fit three to a row and the fourth
         * starts a new row.
         */
        fun bindSuggestions(context: Context, options: List<String>) {
            chipContainer.removeAllViews()
            if (options.isEmpty()) {
                chipContainer.visibility = View.GONE
                return
            }
            chipContainer.visibility = View.VISIBLE
            val inf = LayoutInflater.from(context)
            val density = context.resources.displayMetrics.density
            // 预留左右各 20dp，避免选项顶到边框
            val maxRowWidth = context.resources.displayMetrics.widthPixels - (40f * density).toInt()
            // One row is always added before the loop so the first chip has a parent to be
            // inflated against.
            var row = newChipRow(context)
            chipContainer.addView(row)
            var rowUsed = 0
            val created = mutableListOf<TextView>()
            for (opt in options) {
                val chip = inf.inflate(R.layout.item_sheet_choice_chip, row, false) as TextView
                chip.text = opt
                // Measured with no constraints because the chip is not attached yet, which gives
                // its natural width for the wrap decision.
                chip.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                )
                // The extra 8dp is counted into the row budget so spacing between chips is not
                // ignored when deciding to wrap.
                val w = chip.measuredWidth + (8 * density).toInt()
                // The childCount check keeps a chip wider than the whole limit on a fresh empty
                // row instead of opening another empty row.
                if (rowUsed + w > maxRowWidth && row.childCount > 0) {
                    row = newChipRow(context)
                    chipContainer.addView(row)
                    rowUsed = 0
                }
                row.addView(chip)
                rowUsed += w
                created.add(chip)
                // Order matters: highlight first, then write the text with the suppress flag up,
                // then lower the flag. The cursor is placed at the end of the inserted text.
                chip.setOnClickListener {
                    selectChip(created, chip)
                    suppressChipClear = true
                    edit.setText(opt)
                    edit.setSelection(opt.length)
                    suppressChipClear = false
                }
            }
            // Stored only after all chips exist, so the watcher clears the complete set.
            chips = created
            // A preset such as 30 gets its chip highlighted only when a suggestion's text equals
            // it exactly; otherwise no chip starts selected.
            val preset = edit.text?.toString().orEmpty()
            if (preset.isNotEmpty()) {
                chips.firstOrNull { it.text.toString() == preset }?.let { selectChip(created, it) }
            }
        }

        private fun newChipRow(context: Context): LinearLayout {
            return LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            }
        }

        /**
         * Exactly one chip ends selected and bold. Chips are compared by identity, so two chips
         * with the same text never both highlight.
         */
        private fun selectChip(all: List<TextView>, selected: TextView) {
            all.forEach { c ->
                val sel = c === selected
                c.isSelected = sel
                c.typeface = Typeface.create(c.typeface, if (sel) Typeface.BOLD else Typeface.NORMAL)
            }
        }

        /**
         * Resets every chip to unselected normal weight. The watcher calls this on any typed edit,
         * including an edit that happens to match a chip's text.
         */
        private fun clearChipSelection() {
            chips.forEach { c ->
                c.isSelected = false
                c.typeface = Typeface.create(c.typeface, Typeface.NORMAL)
            }
        }
    }

    /**
     * Fills one slot view from its spec and returns the SectionUi whose edit field save reads. The
     * unit text is set before SectionUi is built, since its init reads it to decide visibility.
     */
    private fun bindSection(
        root: View,
        spec: SectionSpec,
        showPickHint: Boolean,
    ): SectionUi {
        root.findViewById<TextView>(R.id.tv_section_label).text = spec.label
        val hint = root.findViewById<TextView>(R.id.tv_section_hint)
        val helper = spec.helperText
        // The generic pick-or-type hint wins over helper text whenever chips exist. The note slot
        // in showClinicPrep has no suggestions, so its helper text shows instead. With neither,
        // the hint line is removed.
        when {
            showPickHint && spec.suggestions.isNotEmpty() -> {
                hint.visibility = View.VISIBLE
                hint.text = root.context.getString(R.string.trs_pr_section_pick_or_type)
            }
            !helper.isNullOrBlank() -> {
                hint.visibility = View.VISIBLE
                hint.text = spec.helperText
            }
            else -> hint.visibility = View.GONE
        }
        val chips = root.findViewById<LinearLayout>(R.id.ll_section_chips)
        val edit = root.findViewById<EditText>(R.id.et_section_value)
        edit.hint = spec.inputHint
        edit.inputType = spec.inputType
        if (spec.multiline) {
            // Multiline keeps the spec's base type and adds the flag, then top-aligns the text in
            // a taller box of at least 96dp with 14dp vertical padding.
            edit.inputType = spec.inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            edit.gravity = Gravity.TOP or Gravity.START
            val density = root.context.resources.displayMetrics.density
            edit.minHeight = (96 * density).toInt()
            val padVertical = (14 * density).toInt()
            edit.setPadding(edit.paddingLeft, padVertical, edit.paddingRight, padVertical)
        }
        // An empty preset leaves the field blank so that only inputHint shows.
        if (spec.preset.isNotEmpty()) edit.setText(spec.preset)
        val unit = root.findViewById<TextView>(R.id.tv_section_unit)
        unit.text = spec.unit ?: ""
        return SectionUi(root, chips, edit, unit).also {
            it.bindSuggestions(root.context, spec.suggestions)
        }
    }

    // ═══════════════════════════════════════════════════════════
    // 通用 Sheet：选项 + 自由输入（最多三槽）
    // ═══════════════════════════════════════════════════════════

    private fun showRichSheet(
        context: Context,
        iconRes: Int,
        title: String,
        subtitle: String,
        confirmLabel: String,
        sections: List<SectionSpec>,
        validate: (List<String>) -> String?,
        onConfirm: (List<String>) -> Unit,
    ) {
        // Shared sheet behind every entry point. sections must hold at most three specs, one per
        // fixed slot, because the slot list is indexed directly. Slots that are not used are
        // hidden.
        val dialog = BottomSheetDialog(context)
        val root = LayoutInflater.from(context).inflate(R.layout.sheet_rich_entry, null, false)

        // 标题区
        val header = root.findViewById<View>(R.id.sheet_header)
        header.findViewById<ImageView>(R.id.iv_sheet_header_icon).apply {
            setImageResource(iconRes)
            // Any earlier tint is cleared first, so only ic_tab_checkin gets the brand colour and
            // other icons keep their own colours.
            clearColorFilter()
            // 默认保留原 icon 色；ic_tab_checkin 着品牌色
            if (iconRes == R.drawable.ic_tab_checkin) {
                setColorFilter(context.getColor(R.color.brand_primary))
            }
        }
        header.findViewById<TextView>(R.id.tv_sheet_header_title).text = title
        header.findViewById<TextView>(R.id.tv_sheet_header_sub).text = subtitle

        // 输入槽：将 sections 渲染到 A/B/C 槽
        val sectionViews = sections.mapIndexed { idx, spec ->
            val target = listOf(
                root.findViewById<View>(R.id.section_a),
                root.findViewById<View>(R.id.section_b),
                root.findViewById<View>(R.id.section_c),
            )[idx]
            // Values come back in the same order as sections, which is why validate and onConfirm
            // read them by index.
            bindSection(target, spec, showPickHint = true)
        }
        // 隐藏未用到的 section
        listOf(R.id.section_a, R.id.section_b, R.id.section_c)
            .drop(sections.size)
            .forEach { root.findViewById<View>(it).visibility = View.GONE }

        // CTA：取消 + 主按钮
        root.findViewById<TextView>(R.id.btn_sheet_save).text = confirmLabel
        root.findViewById<View>(R.id.btn_sheet_dismiss).setOnClickListener { dialog.dismiss() }
        root.findViewById<View>(R.id.btn_sheet_save).setOnClickListener {
            // Texts are trimmed, so whitespace-only input counts as blank during validation and is
            // never saved with surrounding spaces.
            val values = sectionViews.map { it.edit.text?.toString()?.trim().orEmpty() }
            val err = validate(values)
            // A non-null message is shown as a toast, and the sheet stays open with all input
            // kept.
            if (err != null) {
                Toast.makeText(context, err, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The sheet is dismissed before onConfirm runs, so the callback's toast and onSaved
            // happen after it closes.
            dialog.dismiss()
            onConfirm(values)
        }

        // Content is set before show so the sheet opens with the filled layout.
        dialog.setContentView(root)
        dialog.show()
    }

    // ═══════════════════════════════════════════════════════════
    // 具体场景入口
    // ═══════════════════════════════════════════════════════════

    /** 营养·粮仓存货：食物名 / 克数 / 保质期天数 */
    fun showNutritionStock(
        context: Context,
        babyId: String,
        onSaved: () -> Unit = {},
    ) {
        // A blank babyId returns without showing any sheet. The slots are food name, grams and
        // shelf-life days, with grams prefilled to 1500 and days to 30.
        if (babyId.isBlank()) return
        val labelName = context.getString(R.string.trs_pr_field_stock_name)
        val labelGrams = context.getString(R.string.trs_pr_field_stock_grams)
        val labelDays = context.getString(R.string.trs_pr_field_stock_days)
        // Expiry is stored as an absolute time: now plus the days converted to milliseconds, so 30
        // days adds 2,592,000,000 ms. Each save gets a fresh random UUID.
        showRichSheet(
            context = context,
            iconRes = R.drawable.ic_tool_feed,
            title = context.getString(R.string.trs_pr_sheet_stock_title),
            subtitle = context.getString(R.string.trs_pr_sheet_stock_sub),
            confirmLabel = context.getString(R.string.trs_pr_cta_stock),
            sections = listOf(
                SectionSpec(labelName, labelName, suggestions = PrepFormSuggestions.stockNames),
                SectionSpec(labelGrams, "1500", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
                    preset = "1500", unit = "克", suggestions = PrepFormSuggestions.stockGrams),
                SectionSpec(labelDays, "30", InputType.TYPE_CLASS_NUMBER,
                    preset = "30", unit = "天", suggestions = PrepFormSuggestions.stockExpireDays),
            ),
            validate = { values ->
                when {
                    // Checks run in slot order and report only the first failure. Non-numeric text
                    // parses to null and falls back to 0, so "abc" and "0" for grams both fail the
                    // positive check. Days must parse as a whole number, so "7.5" fails as well.
                    values.getOrElse(0) { "" }.isBlank() -> context.getString(R.string.trs_pr_validate_required, labelName)
                    (values.getOrElse(1) { "" }.toFloatOrNull() ?: 0f) <= 0f -> context.getString(R.string.trs_pr_validate_positive, labelGrams)
                    (values.getOrElse(2) { "" }.toIntOrNull() ?: 0) <= 0 -> context.getString(R.string.trs_pr_validate_positive, labelDays)
                    else -> null
                }
            },
            onConfirm = { values ->
                val grams = values.getOrElse(1) { "1500" }.toFloatOrNull() ?: 1500f
                val days = values.getOrElse(2) { "30" }.toIntOrNull() ?: 30
                PetNutritionStore.saveStock(
                    NutritionStock(
                        id = UUID.randomUUID().toString(),
                        babyId = babyId,
                        name = values.getOrElse(0) { "" },
                        gramsLeft = grams,
                        expireAt = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days.toLong()),
                    ),
                )
                Toast.makeText(context, R.string.trs_pr_stock_added, Toast.LENGTH_SHORT).show()
                onSaved()
            },
        )
    }

    /** 就诊准备：事项标题 / 补充说明 */
    fun showClinicPrep(
        context: Context,
        babyId: String,
        onSaved: () -> Unit = {},
    ) {
        // A blank babyId shows nothing. Only the title is required; the multiline note may stay
        // empty.
        if (babyId.isBlank()) return
        val labelTitle = context.getString(R.string.trs_pr_field_prep_title)
        val labelNote = context.getString(R.string.trs_pr_field_prep_note)
        // The new item is filed under scene CLINIC with order equal to the current count of
        // CLINIC items for this pet. With three existing items it gets index 3 and sorts after
        // them.
        showRichSheet(
            context = context,
            iconRes = R.drawable.ic_tab_checkin,
            title = context.getString(R.string.trs_pr_sheet_prep_title),
            subtitle = context.getString(R.string.trs_pr_sheet_prep_sub),
            confirmLabel = context.getString(R.string.trs_pr_cta_prep),
            sections = listOf(
                SectionSpec(labelTitle, labelTitle, suggestions = PrepFormSuggestions.clinicPrepTitles),
                SectionSpec(
                    labelNote,
                    labelNote,
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                    multiline = true,
                    helperText = context.getString(R.string.trs_pr_section_note_hint),
                ),
            ),
            validate = { values ->
                if (values.getOrElse(0) { "" }.isBlank()) {
                    context.getString(R.string.trs_pr_validate_required, labelTitle)
                } else {
                    null
                }
            },
            onConfirm = { values ->
                val sort = PetLocalStore.getPrepItems(babyId, "CLINIC").size
                PetLocalStore.addPrepItem(
                    PetPrepItem(
                        id = UUID.randomUUID().toString(),
                        babyId = babyId,
                        scene = "CLINIC",
                        title = values.getOrElse(0) { "" },
                        note = values.getOrElse(1) { "" },
                        false,
                        order = sort,
                    ),
                )
                Toast.makeText(context, R.string.trs_pr_prep_added, Toast.LENGTH_SHORT).show()
                onSaved()
            },
        )
    }

    /** 就诊记录：医院 / 主诉 / 费用 */
    fun showMedicalVisit(
        context: Context,
        babyId: String,
        onSaved: () -> Unit = {},
    ) {
        // A blank babyId shows nothing.
        if (babyId.isBlank()) return
        val labelHospital = context.getString(R.string.trs_pr_field_hospital)
        val labelComplaint = context.getString(R.string.trs_pr_field_complaint)
        val labelCost = context.getString(R.string.trs_pr_field_cost)
        // Only the complaint is required, so hospital and cost may stay empty. Cost is parsed
        // leniently: blank or non-numeric text becomes 0, and "85.5" is stored as 85.5. visitTime
        // is the moment of saving, not a date the user picks.
        showRichSheet(
            context = context,
            iconRes = R.drawable.ic_tool_vaccine,
            title = context.getString(R.string.trs_pr_sheet_visit_title),
            subtitle = context.getString(R.string.trs_pr_sheet_visit_sub),
            confirmLabel = context.getString(R.string.trs_pr_cta_visit),
            sections = listOf(
                SectionSpec(labelHospital, labelHospital, suggestions = PrepFormSuggestions.hospitalNames),
                SectionSpec(labelComplaint, labelComplaint, suggestions = PrepFormSuggestions.complaints),
                SectionSpec(labelCost, "0", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
                    unit = "元", suggestions = PrepFormSuggestions.visitCosts),
            ),
            validate = { values ->
                if (values.getOrElse(1) { "" }.isBlank()) {
                    context.getString(R.string.trs_pr_validate_required, labelComplaint)
                } else {
                    null
                }
            },
            onConfirm = { values ->
                PetLocalStore.addCase(
                    PetMedicalCase(
                        id = UUID.randomUUID().toString(),
                        babyId = babyId,
                        visitTime = System.currentTimeMillis(),
                        hospitalName = values.getOrElse(0) { "" },
                        "",
                        complaint = values.getOrElse(1) { "" },
                        "",
                        "",
                        totalCost = values.getOrElse(2) { "" }.toFloatOrNull() ?: 0f,
                        0L,
                    ),
                )
                Toast.makeText(context, R.string.trs_pr_visit_saved, Toast.LENGTH_SHORT).show()
                onSaved()
            },
        )
    }
}
