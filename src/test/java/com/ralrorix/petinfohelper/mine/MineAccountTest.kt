package com.ralrorix.petinfohelper.mine

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.TestServer
import com.ralrorix.petinfohelper.data.PetProfile
import com.ralrorix.petinfohelper.data.PetRecord
import com.ralrorix.petinfohelper.idleUntil
import com.ralrorix.petinfohelper.net.api.AuthApiService
import com.ralrorix.petinfohelper.net.api.LoginReq
import com.ralrorix.petinfohelper.net.api.SendCodeReq
import com.ralrorix.petinfohelper.net.http.NetworkManager
import com.ralrorix.petinfohelper.ui.login.LoginActivity
import com.ralrorix.petinfohelper.ui.main.MainActivity
import com.ralrorix.petinfohelper.util.MMKVStore
import com.ralrorix.petinfohelper.util.PetProfileStore
import com.ralrorix.petinfohelper.util.PetSyncManager
import com.ralrorix.petinfohelper.util.UserPrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Launches MainActivity (the stand-in server up first), puts off the first-run intake offer and opens Mine. */
fun openMine(): Pair<ActivityController<MainActivity>, View> {
    TestServer.server
    val c = Robolectric.buildActivity(MainActivity::class.java).setup()
    shadowOf(Looper.getMainLooper()).idle()
    c.get().supportFragmentManager.findFragmentByTag("PetProfileIntakeDialog")
        ?.requireView()?.findViewById<View>(R.id.btn_intake_later)?.performClick()
    ShadowToast.reset()
    c.get().selectTab(R.id.tab_mine)
    shadowOf(Looper.getMainLooper()).idle()
    return c to c.get().supportFragmentManager.findFragmentByTag("tag_mine")!!.requireView()
}

fun savePet(id: String = "pet1") =
    PetProfileStore.saveProfile(PetProfile(id, "Dou", "dog", "", 1, 0L, 6f, 0f, false, emptyList(), "", true))

fun randomPhone() = "139" + (10_000_000..99_999_999).random()

