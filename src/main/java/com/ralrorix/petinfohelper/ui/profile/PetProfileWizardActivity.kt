/*
 * Runs a four-page form that creates or edits one pet profile, inside a single activity that shows
 * one of four step layouts at a time while the form values sit in plain fields. onCreate binds the
 * views. When the id extra is present, it fills the fields and views from PetProfileStore before
 * the first renderStep. goNext reads and checks the text inputs of the current page before moving
 * on, and on the last page save builds a PetProfile, passes it to PetProfileStore and
 * PetSyncManager, and finishes. Avatar, breed, birthday, gender and sterilized are written
 * straight into the fields by their own pickers, so they do not depend on which page is showing.
 */
package com.ralrorix.petinfohelper.ui.profile

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.data.BreedRepository
import com.ralrorix.petinfohelper.data.PetProfile
import com.ralrorix.petinfohelper.ui.widget.PetTagFlowView
import com.ralrorix.petinfohelper.util.PetProfileStore
import com.ralrorix.petinfohelper.util.PetSyncManager
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * 宠物资料 4 步引导向导
 */
class PetProfileWizardActivity : AppCompatActivity() {

    companion object {
        /**
         * Must equal the sizes of TITLES and SUBTITLES and the number of step layouts, because
         * renderStep indexes those arrays with step, which runs from 0 to TOTAL_STEPS - 1.
         */
        private const val TOTAL_STEPS = 4

        /**
         * Matched in onActivityResult to recognise the result of the image picker.
         */
        private const val REQUEST_AVATAR = 1001

        /**
         * Read in onCreate. Its presence turns on edit mode, and save then keeps this id instead
         * of making a new one.
         */
        const val EXTRA_PROFILE_ID = "extra_profile_id"

        /**
         * Labels offered in tagFlow. save stores tagFlow.selectedTags(), chosen from these labels.
         */
        private val PERSONALITY_TAGS = listOf("亲人", "活泼", "安静", "怕生", "贪吃", "爱玩球")

        /**
         * Indexed by step, so entry 0 titles page 1 and entry 3 titles page 4; SUBTITLES follows
         * the same order.
         */
        private val TITLES = intArrayOf(
            R.string.wizard_title_1,
            R.string.wizard_title_2,
            R.string.wizard_title_3,
            R.string.wizard_title_4
        )
        private val SUBTITLES = intArrayOf(
            R.string.wizard_subtitle_1,
            R.string.wizard_subtitle_2,
            R.string.wizard_subtitle_3,
            R.string.wizard_subtitle_4
        )

        /**
         * Starts without the id extra, so save gives the profile a random UUID and marks it as
         * default.
         */
        fun startNew(context: Context) {
            context.startActivity(Intent(context, PetProfileWizardActivity::class.java))
        }

        /**
         * The id should exist in PetProfileStore.profiles. If it does not, loadForEdit returns
         * early and the form opens with defaults, but save still stores under this id.
         */
        fun startEdit(context: Context, profileId: String) {
            context.startActivity(
                Intent(context, PetProfileWizardActivity::class.java)
                    .putExtra(EXTRA_PROFILE_ID, profileId)
            )
        }
    }

    /**
     * Zero-based page index, shown to the user as step + 1.
     */
    private var step = 0
    /**
     * Null while creating; otherwise it is the id of the profile being edited.
     */
    private var editingId: String? = null

    // 表单
    private var avatar = ""
    private var name = ""
    private var species = "dog"
    private var breed = ""
    /**
     * 0 is unknown, 1 is male and 2 is female, following the label mapping in toggleGender and
     * loadForEdit.
     */
    private var gender = 0
    /**
     * Local midnight of the chosen day in epoch milliseconds. 0 means unset, and loadForEdit only
     * displays positive values.
     */
    private var birthdayMs = 0L
    /**
     * Stays 0f when the field is empty or does not parse; heightCm follows the same rule.
     */
    private var weightKg = 0f
    private var heightCm = 0f
    private var sterilized = false
    /**
     * Filled only by loadForEdit to preselect tags. save reads the selection from tagFlow, not
     * from this list.
     */
    private var personality = mutableListOf<String>()

