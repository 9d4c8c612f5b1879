/*
 * Robolectric tests for the pet picker and the breed picker opened from the toolbox tab of
 * MainActivity. The pet tests save profiles, then tap the pet bar or the command bar and check the
 * picker rows, the switch of current pet, the command hint and the launch of
 * PetProfileWizardActivity. The breed tests compare the dialog's group tabs and grid with lists
 * loaded from a separate BreedRepository, wait with idleUntil for the asynchronous loads, and
 * cover search, recent breeds and "unknown". The last test makes the catalogue load fail by
 * starting MMKVStore with a context whose assets throw, then checks the retry.
 */
package com.ralrorix.petinfohelper.profile

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.data.BreedRepository
import com.ralrorix.petinfohelper.data.PetProfile
import com.ralrorix.petinfohelper.idleUntil
import com.ralrorix.petinfohelper.ui.main.MainActivity
import com.ralrorix.petinfohelper.ui.profile.PetProfileWizardActivity
import com.ralrorix.petinfohelper.util.MMKVStore
import com.ralrorix.petinfohelper.util.PetProfileStore
import com.ralrorix.petinfohelper.util.PetRecentBreeds
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PetPickerTest {
    /**
     * Runs the main looper so that posted UI work finishes before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Saves a dog profile straight away; def is the last argument, and the tests pass true for the
     * pet that should start out current.
     */
    private fun pet(id: String, name: String, def: Boolean) =
        PetProfile(id, name, "dog", "柯基", 1, 0L, 9f, 0f, false, emptyList(), "", def).also { PetProfileStore.saveProfile(it) }

    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * Views are looked up inside the toolbox fragment's view, and the looper is idled after the
     * click so any dialog or activity start has happened.
     */
    private fun MainActivity.tap(id: Int) {
        supportFragmentManager.findFragmentByTag("tag_toolbox")!!.requireView().findViewById<View>(id).performClick()
        idle()
    }

    /**
     * With id 0 each child is itself the TextView; otherwise the TextView is found inside the
     * child by id.
     */
    private fun names(v: ViewGroup, id: Int) = (0 until v.childCount).map {
        val c = v.getChildAt(it)
        (if (id == 0) c else c.findViewById<View>(id)).let { t -> (t as TextView).text.toString() }
    }

    @Test
    fun pickerSwitchesTheCurrentPetAndOffersCreate() {
        pet("a", "Ace", true); pet("b", "Bella", false)
        val a = launch()
        a.tap(R.id.btn_pet_bar_switch)
        val sheet = ShadowDialog.getLatestDialog()
        val list = sheet.findViewById<LinearLayout>(R.id.ll_pet_picker_list)
        assertEquals(listOf("Ace", "Bella"), names(list, R.id.tv_picker_name))
        // Tapping the second row makes Bella current and closes the sheet.
        list.getChildAt(1).performClick(); idle()
        assertFalse(sheet.isShowing)
        assertEquals("b", PetProfileStore.getCurrentProfile()!!.id)
        // The command hint changes to the new pet's name.
        assertEquals(a.getString(R.string.trs_cmd_pet_fmt, "Bella"), a.findViewById<TextView>(R.id.tv_command_hint).text.toString())

        // The command bar opens the same picker, which has a create button.
        a.tap(R.id.ll_command_bar)
        val again = ShadowDialog.getLatestDialog()
        again.findViewById<View>(R.id.btn_pet_picker_create).performClick(); idle()
        assertFalse(again.isShowing)
        assertEquals(PetProfileWizardActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun pickerWithoutPetsOpensTheWizardDirectly() {
        val a = launch()
        // With no pets the activity may show an intake dialog first; if there is one, "later"
        // closes it.
        ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btn_intake_later)?.performClick(); idle()
        // The dialog count is recorded so the test can show that the avatar tap opens no new
        // dialog.
        val before = ShadowDialog.getShownDialogs().size
        a.tap(R.id.iv_pet_bar_avatar)
        assertEquals(before, ShadowDialog.getShownDialogs().size)
        assertEquals(PetProfileWizardActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun breedPickerGroupsGridSearchRecentAndUnknown() {
        pet("a", "Ace", true)
        val a = launch()
        // A separate repository gives the expected groups and breeds; runBlocking is used because
        // its calls suspend.
        val repo = BreedRepository()
        val groupsWanted = runBlocking { repo.groups() }
        a.tap(R.id.btn_trs_tb_breed)
        var d = ShadowDialog.getLatestDialog()
        val groups = d.findViewById<LinearLayout>(R.id.ll_breed_groups)
        val grid = d.findViewById<RecyclerView>(R.id.rv_breed_grid)
        fun firstTile() = grid.getChildAt(0)?.findViewById<TextView>(R.id.tv_breed_name)?.text?.toString()
        val first = runBlocking { repo.circles(groupsWanted[0].id) }
        // The groups and the first group's breeds load asynchronously, so the test waits until
        // both show.
        idleUntil { groups.childCount > 0 && firstTile() == first[0].name }
        assertEquals(groupsWanted.map { it.name }, names(groups, 0))
        assertEquals(first.size, grid.adapter!!.itemCount)

        val second = runBlocking { repo.circles(groupsWanted[1].id) }
        // Tapping the second group tab loads that group's breeds into the grid.
        groups.getChildAt(1).performClick()
        idleUntil { firstTile() == second[0].name }
        assertEquals(second.size, grid.adapter!!.itemCount)

        // A search cleared before its breeds arrive leaves the group's breeds shown.
        val search = d.findViewById<EditText>(R.id.et_breed_search)
        search.setText("柯基")
        search.text.clear()
        // About 25 × 20 ms, giving a late search result time to arrive before the check.
        repeat(25) { idle(); Thread.sleep(20) }
        assertEquals(second.size, grid.adapter!!.itemCount)

        search.setText("柯基")
        // Searching "柯基" narrows the grid to a single tile with that name.
        idleUntil { grid.adapter!!.itemCount == 1 && firstTile() == "柯基" }
        grid.getChildAt(0).performClick(); idle()
        assertFalse(d.isShowing)
        // Picking a breed closes the dialog and puts the breed first among the recent breeds.
        assertEquals("柯基", PetRecentBreeds.load().first().name)

        a.tap(R.id.btn_trs_tb_breed)
        d = ShadowDialog.getLatestDialog()
        d.findViewById<View>(R.id.btn_breed_unknown).performClick(); idle()
        assertFalse(d.isShowing)
        // "Unknown" also closes the dialog but adds no recent breed, so the count stays 1.
        assertEquals(1, PetRecentBreeds.load().size)
    }

    @Test
    fun breedPickerFailedLoadShowsRetry() {
        pet("a", "Ace", true)
        val a = launch()
        val app: Context = RuntimeEnvironment.getApplication()
        // An app context whose assets cannot be read makes the catalogue load fail.
        MMKVStore.init(object : ContextWrapper(app) {
            // Returning itself stops the wrapper from being bypassed by a call to
            // getApplicationContext.
            override fun getApplicationContext(): Context = this
            override fun getAssets(): AssetManager = throw IllegalStateException("no assets")
        })
        try {
            a.tap(R.id.btn_trs_tb_breed)
            val d = ShadowDialog.getLatestDialog()
            val status = d.findViewById<TextView>(R.id.tv_breed_status)
            idleUntil { status.text.toString() == a.getString(R.string.breed_load_failed) }
            assertEquals(View.VISIBLE, status.visibility)
            assertEquals(0, d.findViewById<LinearLayout>(R.id.ll_breed_groups).childCount)

            // The real context is put back before retrying, so the second load can read the
            // assets.
            MMKVStore.init(app)
            // The status text acts as the retry button.
            status.performClick()
            idleUntil { status.visibility == View.GONE }
            assertTrue(d.findViewById<LinearLayout>(R.id.ll_breed_groups).childCount > 0)
            assertNotNull(d.findViewById<RecyclerView>(R.id.rv_breed_grid).adapter?.takeIf { it.itemCount > 0 })
        } finally {
            // The real context is put back even if an assertion fails, so other tests start
            // normally.
            MMKVStore.init(app)
        }
    }
}