/** Signs in at the stand-in server and keeps its token, as LoginActivity does. */
fun signIn(phone: String = randomPhone()) = runBlocking {
    val api = NetworkManager.createBusinessService(AuthApiService::class.java)
    api.sendCode(SendCodeReq(phone))
    UserPrefs.token = api.login(LoginReq(phone, TestServer.server.codeFor(phone)!!)).data.token
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()
fun View.click(id: Int) = findViewById<View>(id).performClick()
fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()
fun str(id: Int, vararg args: Any): String = RuntimeEnvironment.getApplication().getString(id, *args)

@RunWith(RobolectricTestRunner::class)
class MineAccountTest {

    /** Job 27: log in with phone + code at the server, the card shows the account, log out after the sheet. */
    @Test
    fun loginShowsAccount_logoutAfterConfirm() {
        val (main, v) = openMine()
        assertEquals(str(R.string.profile_login_now), v.text(R.id.btn_account_action))
        v.click(R.id.btn_account_action)
        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        val phone = randomPhone()
        login.findViewById<TextView>(R.id.et_phone).text = phone
        login.findViewById<CheckBox>(R.id.cb_privacy).isChecked = true
        login.findViewById<View>(R.id.btn_send_code).performClick()
        idleUntil { toast() == str(R.string.login_code_sent) }
        login.findViewById<TextView>(R.id.et_code).text = TestServer.server.codeFor(phone)
        login.findViewById<View>(R.id.btn_login).performClick()
        idleUntil { login.isFinishing }
        assertTrue(UserPrefs.isLoggedIn())
        assertEquals(phone, UserPrefs.userPhone)

        main.pause().stop().restart().start().resume()
        assertEquals("用户" + phone.takeLast(4), v.text(R.id.tv_account_title))
        assertEquals(phone.take(3) + "****" + phone.takeLast(4), v.text(R.id.tv_account_subtitle))
        assertEquals(str(R.string.profile_logout), v.text(R.id.btn_account_action))

        v.click(R.id.btn_account_action)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm_ok).performClick()
        assertFalse(UserPrefs.isLoggedIn())
        assertEquals(str(R.string.profile_logout_done), toast())
        assertEquals(str(R.string.profile_account_title), v.text(R.id.tv_account_title))
        assertEquals(str(R.string.profile_login_now), v.text(R.id.btn_account_action))
    }

    /** Job 27 checks: a bad phone, an empty code and an unticked privacy box each stop the login. */
    @Test
    fun loginInputChecks() {
        TestServer.server
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val phoneBox = a.findViewById<TextInputLayout>(R.id.til_phone)
        val codeBox = a.findViewById<TextInputLayout>(R.id.til_code)
        val login = a.findViewById<View>(R.id.btn_login)
        a.findViewById<TextView>(R.id.et_phone).text = "2381234567"
        login.performClick()
        assertEquals(str(R.string.login_phone_hint), phoneBox.error.toString())

        a.findViewById<TextView>(R.id.et_phone).text = "13812345678"
        login.performClick()
        assertNull(phoneBox.error)
        assertEquals(str(R.string.login_code_hint), codeBox.error.toString())

        a.findViewById<TextView>(R.id.et_code).text = "123456"
        login.performClick()
        assertNull(codeBox.error)
        assertEquals(str(R.string.login_privacy_required), toast())
        assertTrue(login.isEnabled)
        assertFalse(a.isFinishing)
        assertFalse(UserPrefs.isLoggedIn())
    }

    private fun tapSync(v: View) {
        v.click(R.id.btn_sync_now)
        idleUntil { v.findViewById<View>(R.id.btn_sync_now).isEnabled }
    }

    /** Job 28: not logged in, sync asks for a login and sends nothing. */
    @Test
    fun syncNotLoggedIn() {
        val (_, v) = openMine()
        tapSync(v)
        assertEquals(str(R.string.sync_need_login), v.text(R.id.tv_sync_status))
        assertNull(toast())
        assertEquals(0L, PetSyncManager.lastSyncAt())
    }

    /** Job 28: a logged-in sync pushes pets and records; the card shows the cloud counts and the sync time. */
    @Test
    fun syncSuccessShowsCloudCounts() {
        savePet()
        val walk = PetRecord("r1", "pet1", "memo", "daily", 1L, "Walk", "", "", emptyList(), emptyList(), "", emptyMap(), false)
        MMKVStore.putString("pet_records", Gson().toJson(listOf(walk, walk.copy(id = "r2"))))
        PetSyncManager.markDirty()
        signIn()
        val (_, v) = openMine()
        assertEquals(str(R.string.sync_pending), v.text(R.id.tv_sync_status))
        tapSync(v)
        tapSync(v)
        assertNull(toast())
        assertFalse(PetSyncManager.hasPending())
        assertEquals(str(R.string.sync_cloud_count, 1, 2), v.text(R.id.tv_sync_cloud))
        assertEquals(str(R.string.sync_local_count, 1, 2), v.text(R.id.tv_sync_local))
        assertTrue(v.text(R.id.tv_sync_status).startsWith(str(R.string.sync_last_at, "").trim()))
    }

    /** Job 28: a token the server does not know (401) degrades to local mode with a toast. */
    @Test
    fun syncDegradedOn401() {
        savePet()
        PetSyncManager.markDirty()
        UserPrefs.token = "unknown-token"
        val (_, v) = openMine()
        tapSync(v)
        assertEquals(str(R.string.sync_degraded), toast())
        assertTrue(PetSyncManager.isRemoteBlocked)
        assertTrue(PetSyncManager.hasPending())
        assertEquals(str(R.string.sync_degraded), v.text(R.id.tv_sync_status))
    }
}
