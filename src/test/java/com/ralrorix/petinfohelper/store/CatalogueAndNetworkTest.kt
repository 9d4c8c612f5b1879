/*
 * Checks three things: BreedRepository's breed catalogue read from app assets, how
 * BreedPickerDialog shows a failed load and retries it, and how
 * BusinessRepository.safeBusinessCall turns API replies and errors into BusinessResult. The
 * catalogue tests swap the context given to MMKVStore.init to make asset reads fail or succeed, so
 * they depend on the repository reading assets through that context. The network test calls
 * FeedbackApiService against TestServer and against a port with nothing listening.
 */
package com.ralrorix.petinfohelper.store

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.TestServer
import com.ralrorix.petinfohelper.data.BreedRepository
import com.ralrorix.petinfohelper.idleUntil
import com.ralrorix.petinfohelper.net.api.ApiResponse
import com.ralrorix.petinfohelper.net.api.FeedbackApiService
import com.ralrorix.petinfohelper.net.api.FeedbackRequest
import com.ralrorix.petinfohelper.net.base.BusinessRepository
import com.ralrorix.petinfohelper.net.base.BusinessResult
import com.ralrorix.petinfohelper.net.http.NetworkManager
import com.ralrorix.petinfohelper.ui.common.BreedPickerDialog
import com.ralrorix.petinfohelper.util.MMKVStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class CatalogueAndNetworkTest {

    /** An application context whose assets cannot be opened, as when breeds.json is missing. */
    private class NoAssets(base: Context) : ContextWrapper(base) {
        /**
         * Returns itself as the application context, so code that asks for it still reaches the
         * throwing getAssets.
         */
        override fun getApplicationContext(): Context = this
        /**
         * Every asset read fails with FileNotFoundException, just as a missing file would.
         */
        override fun getAssets(): AssetManager = throw FileNotFoundException("breeds.json")
    }

    /**
     * Gives the test a public way to call safeBusinessCall with any block.
     */
    private class Probe : BusinessRepository() {
        suspend fun <T> call(block: suspend () -> ApiResponse<T>) = safeBusinessCall(block)
    }

    @Test
    fun breedCatalogueFromAssets() {
        val repo = BreedRepository()
        val groups = runBlocking { repo.groups() }
        assertEquals(listOf("狗狗", "猫咪"), groups.take(2).map { it.name })
        val cats = runBlocking { repo.circles(2) }
        assertEquals(2001 to "英短", cats.first().id to cats.first().name)
        // Group 1 holds 20 breeds; an unknown group id gives an empty list, not an error.
        assertEquals(20, runBlocking { repo.circles(1) }.size)
        assertTrue(runBlocking { repo.circles(999) }.isEmpty())
        val all = runBlocking { repo.allCircles() }
        // allCircles holds every group's breeds together, checked here by total count.
        assertEquals(groups.sumOf { g -> runBlocking { repo.circles(g.id) }.size }, all.size)
    }

    @Test
    fun failedCatalogueShowsRetryInPicker() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val app = activity.application
        MMKVStore.init(NoAssets(app))
        val repo = BreedRepository()
        // A failed asset read yields an empty group list instead of an exception.
        assertTrue(runBlocking { repo.groups() }.isEmpty())

        BreedPickerDialog.show(activity, activity, repo, {})
        val sheet = ShadowDialog.getLatestDialog()
        val status = sheet.findViewById<TextView>(R.id.tv_breed_status)
        // The failure text is waited for, since the load need not finish within show.
        idleUntil { status.text == activity.getString(R.string.breed_load_failed) }
        assertEquals(0, sheet.findViewById<LinearLayout>(R.id.ll_breed_groups).childCount)

        // The failure was not cached: once the asset reads again, tapping the status retries.
        MMKVStore.init(app)
        status.performClick()
        val grid = sheet.findViewById<RecyclerView>(R.id.rv_breed_grid)
        idleUntil { (grid.adapter?.itemCount ?: 0) > 0 }
        assertTrue(sheet.findViewById<LinearLayout>(R.id.ll_breed_groups).childCount >= 2)
        assertEquals(View.GONE, status.visibility)
        // 20 is the same count circles(1) gave above.
        assertEquals(20, grid.adapter?.itemCount)
    }

    @Test
    fun businessCallSuccessApiErrorAndHttpError() {
        val server = TestServer.server
        val api = NetworkManager.createBusinessService(FeedbackApiService::class.java)
        val probe = Probe()

        // A good reply unwraps to Success carrying the receipt.
        val ok = runBlocking { probe.call { api.submitFeedback(FeedbackRequest("喂食器漏粮", "a@b.cn")) } }
        val receipt = (ok as BusinessResult.Success).data
        assertTrue(receipt.id.startsWith("fb-"))
        assertEquals("received", receipt.status)

        // An empty contact makes the server reply with HTTP 422; the Failure carries that status
        // and the server's message.
        val http = runBlocking { probe.call { api.submitFeedback(FeedbackRequest("喂食器漏粮", "")) } }
        http as BusinessResult.Failure
        assertEquals(422, http.code)
        assertTrue(http.message, http.message.contains("contact is required"))

        // A reply with code 3 becomes a Failure with that code, and its message and error name
        // joined by one space.
        val apiError = runBlocking { probe.call { ApiResponse<Any?>(3, "参数错误", null, "VALIDATION_ERROR") } }
        assertEquals(BusinessResult.Failure(3, "参数错误 VALIDATION_ERROR"), apiError)

        // No reply at all (nothing listens on the port): a failure with no code.
        System.setProperty("petinfohelper.base_url", "http://127.0.0.1:1/api/")
        val down = try {
            NetworkManager.createBusinessService(FeedbackApiService::class.java)
        } finally {
            System.setProperty("petinfohelper.base_url", server.baseUrl)
        }
        val noReply = runBlocking { probe.call { down.submitFeedback(FeedbackRequest("x", "y")) } }
        assertNull((noReply as BusinessResult.Failure).code)
    }
}
