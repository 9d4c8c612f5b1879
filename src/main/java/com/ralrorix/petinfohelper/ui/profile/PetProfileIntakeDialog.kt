/*
 * Asks for a new pet one question at a time: species, name, breed, gender and weight. Each
 * question shows its choices as tappable rows; a "custom" row opens the text field. Next checks the
 * current answer (a name is required, a chosen custom row needs text) and moves on; on the last
 * question it saves a PetProfile as the current pet, marks sync pending like the wizard does and
 * refreshes the visible pages. Later dismisses with a toast. showIfNeeded offers the dialog once,
 * and only while no profile exists; showAlways opens it on request.
 */
package com.ralrorix.petinfohelper.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.data.PetProfile
import com.ralrorix.petinfohelper.ui.widget.PetPageFragment
import com.ralrorix.petinfohelper.util.MMKVStore
import com.ralrorix.petinfohelper.util.PetProfileStore
import com.ralrorix.petinfohelper.util.PetSyncManager
import java.util.UUID

/** 首次建档：逐题问答式的宠物资料收集弹窗。 */
class PetProfileIntakeDialog : DialogFragment() {

    /**
     * One answer row. value is what is stored; a row with a hint is a custom row, which takes its
     * value from the text field and shows the hint there.
     */
    private data class Choice(val labelRes: Int, val value: String, val hintRes: Int = 0) {
        val custom: Boolean get() = hintRes != 0
    }

    private var step = 0
    /** Chosen row index per question; -1 means nothing chosen yet. */
    private val picked = IntArray(STEP_COUNT) { -1 }.also { it[0] = 0 }
    private val answers = arrayOfNulls<String>(STEP_COUNT)

    private lateinit var stepLabel: TextView
    private lateinit var qTitle: TextView
    private lateinit var qSub: TextView
    private lateinit var choicesHost: LinearLayout
    private lateinit var etCustom: EditText
    private lateinit var btnNext: TextView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_pet_intake, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        stepLabel = view.findViewById(R.id.tv_intake_step_label)
        qTitle = view.findViewById(R.id.tv_intake_q_title)
        qSub = view.findViewById(R.id.tv_intake_q_sub)
        choicesHost = view.findViewById(R.id.ll_intake_choices_stack)
        etCustom = view.findViewById(R.id.et_intake_custom)
        btnNext = view.findViewById(R.id.btn_intake_next)
        view.findViewById<View>(R.id.btn_intake_later).setOnClickListener {
            Toast.makeText(requireContext(), R.string.intake_later_toast, Toast.LENGTH_SHORT).show()
            dismiss()
        }
        btnNext.setOnClickListener { goNext() }
        renderStep()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun species(): String = answers[0] ?: "dog"

    /** Breed and weight rows depend on the species answered first. */
    private fun choicesFor(step: Int): List<Choice> = when (step) {
        0 -> listOf(
            Choice(R.string.wizard_species_dog, "dog"),
            Choice(R.string.wizard_species_cat, "cat"),
            Choice(R.string.wizard_species_other, "other"),
        )
        1 -> listOf(
            Choice(R.string.intake_name_kele, getString(R.string.intake_name_kele)),
            Choice(R.string.intake_name_mili, getString(R.string.intake_name_mili)),
            Choice(R.string.intake_name_tuan, getString(R.string.intake_name_tuan)),
            Choice(R.string.intake_opt_custom, "", R.string.intake_custom_name_hint),
        )
        2 -> when (species()) {
            "dog" -> listOf(
                R.string.intake_breed_dog_cn, R.string.intake_breed_dog_corgi,
                R.string.intake_breed_dog_golden, R.string.intake_breed_dog_poodle,
            )
            "cat" -> listOf(
                R.string.intake_breed_cat_cn, R.string.intake_breed_cat_brit,
                R.string.intake_breed_cat_orange, R.string.intake_breed_cat_ragdoll,
            )
            else -> listOf(R.string.intake_breed_ot_rabbit, R.string.intake_breed_ot_hamster, R.string.intake_breed_ot_bird)
        }.map { Choice(it, getString(it)) } + listOf(
            Choice(R.string.intake_opt_custom, "", R.string.intake_custom_breed_hint),
            Choice(R.string.intake_opt_breed_skip, ""),
        )
        3 -> listOf(
            Choice(R.string.intake_opt_gender_male, "1"),
            Choice(R.string.intake_opt_gender_female, "2"),
            Choice(R.string.intake_opt_gender_skip, "0"),
        )
        // Each range is stored as a weight inside it.
        else -> when (species()) {
            "dog" -> listOf(
                Choice(R.string.intake_w_dog_lt5, "3"), Choice(R.string.intake_w_dog_5_10, "7.5"),
                Choice(R.string.intake_w_dog_10_20, "15"), Choice(R.string.intake_w_dog_20p, "25"),
            )
            "cat" -> listOf(
                Choice(R.string.intake_w_cat_lt2, "1.5"), Choice(R.string.intake_w_cat_2_4, "3"),
                Choice(R.string.intake_w_cat_4_6, "5"), Choice(R.string.intake_w_cat_6p, "7"),
            )
            else -> listOf(
                Choice(R.string.intake_w_ot_lt05, "0.3"), Choice(R.string.intake_w_ot_05_2, "1.2"),
                Choice(R.string.intake_w_ot_2p, "3"),
            )
        } + listOf(
            Choice(R.string.intake_opt_weight_custom, "", R.string.intake_custom_weight_hint),
            Choice(R.string.intake_opt_unknown, "0"),
        )
    }

