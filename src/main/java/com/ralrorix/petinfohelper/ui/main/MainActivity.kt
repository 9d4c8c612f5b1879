/*
 * Hosts the app's screens behind a five-entry bottom bar, with one fragment per entry that is
 * created on first visit and then only hidden or shown. Each bar view's click goes to switchTab,
 * which looks up the entry's tag in the tabs table. It then commits one transaction that hides
 * every other tagged fragment and adds or shows the target. currentTabId is the shared record of
 * the active entry: it is written after each switch, saved into the instance state, and read back
 * on recreation to restore the bar's highlight.
 */
package com.ralrorix.petinfohelper.ui.main

import android.os.Bundle
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.ui.profile.PetProfileIntakeDialog
import com.ralrorix.petinfohelper.ui.profile.ProfileFragment
import com.ralrorix.petinfohelper.ui.toolbox.CalcFragment
import com.ralrorix.petinfohelper.ui.toolbox.PrepFragment
import com.ralrorix.petinfohelper.ui.toolbox.ScienceFragment
import com.ralrorix.petinfohelper.ui.toolbox.ToolboxFragment
import com.ralrorix.petinfohelper.ui.widget.BottomNavTabView
import com.ralrorix.petinfohelper.util.SystemBars

/**
 * Single-activity host with a 5-tab bottom navigation.
 *
 * Each tab owns its own Fragment and is kept alive via `hide`/`show`, so switching
 * returns the user to the exact scroll position and any in-progress state of the
 * previous tab.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Defaults to the toolbox entry and is restored from KEY_TAB_ID when the activity is
     * recreated.
     */
    private var currentTabId: Int = R.id.tab_toolbox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_main)
        // Keep the bottom navigation bar clear of the system navigation area.
        SystemBars.applySystemBarInsets(findViewById<View>(R.id.bottom_nav_bar), bottom = true)

        // Bind each nav item's icon + label and wire taps.
        tabs.forEach { tab ->
            findViewById<BottomNavTabView>(tab.id).apply {
                bind(iconRes = tab.iconRes, label = getString(tab.labelRes))
                setOnClickListener { switchTab(tab.id) }
            }
        }

        if (savedInstanceState == null) {
            switchTab(R.id.tab_toolbox)
            // On first launch, offer the profile intake dialog once the window has been
            // laid out; the dialog decides itself whether it needs to be shown.
            window.decorView.post { PetProfileIntakeDialog.showIfNeeded(supportFragmentManager) }
        } else {
            // Fragments are restored by the FragmentManager automatically; just
            // re-sync the selected tab id for the nav highlights.
            currentTabId = savedInstanceState.getInt(KEY_TAB_ID, R.id.tab_toolbox)
            updateNavSelection(currentTabId)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Paired with the read in onCreate; without it, a recreated activity would highlight the
        // toolbox entry while a different restored fragment is visible.
        outState.putInt(KEY_TAB_ID, currentTabId)
    }

    /** Allow other fragments to programmatically navigate across tabs. */
    fun selectTab(tabId: Int) = switchTab(tabId)

    /**
     * Ids with no entry in tabs make tagFor return null, so unknown ids, including ones passed to
     * selectTab, are silently ignored.
     */
    private fun switchTab(tabId: Int) {
        val targetTag = tagFor(tabId) ?: return
        val existing = supportFragmentManager.findFragmentByTag(targetTag)
        // Tapping the already active, visible entry again returns here without committing an empty
        // transaction.
        if (existing?.isVisible == true && currentTabId == tabId) return

        // Hiding and showing happen in a single transaction, so no frame shows two tabs at once.
        // For example, on the first visit to calc, existing is null and the others are hidden. A
        // CalcFragment is then added under "tag_calc", and later visits only show it.
        supportFragmentManager.commit {
            allTags.forEach { tag ->
                supportFragmentManager.findFragmentByTag(tag)?.let { if (it !== existing) hide(it) }
            }
            if (existing == null) add(R.id.fragment_container, createFragment(tabId), targetTag)
            else show(existing)
        }
        // The commit is only scheduled at this point; the selection state and highlights are
        // updated immediately rather than waiting for it to run.
        currentTabId = tabId
        updateNavSelection(tabId)
    }

    private fun updateNavSelection(selectedTabId: Int) {
        tabs.forEach { tab ->
            findViewById<BottomNavTabView>(tab.id).isSelected = (tab.id == selectedTabId)
        }
    }

    /**
     * switchTab calls this only after tagFor has found the id, so the error branch is not reached
     * from there.
     */
    private fun createFragment(tabId: Int): Fragment =
        tabs.firstOrNull { it.id == tabId }?.factory?.invoke()
            ?: error("Unknown tab id: $tabId")

    private fun tagFor(tabId: Int): String? = tabs.firstOrNull { it.id == tabId }?.tag

    /**
     * The id serves both as the bar view's id and as the key for lookups.
     */
    private data class Tab(
        val id: Int,
        val tag: String,
        @DrawableRes val iconRes: Int,
        @StringRes val labelRes: Int,
        val factory: () -> Fragment,
    )

    companion object {
        private const val KEY_TAB_ID = "key_tab_id"

        /**
         * Tags must be unique, because fragments are found again by tag after recreation.
         */
        private val tabs = listOf(
            Tab(R.id.tab_toolbox, "tag_toolbox", R.drawable.ic_tab_toolbox, R.string.tab_toolbox) { ToolboxFragment() },
            Tab(R.id.tab_calc, "tag_calc", R.drawable.ic_tab_records, R.string.tab_calc) { CalcFragment() },
            Tab(R.id.tab_prep, "tag_prep", R.drawable.ic_tab_checkin, R.string.tab_prep) { PrepFragment() },
            Tab(R.id.tab_science, "tag_science", R.drawable.ic_tab_science, R.string.tab_science) { ScienceFragment() },
            Tab(R.id.tab_mine, "tag_mine", R.drawable.ic_tab_mine, R.string.tab_mine) { ProfileFragment() },
        )

        private val allTags = tabs.map { it.tag }
    }
}
