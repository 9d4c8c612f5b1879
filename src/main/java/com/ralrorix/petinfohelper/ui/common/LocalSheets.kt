/*
 * Builds bottom-sheet input forms at runtime and turns what the user confirms into records in
 * PetLocalStore and PetProfileStore. Each public show method first returns if babyId is blank,
 * then describes its inputs as Field values and passes them to formSheet. formSheet adds one
 * outlined text box per field and, on confirm, hands back the trimmed texts in field order. The
 * callback parses them by position with fallbacks, stores a new record with a random UUID and the
 * current time, then calls onSaved. Medical visits, nutrition stock and clinic prep are handed to
 * PrepFormSheets instead.
 */
package com.ralrorix.petinfohelper.ui.common

import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.data.CareSchedule
import com.ralrorix.petinfohelper.data.PetGrowthTarget
import com.ralrorix.petinfohelper.data.PetMedCourse
import com.ralrorix.petinfohelper.data.PetMilestone
import com.ralrorix.petinfohelper.data.PetPrepItem
import com.ralrorix.petinfohelper.util.PetLocalStore
import com.ralrorix.petinfohelper.util.PetProfileStore
import java.util.UUID

/** Input sheets writing to the local stores. One BottomSheetDialog, generated fields. */
object LocalSheets {

    /**
     * Describes one input box: hint text, Android InputType flags, optional starting text and
     * quick-pick labels. formSheet reads only hint, inputType and preset, and neither sheet
     * builder reads required.
     */
    private data class Field(
        val hint: String,
        val inputType: Int = InputType.TYPE_CLASS_TEXT,
        val preset: String = "",
        val suggestions: List<String> = emptyList(),
        val required: Boolean = true
    )

    /**
     * Sheet with no validation: Confirm always closes it and passes one string per field, so
     * callbacks must handle empty strings themselves.
     */
    private fun formSheet(
        context: Context,
        title: String,
        confirmLabel: String,
        fields: List<Field>,
        onConfirm: (List<String>) -> Unit
    ) {
        val sheet = BottomSheetDialog(context)
        /**
         * Inflated with a null parent because the view is attached later through setContentView,
         * not to a container here.
         */
        val root = LayoutInflater.from(context).inflate(R.layout.sheet_local_form, null, false)
        root.findViewById<TextView>(R.id.tv_sheet_title).text = title
        val wrap = root.findViewById<LinearLayout>(R.id.ll_sheet_fields)
        /**
         * Clears whatever the layout file placed in the container, so only the generated boxes
         * appear, in the order of fields.
         */
        wrap.removeAllViews()
        val inputs = fields.map { f ->
            val til = TextInputLayout(
                context,
                null,
                com.google.android.material.R.attr.textInputOutlinedStyle
            ).apply {
                // Sizes are converted from dp to pixels and truncated, e.g. 12dp at density 2.75
                // gives 33px.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = (12 * context.resources.displayMetrics.density).toInt() }
                boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
                hint = f.hint
            }
            // Created with the TextInputLayout's themed context so the box takes the outlined
            // style.
            val edit = EditText(til.context).apply {
                inputType = f.inputType
                // Keeps each box at least 48dp tall, e.g. 132px at density 2.75.
                minHeight = (48 * context.resources.displayMetrics.density).toInt()
                if (f.preset.isNotEmpty()) setText(f.preset)
            }
            til.addView(edit)
            wrap.addView(til)
            // map keeps field order, so index i in the confirmed list always belongs to fields[i].
            edit
        }
        /**
         * Cancel only dismisses, so onConfirm is never called and nothing is stored.
         */
        root.findViewById<View>(R.id.btn_sheet_cancel).setOnClickListener { sheet.dismiss() }
        root.findViewById<View>(R.id.btn_sheet_confirm).let { btn ->
            (btn as? TextView)?.text = confirmLabel
            btn.setOnClickListener {
                // Null text becomes an empty string and surrounding spaces are trimmed, e.g. "  5
                // " becomes "5".
                val values = inputs.map { it.text?.toString()?.trim().orEmpty() }
                // The sheet closes before the store write, so the form is gone even if onConfirm
                // later drops the input.
                sheet.dismiss()
                onConfirm(values)
            }
        }
        sheet.setContentView(root)
        sheet.show()
    }