    private fun renderStep() {
        stepLabel.text = getString(R.string.intake_step_film, step + 1, STEP_COUNT)
        qTitle.setText(TITLES[step])
        qSub.setText(SUBS[step])
        btnNext.setText(if (step == STEP_COUNT - 1) R.string.intake_save else R.string.wizard_next)
        val choices = choicesFor(step)
        choicesHost.removeAllViews()
        choices.forEachIndexed { i, choice ->
            val selected = picked[step] == i
            val row = TextView(requireContext()).apply {
                setText(choice.labelRes)
                textSize = 15f
                setBackgroundResource(if (selected) R.drawable.bg_intake_choice_selected else R.drawable.bg_intake_choice)
                setTextColor(ContextCompat.getColor(context, if (selected) R.color.white else R.color.text_primary))
                val pad = (12 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, pad)
                setOnClickListener {
                    picked[step] = i
                    renderStep()
                }
            }
            choicesHost.addView(
                row,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { bottomMargin = (8 * resources.displayMetrics.density).toInt() },
            )
        }
        val chosen = choices.getOrNull(picked[step])
        etCustom.visibility = if (chosen?.custom == true) View.VISIBLE else View.GONE
        if (chosen?.custom == true) etCustom.setHint(chosen.hintRes)
    }

    private fun goNext() {
        val choice = choicesFor(step).getOrNull(picked[step])
        val value = if (choice?.custom == true) etCustom.text?.toString()?.trim().orEmpty() else choice?.value
        if (step == 1 && value.isNullOrEmpty()) {
            Toast.makeText(requireContext(), R.string.intake_name_required, Toast.LENGTH_SHORT).show()
            return
        }
        if (choice?.custom == true && (value.isNullOrEmpty() || (step == 4 && value.toFloatOrNull() == null))) {
            Toast.makeText(requireContext(), R.string.intake_custom_required, Toast.LENGTH_SHORT).show()
            return
        }
        answers[step] = value
        etCustom.setText("")
        if (step < STEP_COUNT - 1) {
            step++
            renderStep()
        } else {
            save()
        }
    }

    private fun save() {
        val profile = PetProfile(
            id = UUID.randomUUID().toString(),
            name = answers[1].orEmpty(),
            species = species(),
            breed = answers[2].orEmpty(),
            gender = answers[3]?.toIntOrNull() ?: 0,
            birthdayMs = 0L,
            weightKg = answers[4]?.toFloatOrNull() ?: 0f,
            heightCm = 0f,
            sterilized = false,
            personality = emptyList(),
            avatar = "",
            isDefault = true,
        )
        PetProfileStore.saveProfile(profile)
        PetProfileStore.setCurrent(profile.id)
        PetSyncManager.markDirty()
        Toast.makeText(requireContext(), R.string.intake_saved, Toast.LENGTH_SHORT).show()
        // Pages only reload on resume, which a dialog does not cause, so the visible ones are told.
        parentFragmentManager.fragments.filterIsInstance<PetPageFragment>().forEach { it.reloadAndRender() }
        parentFragmentManager.fragments.filterIsInstance<ProfileFragment>().forEach { it.refresh() }
        dismiss()
    }

    companion object {
        private const val TAG = "PetProfileIntakeDialog"
        private const val KEY_OFFERED = "pet_intake_offered"
        private const val STEP_COUNT = 5

        private val TITLES = intArrayOf(
            R.string.intake_q_species_title, R.string.intake_q_name_title, R.string.intake_q_breed_title,
            R.string.intake_q_gender_title, R.string.intake_q_weight_title,
        )
        private val SUBS = intArrayOf(
            R.string.intake_q_species_sub, R.string.intake_q_name_sub, R.string.intake_q_breed_sub,
            R.string.intake_q_gender_sub, R.string.intake_q_weight_sub,
        )

        /** 首次启动：尚无任何档案且从未弹出过时弹出一次。 */
        fun showIfNeeded(fm: FragmentManager) {
            if (PetProfileStore.profiles.isNotEmpty()) return
            if (MMKVStore.getBoolean(KEY_OFFERED, false)) return
            if (fm.isStateSaved || fm.findFragmentByTag(TAG) != null) return
            MMKVStore.putBoolean(KEY_OFFERED, true)
            PetProfileIntakeDialog().show(fm, TAG)
        }

        fun showAlways(fm: FragmentManager) {
            if (fm.findFragmentByTag(TAG) != null) return
            PetProfileIntakeDialog().show(fm, TAG)
        }
    }
}