    // views
    private lateinit var stepIndicator: TextView
    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var step1: View
    private lateinit var step2: View
    private lateinit var step3: View
    private lateinit var step4: View
    private lateinit var etName: EditText
    private lateinit var etWeight: EditText
    private lateinit var etHeight: EditText
    private lateinit var etBirthday: EditText
    private lateinit var tvBreed: TextView
    private lateinit var tvGender: TextView
    private lateinit var tvSterilized: TextView
    private lateinit var breedPanel: View
    private lateinit var tagFlow: PetTagFlowView

    private val breedRepository = BreedRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pet_profile_wizard)

        stepIndicator = findViewById(R.id.tv_step_indicator)
        titleView = findViewById(R.id.tv_wizard_title)
        subtitleView = findViewById(R.id.tv_wizard_subtitle)
        step1 = findViewById(R.id.ll_step_1)
        step2 = findViewById(R.id.ll_step_2)
        step3 = findViewById(R.id.ll_step_3)
        step4 = findViewById(R.id.ll_step_4)
        etName = findViewById(R.id.et_wizard_name)
        etWeight = findViewById(R.id.et_wizard_weight)
        etHeight = findViewById(R.id.et_wizard_height)
        etBirthday = findViewById(R.id.et_wizard_birthday)
        tvBreed = findViewById(R.id.tv_wizard_breed)
        tvGender = findViewById(R.id.tv_wizard_gender)
        tvSterilized = findViewById(R.id.tv_wizard_sterilized)
        breedPanel = findViewById(R.id.ll_breed_panel)
        tagFlow = findViewById(R.id.tag_personality)

        findViewById<View>(R.id.btn_wizard_back).setOnClickListener { goBack() }
        findViewById<View>(R.id.btn_wizard_next).setOnClickListener { goNext() }
        findViewById<View>(R.id.btn_wizard_avatar).setOnClickListener { pickAvatar() }
        findViewById<View>(R.id.btn_wizard_breed).setOnClickListener { chooseBreed() }
        findViewById<View>(R.id.btn_wizard_gender).setOnClickListener { toggleGender() }
        findViewById<View>(R.id.btn_wizard_sterilized).setOnClickListener { toggleSterilized() }
        findViewById<View>(R.id.btn_wizard_birthday_pick).setOnClickListener { pickBirthday() }

        findViewById<View>(R.id.btn_wizard_species_cat).setOnClickListener {
            species = "cat"
            updateSpeciesUI()
        }
        findViewById<View>(R.id.btn_wizard_species_dog).setOnClickListener {
            species = "dog"
            updateSpeciesUI()
        }
        findViewById<View>(R.id.btn_wizard_species_other).setOnClickListener {
            species = "other"
            updateSpeciesUI()
        }

        // setTags runs before loadForEdit, which calls setSelected on the same view.
        tagFlow.setTags(PERSONALITY_TAGS)
        editingId = intent.getStringExtra(EXTRA_PROFILE_ID)
        editingId?.let { loadForEdit(it) }
        // Runs after loadForEdit so the highlighted species matches a loaded profile; renderStep
        // then opens page 1.
        updateSpeciesUI()
        renderStep()
    }

    /**
     * System back steps back one page, like the on-screen back button, and only leaves the
     * activity from page 1.
     */
    override fun onBackPressed() {
        if (step > 0) {
            step--
            renderStep()
        } else {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    /**
     * Exactly one page is visible at a time. For example, step 3 shows the fourth layout,
     * indicator values 4 and 4, and the save label on the next button.
     */
    private fun renderStep() {
        step1.isVisible = step == 0
        step2.isVisible = step == 1
        step3.isVisible = step == 2
        step4.isVisible = step == 3

        stepIndicator.text = getString(R.string.wizard_step_indicator, step + 1, TOTAL_STEPS)
        titleView.text = getString(TITLES[step])
        subtitleView.text = getString(SUBTITLES[step])

        findViewById<TextView>(R.id.btn_wizard_next).text = getString(
            if (step == TOTAL_STEPS - 1) R.string.wizard_save else R.string.wizard_next
        )
    }

    /**
     * Only pages 0 and 2 read text inputs. A name of "  " trims to empty, sets the field error and
     * returns without advancing. A weight of "abc" becomes 0f without blocking.
     */
    private fun goNext() {
        when (step) {
            0 -> {
                name = etName.text?.toString()?.trim().orEmpty()
                if (name.isEmpty()) {
                    etName.error = getString(R.string.wizard_name_required)
                    return
                }
            }
            2 -> {
                weightKg = etWeight.text?.toString()?.trim()?.toFloatOrNull() ?: 0f
                heightCm = etHeight.text?.toString()?.trim()?.toFloatOrNull() ?: 0f
            }
        }
        // On the last page this saves instead of incrementing, so step never goes past TOTAL_STEPS
        // - 1.
        if (step < TOTAL_STEPS - 1) {
            step++
            renderStep()
        } else {
            save()
        }
    }

    private fun goBack() {
        if (step > 0) {
            step--
            renderStep()
        } else {
            finish()
        }
    }

    /**
     * Colours only the chosen species button with the brand colour. It is called after every
     * species tap and once from onCreate.
     */
    private fun updateSpeciesUI() {
        val catBtn = findViewById<TextView>(R.id.btn_wizard_species_cat)
        val dogBtn = findViewById<TextView>(R.id.btn_wizard_species_dog)
        val otherBtn = findViewById<TextView>(R.id.btn_wizard_species_other)
        val primary = ContextCompat.getColor(this, R.color.brand_primary)
        val secondary = ContextCompat.getColor(this, R.color.text_secondary)
        catBtn.setTextColor(if (species == "cat") primary else secondary)
        dogBtn.setTextColor(if (species == "dog") primary else secondary)
        otherBtn.setTextColor(if (species == "other") primary else secondary)
    }

    /**
     * Cycles 0 to 1 to 2 and back to 0; any other loaded value restarts at 0.
     */
    private fun toggleGender() {
        gender = when (gender) {
            0 -> 1
            1 -> 2
            else -> 0
        }
        tvGender.text = when (gender) {
            1 -> getString(R.string.wizard_gender_male)
            2 -> getString(R.string.wizard_gender_female)
            else -> getString(R.string.wizard_gender_unknown)
        }
    }

    private fun toggleSterilized() {
        sterilized = !sterilized
        tvSterilized.text = getString(
            if (sterilized) R.string.wizard_sterilized_yes else R.string.wizard_sterilized_no
        )
    }

    /**
     * The chosen image comes back through onActivityResult under REQUEST_AVATAR.
     */
    private fun pickAvatar() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        @Suppress("DEPRECATION")
        startActivityForResult(intent, REQUEST_AVATAR)
    }

    /**
     * The dialog opens on today's date.
     */
    private fun pickBirthday() {
        val cal = Calendar.getInstance()
        DatePickerDialog(
            this,
            { _, y, m, d ->
                val c = Calendar.getInstance()
                // Calendar months are zero-based, so picking 5 March gives m = 2, which is
                // displayed as 3. Zeroing the time and milliseconds makes the same day always give
                // the same birthdayMs.
                c.set(y, m, d, 0, 0, 0)
                c.set(Calendar.MILLISECOND, 0)
                birthdayMs = c.timeInMillis
                etBirthday.setText(getString(R.string.wizard_birthday_format, y, m + 1, d))
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    /**
     * The panel reopens on every tap, but the adapter and the list load are set up only on the
     * first tap, while rv.adapter is still null. The callback stores the breed name, shows it and
     * hides the panel.
     */
    private fun chooseBreed() {
        breedPanel.isVisible = true
        val rv = findViewById<RecyclerView>(R.id.rv_breed_list)
        rv.isVisible = true
        if (rv.adapter == null) {
            val adapter = BreedPickAdapter { circle ->
                breed = circle.name
                tvBreed.text = breed
                breedPanel.isVisible = false
            }
            rv.layoutManager = LinearLayoutManager(this)
            rv.adapter = adapter
            // The load runs in lifecycleScope, so it is tied to the activity's lifecycle. An empty
            // list shows a toast while the panel stays open.
            lifecycleScope.launch {
                val list = breedRepository.allCircles()
                adapter.submit(list)
                if (list.isEmpty()) {
                    Toast.makeText(
                        this@PetProfileWizardActivity,
                        R.string.wizard_breed_empty,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    private fun loadForEdit(id: String) {
        // An unknown id returns here and leaves every default in place.
        val profile = PetProfileStore.profiles.find { it.id == id } ?: return
        avatar = profile.avatar
        name = profile.name
        species = profile.species
        breed = profile.breed
        gender = profile.gender
        birthdayMs = profile.birthdayMs
        weightKg = profile.weightKg
        heightCm = profile.heightCm
        sterilized = profile.sterilized
        personality = profile.personality.toMutableList()

        etName.setText(profile.name)
        // Zero shows as an empty field rather than "0.0", and goNext parses an empty field back to
        // 0f.
        etWeight.setText(if (profile.weightKg > 0f) profile.weightKg.toString() else "")
        etHeight.setText(if (profile.heightCm > 0f) profile.heightCm.toString() else "")
        tvBreed.text = profile.breed.ifBlank { getString(R.string.wizard_breed_unset) }
        tvGender.text = when (profile.gender) {
            1 -> getString(R.string.wizard_gender_male)
            2 -> getString(R.string.wizard_gender_female)
            else -> getString(R.string.wizard_gender_unknown)
        }
        tvSterilized.text = getString(
            if (profile.sterilized) R.string.wizard_sterilized_yes else R.string.wizard_sterilized_no
        )
        if (profile.birthdayMs > 0) {
            val c = Calendar.getInstance()
            c.timeInMillis = profile.birthdayMs
            etBirthday.setText(
                getString(
                    R.string.wizard_birthday_format,
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.DAY_OF_MONTH)
                )
            )
        }
        // Preselects the stored tags so that saving without changes keeps them.
        tagFlow.setSelected(personality.toSet())
    }

    private fun save() {
        // An edit keeps its id; a new profile gets a random UUID.
        val id = editingId ?: UUID.randomUUID().toString()
        // A new profile is always marked default. An edited one is marked default only if it is
        // PetProfileStore's current profile.
        val profile = PetProfile(
            id = id,
            name = name.ifBlank { getString(R.string.wizard_default_name) },
            species = species,
            breed = breed,
            gender = gender,
            birthdayMs = birthdayMs,
            weightKg = weightKg,
            heightCm = heightCm,
            sterilized = sterilized,
            personality = tagFlow.selectedTags(),
            avatar = avatar,
            isDefault = editingId == null || PetProfileStore.getCurrentProfile()?.id == id
        )
        // The profile is stored before PetSyncManager is marked dirty, and RESULT_OK then tells
        // any caller that waits for a result that the save happened.
        PetProfileStore.saveProfile(profile)
        PetSyncManager.markDirty()
        Toast.makeText(this, R.string.wizard_saved, Toast.LENGTH_SHORT).show()
        setResult(RESULT_OK)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes are ignored, and missing data returns early. The
        // URI string goes into avatar for save, and the image is shown at once.
        if (requestCode == REQUEST_AVATAR && resultCode == RESULT_OK) {
            val uri = data?.data ?: return
            avatar = uri.toString()
            findViewById<ImageView>(R.id.iv_wizard_avatar).setImageURI(uri)
        }
    }
}