    /**
     * Adds a caption and a horizontally scrolling row of chips to host, one chip per label;
     * tapping a chip passes its label to onPick.
     */
    private fun appendSuggestionChips(
        context: Context,
        host: LinearLayout,
        labels: List<String>,
        onPick: (String) -> Unit
    ) {
        // With no labels nothing is added, not even the caption.
        if (labels.isEmpty()) return
        val dp = context.resources.displayMetrics.density
        val hint = TextView(context).apply {
            text = context.getString(R.string.trs_pr_sheet_quick_pick)
            setTextColor(context.getColor(R.color.text_secondary))
            textSize = 12f
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (6 * dp).toInt() }
        }
        host.addView(hint)
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        val inflater = LayoutInflater.from(context)
        labels.forEach { label ->
            val chip = inflater.inflate(R.layout.item_filter_chip, row, false) as TextView
            chip.text = label
            chip.setOnClickListener { onPick(label) }
            row.addView(chip)
        }
        val scroll = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (8 * dp).toInt() }
            addView(row)
        }
        host.addView(scroll)
    }

    /** Form sheet with an optional suggestion chip row *above* the field (tap fills [EditText]). */
    private fun formSheetWithSuggestions(
        context: Context,
        title: String,
        confirmLabel: String,
        fields: List<Field>,
        validate: (List<String>) -> String?,
        onConfirm: (List<String>) -> Unit
    ) {
        val sheet = BottomSheetDialog(context)
        val root = LayoutInflater.from(context).inflate(R.layout.sheet_local_form, null, false)
        root.findViewById<TextView>(R.id.tv_sheet_title).text = title
        val wrap = root.findViewById<LinearLayout>(R.id.ll_sheet_fields)
        wrap.removeAllViews()
        // Each field gets a vertical block holding its chip row first and its text box second, so
        // chips appear above the box.
        val inputs = fields.map { f ->
            val block = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = (12 * context.resources.displayMetrics.density).toInt() }
            }
            val til = TextInputLayout(
                context,
                null,
                com.google.android.material.R.attr.textInputOutlinedStyle
            ).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
                hint = f.hint
            }
            val edit = EditText(til.context).apply {
                inputType = f.inputType
                minHeight = (48 * context.resources.displayMetrics.density).toInt()
                if (f.preset.isNotEmpty()) setText(f.preset)
            }
            til.addView(edit)
            if (f.suggestions.isNotEmpty()) {
                appendSuggestionChips(context, block, f.suggestions) {
                    // Tapping a chip replaces the box's text with the chip label instead of
                    // appending to it.
                    edit.setText(it)
                }
            }
            block.addView(til)
            wrap.addView(block)
            edit
        }
        root.findViewById<View>(R.id.btn_sheet_cancel).setOnClickListener { sheet.dismiss() }
        root.findViewById<View>(R.id.btn_sheet_confirm).let { btn ->
            (btn as? TextView)?.text = confirmLabel
            btn.setOnClickListener {
                val values = inputs.map { it.text?.toString()?.trim().orEmpty() }
                // A non-null message from validate is shown as a toast and the sheet stays open
                // with the input kept; only a null result lets the save go ahead.
                val err = validate(values)
                if (err != null) {
                    Toast.makeText(context, err, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                sheet.dismiss()
                onConfirm(values)
            }
        }
        sheet.setContentView(root)
        sheet.show()
    }

    fun showNutritionStock(context: Context, babyId: String, onSaved: () -> Unit = {}) {
        PrepFormSheets.showNutritionStock(context, babyId, onSaved)
    }

    fun showMedicalCase(
        context: Context,
        babyId: String,
        dialogTitle: String,
        confirmLabel: String,
        onSaved: () -> Unit = {}
    ) {
        // A blank id returns before any sheet opens, so nothing is shown and onSaved is not
        // called; the other show methods do the same.
        if (babyId.isBlank()) return
        PrepFormSheets.showMedicalVisit(context, babyId, onSaved)
    }

    fun showMedCourse(
        context: Context,
        babyId: String,
        dialogTitle: String,
        confirmLabel: String,
        onSaved: () -> Unit = {}
    ) {
        if (babyId.isBlank()) return
        // Fields map by index to drug name, dose, times per day and days. The getOrElse defaults
        // apply only to a short list, which formSheet never returns.
        formSheet(
            context, dialogTitle, confirmLabel,
            listOf(
                Field("药名"), Field("剂量"),
                Field("每日次数", InputType.TYPE_CLASS_NUMBER),
                Field("天数", InputType.TYPE_CLASS_NUMBER)
            )
        ) { v ->
            PetLocalStore.addCourse(
                PetMedCourse(
                    id = UUID.randomUUID().toString(),
                    babyId = babyId,
                    drug = v.getOrElse(0) { "" },
                    dosage = v.getOrElse(1) { "" },
                    perDay = v.getOrElse(2) { "1" }.toIntOrNull()?.coerceAtLeast(1) ?: 1,
                    days = v.getOrElse(3) { "1" }.toIntOrNull()?.coerceAtLeast(1) ?: 1,
                    startAt = System.currentTimeMillis(),
                    0,
                    false
                )
            )
            onSaved()
        }
    }

    /** Takes one dose of a course; a finished course is stored again marked as archived. */
    fun takeMedCourseDose(context: Context, courseId: String, toastOk: String) {
        // If the store returns null, the method stops here and no toast is shown.
        val course = PetLocalStore.takeCourseDose(courseId) ?: return
        Toast.makeText(context, toastOk, Toast.LENGTH_SHORT).show()
        // Only a course the store already reports as finished is written back through addCourse.
        if (course.finished) PetLocalStore.addCourse(course.copy(archived = true))
    }

    fun showCareSchedule(
        context: Context,
        babyId: String,
        dialogTitle: String,
        confirmLabel: String,
        onSaved: () -> Unit = {}
    ) {
        if (babyId.isBlank()) return
        // Both fields may be left empty; an empty name falls back to a default title, so a
        // schedule is always saved.
        formSheet(
            context, dialogTitle, confirmLabel,
            listOf(Field("计划名称"), Field("周期(天)", InputType.TYPE_CLASS_NUMBER))
        ) { v ->
            PetProfileStore.addSchedule(
                CareSchedule(
                    id = UUID.randomUUID().toString(),
                    babyId = babyId,
                    type = "VACCINE",
                    title = v.getOrNull(0)?.takeIf { it.isNotBlank() } ?: "护理计划",
                    nextAt = System.currentTimeMillis(),
                    intervalDays = v.getOrElse(1) { "30" }.toIntOrNull()?.coerceAtLeast(1) ?: 30,
                    false
                )
            )
            onSaved()
        }
    }

    /** Mark a care schedule done "now" (updates nextAt and sets the done flag). */
    fun markScheduleDone(schedule: CareSchedule) {
        PetProfileStore.updateSchedule(schedule.copy(nextAt = System.currentTimeMillis(), done = true))
    }

    fun showPrepItem(
        context: Context,
        babyId: String,
        scene: String,
        dialogTitle: String,
        confirmLabel: String,
        onSaved: () -> Unit = {}
    ) {
        if (babyId.isBlank()) return
        // The "CLINIC" scene opens the dedicated clinic form from PrepFormSheets instead; all
        // other scenes use the single-title form below.
        if (scene == "CLINIC") {
            PrepFormSheets.showClinicPrep(context, babyId, onSaved)
            return
        }
        formSheet(
            context, dialogTitle, confirmLabel,
            listOf(Field(context.getString(R.string.trs_pr_field_prep_title)))
        ) { v ->
            val title = v.getOrElse(0) { "" }
            // An empty title is dropped after the sheet has closed, with no message and no onSaved
            // call.
            if (title.isEmpty()) return@formSheet
            // The new item's order is the current item count for this baby and scene, so with 3
            // items it gets 3 and sorts last.
            val sortOrder = PetLocalStore.getPrepItems(babyId, scene).size
            PetLocalStore.addPrepItem(
                PetPrepItem(
                    id = UUID.randomUUID().toString(),
                    babyId = babyId,
                    scene = scene,
                    title = title,
                    "",
                    false,
                    sortOrder
                )
            )
            onSaved()
        }
    }

    fun showGrowthTarget(
        context: Context,
        babyId: String,
        dialogTitle: String,
        confirmLabel: String,
        onSaved: () -> Unit = {}
    ) {
        if (babyId.isBlank()) return
        formSheet(
            context, dialogTitle, confirmLabel,
            listOf(Field("目标体重(kg)", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL))
        ) { v ->
            PetLocalStore.addTarget(
                PetGrowthTarget(
                    id = UUID.randomUUID().toString(),
                    babyId = babyId,
                    metric = "weight",
                    value = v.getOrElse(0) { "0" }.toFloatOrNull() ?: 0f,
                    createdAt = System.currentTimeMillis(),
                    false
                )
            )
            onSaved()
        }
    }

    fun showMilestone(
        context: Context,
        babyId: String,
        dialogTitle: String,
        confirmLabel: String,
        onSaved: () -> Unit = {}
    ) {
        if (babyId.isBlank()) return
        formSheet(context, dialogTitle, confirmLabel, listOf(Field("里程碑"))) { v ->
            val title = v.getOrElse(0) { "" }
            // Like prep items, an empty milestone name is dropped without a message or onSaved
            // call.
            if (title.isEmpty()) return@formSheet
            PetProfileStore.addMilestone(
                PetMilestone(
                    id = UUID.randomUUID().toString(),
                    babyId = babyId,
                    title = title,
                    date = System.currentTimeMillis(),
                    "",
                    0,
                    false,
                    ""
                )
            )
            onSaved()
        }
    }

    fun showHabitName(
        context: Context,
        babyId: String,
        day: String,
        dialogTitle: String,
        confirmLabel: String,
        onSaved: () -> Unit = {}
    ) {
        if (babyId.isBlank()) return
        // The single name field is passed to toggleHabit together with day and babyId instead of
        // building a record here.
        formSheet(context, dialogTitle, confirmLabel, listOf(Field("习惯名"))) { v ->
            val name = v.getOrElse(0) { "" }
            // An empty name returns before toggleHabit, so the store is not changed and onSaved is
            // not called.
            if (name.isEmpty()) return@formSheet
            PetProfileStore.toggleHabit(babyId, name, day)
            onSaved()
        }
    }
}
