/*
 * Robolectric tests for the "mine" settings screen: saving the pet name, switching the active
 * family member, opening the agreement and privacy pages, clearing the current pet's starter data
 * and the e-mail row without a mail app. Each test gets the screen from openMine, drives it by
 * clicking views, then checks the latest toast together with the stores the screen writes to
 * (PetMemoStore, PetSpineStore, PetLocalStore, PetMedicineStore) and, where an activity is
 * launched, the intent the host activity recorded.
 */
package com.ralrorix.petinfohelper.mine

import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.data.PetPrepItem
import com.ralrorix.petinfohelper.ui.webview.WebViewActivity
import com.ralrorix.petinfohelper.util.PetLocalStore
import com.ralrorix.petinfohelper.util.PetMedicineStore
import com.ralrorix.petinfohelper.util.PetMemoStore
import com.ralrorix.petinfohelper.util.PetPrepSeeds
import com.ralrorix.petinfohelper.util.PetSpineStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MineSettingsTest {

    /** Job 29: a typed name is saved (trimmed) and shown again. */
    @Test
    fun savePetName() {
        // Only the screen's view is needed here, so the activity half of the pair is dropped.
        val (_, v) = openMine()
        v.findViewById<EditText>(R.id.et_pet_name).setText("  Momo ")
        v.click(R.id.btn_save_pet_name)
        assertEquals(str(R.string.profile_pet_name_saved), toast())
        assertEquals("Momo", PetMemoStore.getPetName())
        // The field shows the trimmed value after saving, not the text as it was typed with its
        // spaces.
        assertEquals("Momo", v.text(R.id.et_pet_name))
    }

    /** Job 29 check: a blank name is refused with profile_pet_name_empty and the stored name stays. */
    @Test
    fun savePetName_emptyRefused() {
        val (_, v) = openMine()
        v.findViewById<EditText>(R.id.et_pet_name).setText("   ")
        v.click(R.id.btn_save_pet_name)
        assertEquals(str(R.string.profile_pet_name_empty), toast())
        // The stored name still equals DEFAULT_PET_NAME, which shows the refused save wrote
        // nothing.
        assertEquals(PetMemoStore.DEFAULT_PET_NAME, PetMemoStore.getPetName())
    }

    /** Job 30: the default admin card is active; tapping the walker card makes that member active. */
    @Test
    fun switchFamilyRole() {
        val (_, v) = openMine()
        // An active card uses white text and an inactive one uses text_primary, so the text colour
        // shows which card is active.
        val white = ContextCompat.getColor(v.context, R.color.white)
        val plain = ContextCompat.getColor(v.context, R.color.text_primary)
        val admin = v.findViewById<TextView>(R.id.card_role_admin)
        val walker = v.findViewById<TextView>(R.id.card_role_walker)
        // Four members already exist before any tap, and the admin card starts out active.
        assertEquals(4, PetSpineStore.readMembers().size)
        assertEquals(white, admin.currentTextColor)
        walker.performClick()
        // The tap stores the walker's member id as active, and the colours of both cards swap.
        assertEquals("member_walker", PetSpineStore.activeMemberId())
        assertEquals(white, walker.currentTextColor)
        assertEquals(plain, admin.currentTextColor)
        assertEquals(str(R.string.profile_synced), toast())
    }

    /** Job 31: the agreement and privacy rows open WebViewActivity with their page and title. */
    @Test
    fun openAgreementAndPrivacy() {
        val (main, v) = openMine()
        v.click(R.id.ll_user_agreement_row)
        val agreement = shadowOf(main.get()).nextStartedActivity
        // The recorded intent is fed into a new WebViewActivity to check the title and page the
        // intent leads to.
        val page = Robolectric.buildActivity(WebViewActivity::class.java, agreement).setup().get()
        assertEquals(str(R.string.user_agreement_title), page.findViewById<TextView>(R.id.tv_title).text.toString())
        // Only the end of the loaded URL is compared, so the base address can change without
        // breaking the test.
        assertTrue(shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl.endsWith("/user"))

        v.click(R.id.ll_privacy_row)
        val privacy = shadowOf(main.get()).nextStartedActivity
        val page2 = Robolectric.buildActivity(WebViewActivity::class.java, privacy).setup().get()
        assertEquals(str(R.string.privacy_policy_title), page2.findViewById<TextView>(R.id.tv_title).text.toString())
        assertTrue(shadowOf(page2.findViewById<WebView>(R.id.web_view)).lastLoadedUrl.endsWith("/privacy"))
    }

    /** Job 32: after the confirm, the current pet's seeded checklist and medicines go, the user's own stay. */
    @Test
    fun clearStarterAfterConfirm() {
        // p1 is saved as the current pet, so the clear row acts on p1.
        savePet("p1")
        PetPrepSeeds.ensureForBaby("p1")
        PetMedicineStore.ensureSeeded("p1")
        // A hand-added CLINIC item stands for user data that the clear must keep.
        PetLocalStore.addPrepItem(PetPrepItem("mine", "p1", "CLINIC", "Ball", "", false, 99))
        val (_, v) = openMine()

        v.click(R.id.ll_starter_clear_row)
        // Cancelling the confirm dialog leaves the seeded data as it was: the nine travel items
        // are still there.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm_cancel).performClick()
        assertEquals(9, PetLocalStore.getPrepItems("p1", "TRAVEL").size)

        v.click(R.id.ll_starter_clear_row)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm_ok).performClick()
        assertEquals(str(R.string.trs_starter_clear_done), toast())
        // After confirming, only the user's own "Ball" item is left in CLINIC.
        assertEquals(listOf("Ball"), PetLocalStore.getPrepItems("p1", "CLINIC").map { it.title })
        assertTrue(PetLocalStore.getPrepItems("p1", "TRAVEL").isEmpty())
        // Seeded medicines carry ids that start with "med_seed_", and none of them are left.
        assertTrue(PetMedicineStore.getAll("p1").none { it.id.startsWith("med_seed_") })
        // Seeding again after the clear adds nothing back, so the ensure calls stay no-ops for p1
        // once it has been cleared.
        PetPrepSeeds.ensureForBaby("p1")
        PetMedicineStore.ensureSeeded("p1")
        assertTrue(PetLocalStore.getPrepItems("p1", "TRAVEL").isEmpty())
        // The medicine list is fully empty, which means p1 had only seeded medicines.
        assertTrue(PetMedicineStore.getAll("p1").isEmpty())
    }

    /** Job 34: with no mail app installed, the e-mail row says so instead of crashing. */
    @Test
    fun contactEmailWithoutMailApp() {
        val (main, v) = openMine()
        v.click(R.id.ll_about_email_row)
        assertEquals(str(R.string.about_email_unavailable), toast())
        // The row shows a toast and starts no activity, so nextStartedActivity returns null.
        assertNull(shadowOf(main.get()).nextStartedActivity)
    }
}
