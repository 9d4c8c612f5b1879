/*
 * Shows the profile screen, where the user manages their account, pet name, data sync, member role
 * and about/legal links. onViewCreated looks up the views once and attaches every listener.
 * onResume then calls refresh, which re-reads UserPrefs, PetMemoStore and PetProfileStore into
 * those views, so changes made in other screens, such as after returning from LoginActivity,
 * appear when the user comes back. The role cards follow PetSpineStore's active member, and
 * bindRoleCard and refreshRoleCards use the same view-id to member-id pairs. The confirm sheets
 * for logout and starter clearing both end by calling refresh.
 */
package com.ralrorix.petinfohelper.ui.profile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.ui.common.PetSheets
import com.ralrorix.petinfohelper.ui.feedback.FeedbackDialog
import com.ralrorix.petinfohelper.ui.login.LoginActivity
import com.ralrorix.petinfohelper.ui.webview.WebViewActivity
import com.ralrorix.petinfohelper.ui.widget.ImmersiveHero
import com.ralrorix.petinfohelper.ui.widget.PetSyncCardView
import com.ralrorix.petinfohelper.util.PetMemoStore
import com.ralrorix.petinfohelper.util.PetProfileStore
import com.ralrorix.petinfohelper.util.PetSpineStore
import com.ralrorix.petinfohelper.util.PetStarterSeed
import com.ralrorix.petinfohelper.util.PetSyncManager
import com.ralrorix.petinfohelper.util.SystemBars
import com.ralrorix.petinfohelper.util.UserPrefs
import kotlinx.coroutines.launch

class ProfileFragment : Fragment() {

    /**
     * These lateinit views are assigned in onViewCreated and read by refresh. onResume always
     * comes after onViewCreated in the fragment lifecycle, so they are set before refresh first
     * runs.
     */
    private lateinit var accountTitle: TextView
    private lateinit var accountSubtitle: TextView
    private lateinit var accountAction: TextView
    private lateinit var petNameInput: EditText
    private lateinit var petSummary: TextView
    private lateinit var syncCard: PetSyncCardView
    private lateinit var scheduleCount: TextView
    private lateinit var recordCount: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The hero and content root are optional in the layout. The hero gets the status-bar top
        // inset, and the content root gets only the bottom system-bar inset.
        view.findViewById<View>(R.id.hero_mine)?.let { ImmersiveHero.applyTopInset(it) }
        view.findViewById<View>(R.id.content_root)?.let {
            SystemBars.applySystemBarInsets(it, bottom = true)
        }
        accountTitle = view.findViewById(R.id.tv_account_title)
        accountSubtitle = view.findViewById(R.id.tv_account_subtitle)
        accountAction = view.findViewById(R.id.btn_account_action)
        petNameInput = view.findViewById(R.id.et_pet_name)
        petSummary = view.findViewById(R.id.tv_pet_summary)
        syncCard = view.findViewById(R.id.sync_card)
        scheduleCount = view.findViewById(R.id.tv_feature_stat)
        recordCount = view.findViewById(R.id.tv_feature_stat2)

        // Whether the button logs in or logs out is decided from UserPrefs when it is clicked, not
        // from the label refresh last set.
        accountAction.setOnClickListener {
            if (UserPrefs.isLoggedIn()) confirmLogout() else openLogin()
        }
        // The card switches to its syncing state before the coroutine starts. Using
        // viewLifecycleOwner's scope cancels the sync callback if the view is destroyed.
        syncCard.onSyncClick = {
            syncCard.setSyncing()
            viewLifecycleOwner.lifecycleScope.launch {
                val result = PetSyncManager.sync()
                // This check is needed because the fragment may be detached while sync suspends.
                // Without it, requireContext and the view calls below could fail.
                if (!isAdded) return@launch
                syncCard.setIdle()
                syncCard.refresh()
                // Degraded and Failed both show the same short toast. Any other result only resets
                // and refreshes the card, with no message.
                if (result is PetSyncManager.SyncResult.Degraded ||
                    result is PetSyncManager.SyncResult.Failed
                ) {
                    Toast.makeText(requireContext(), R.string.sync_degraded, Toast.LENGTH_SHORT).show()
                }
            }
        }
        view.findViewById<View>(R.id.ll_intake_entry)?.setOnClickListener {
            PetProfileIntakeDialog.showAlways(parentFragmentManager)
        }
        view.findViewById<View>(R.id.btn_save_pet_name).setOnClickListener { savePetName() }
        view.findViewById<View>(R.id.ll_user_agreement_row).setOnClickListener {
            WebViewActivity.start(
                requireContext(),
                "https://partner.app-host.example/agreement/APP_ID/user",
                getString(R.string.user_agreement_title)
            )
        }
        view.findViewById<View>(R.id.ll_privacy_row).setOnClickListener {
            WebViewActivity.start(
                requireContext(),
                "https://partner.app-host.example/agreement/APP_ID/privacy",
                getString(R.string.privacy_policy_title)
            )
        }
        view.findViewById<View>(R.id.ll_starter_clear_row)?.setOnClickListener {
            confirmClearStarter()
        }
        view.findViewById<View>(R.id.ll_feedback_row).setOnClickListener {
            FeedbackDialog.show(parentFragmentManager)
        }
        view.findViewById<TextView>(R.id.tv_profile_about).text =
            getString(R.string.profile_about_line, "Sample Studio", "\u5b63\u5ea6\u5ba0\u7269\u517b\u62a4")
        view.findViewById<TextView>(R.id.tv_about_company).text = "Sample Studio"
        view.findViewById<TextView>(R.id.tv_about_icp).text = ""
        view.findViewById<TextView>(R.id.tv_about_email).text = ""
        view.findViewById<View>(R.id.ll_about_email_row).setOnClickListener { sendContactEmail() }
        // This runs before the role cards are bound and painted, so the store has its default
        // member in place when refreshRoleCards reads activeMemberId.
        PetSpineStore.ensureDefaultMember()
        bindRoleCard(view, R.id.card_role_admin, "member_admin")
        bindRoleCard(view, R.id.card_role_member, "member_family")
        bindRoleCard(view, R.id.card_role_walker, "member_walker")
        bindRoleCard(view, R.id.card_role_boarder, "member_boarder")
        refreshRoleCards(view)
    }

    /**
     * If a card id is missing from the layout, the card is skipped. A click stores the new member,
     * then repaints all four cards from root, so the old selection is cleared.
     */
    private fun bindRoleCard(root: View, viewId: Int, memberId: String) {
        val card = root.findViewById<TextView?>(viewId) ?: return
        card.setOnClickListener {
            PetSpineStore.setActiveMember(memberId)
            refreshRoleCards(root)
            Toast.makeText(requireContext(), R.string.profile_synced, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only the card whose member id equals the active id gets the primary background and white
     * text; the others get the white card and primary text colour. For example, if the active id
     * is "member_walker", only the walker card is highlighted. An active id that matches none of
     * the four leaves every card plain.
     */
    private fun refreshRoleCards(root: View) {
        val active = PetSpineStore.activeMemberId()
        listOf(
            R.id.card_role_admin to "member_admin",
            R.id.card_role_member to "member_family",
            R.id.card_role_walker to "member_walker",
            R.id.card_role_boarder to "member_boarder"
        ).forEach { (vid, id) ->
            val card = root.findViewById<TextView?>(vid) ?: return@forEach
            val selected = active == id
            card.setBackgroundResource(
                if (selected) R.drawable.bg_primary_button else R.drawable.bg_card_white
            )
            card.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (selected) R.color.white else R.color.text_primary
                )
            )
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    /**
     * This runs on every resume and after each state-changing action, so all labels come from the
     * stores rather than from earlier view state. The intake dialog saves without resuming this
     * page, so it calls this too.
     */
    internal fun refresh() {
        val loggedIn = UserPrefs.isLoggedIn()
        accountTitle.text = if (loggedIn) {
            UserPrefs.nickname.ifBlank { getString(R.string.profile_user_info) }
        } else {
            getString(R.string.profile_account_title)
        }
        accountSubtitle.text = if (loggedIn) {
            UserPrefs.maskPhone(UserPrefs.userPhone)
        } else {
            getString(R.string.profile_not_logged_in)
        }
        accountAction.text = if (loggedIn) {
            getString(R.string.profile_logout)
        } else {
            getString(R.string.profile_login_now)
        }
        // Each resume overwrites the input with the stored name, which discards any unsaved edit.
        petNameInput.setText(PetMemoStore.getPetName())
        val records = PetMemoStore.getRecords()
        val days = PetMemoStore.getContinuousDays()
        // The summary is built from the memo record count and the continuous-day count. For
        // example, 12 records over 5 days formats as the string with 12 and 5.
        petSummary.text = getString(R.string.profile_pet_summary, records.size, days)
        syncCard.refresh()
        // With no current profile, the empty id is still passed to the schedule and record
        // queries, and the two stats show whatever counts those return.
        val petId = PetProfileStore.getCurrentProfile()?.id.orEmpty()
        scheduleCount.text = PetProfileStore.getSchedules(petId).size.toString()
        recordCount.text = PetProfileStore.getRecords(petId).size.toString()
    }

    private fun savePetName() {
        // Null input text becomes an empty string. The store's boolean result alone decides
        // whether the saved or empty-name toast is shown.
        val name = petNameInput.text?.toString().orEmpty()
        if (PetMemoStore.savePetName(name)) {
            Toast.makeText(requireContext(), R.string.profile_pet_name_saved, Toast.LENGTH_SHORT).show()
            refresh()
        } else {
            Toast.makeText(requireContext(), R.string.profile_pet_name_empty, Toast.LENGTH_SHORT).show()
        }
    }

    private fun sendContactEmail() {
        // ACTION_SENDTO with a bare mailto: URI asks only for apps that handle email.
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
        }
        // Checking resolveActivity first means a device with no email app gets a toast instead of
        // an ActivityNotFoundException from startActivity.
        if (intent.resolveActivity(requireContext().packageManager) != null) {
            startActivity(intent)
        } else {
            Toast.makeText(requireContext(), R.string.about_email_unavailable, Toast.LENGTH_SHORT).show()
        }
    }

    private fun openLogin() {
        startActivity(Intent(requireContext(), LoginActivity::class.java))
    }

    /**
     * The pet id is read before the sheet opens, and the confirm action clears exactly that id.
     */
    private fun confirmClearStarter() {
        val petId = PetProfileStore.getCurrentProfile()?.id.orEmpty()
        // With no current profile there is nothing to clear, so the done toast is shown at once
        // and no confirmation appears.
        if (petId.isBlank()) {
            Toast.makeText(requireContext(), R.string.trs_starter_clear_done, Toast.LENGTH_SHORT).show()
            return
        }
        PetSheets.confirm(
            context = requireContext(),
            title = getString(R.string.trs_starter_clear_title),
            message = getString(R.string.trs_starter_clear_message),
            actionLabel = getString(R.string.common_confirm)
        ) {
            PetStarterSeed.clearStarter(petId)
            Toast.makeText(requireContext(), R.string.trs_starter_clear_done, Toast.LENGTH_SHORT).show()
            refresh()
        }
    }

    private fun confirmLogout() {
        PetSheets.confirm(
            context = requireContext(),
            title = getString(R.string.profile_logout_confirm_title),
            message = getString(R.string.profile_logout_confirm_message),
            actionLabel = getString(R.string.common_confirm)
        ) {
            // After user data is cleared, refresh switches the account texts to their logged-out
            // strings and the button to "login now".
            UserPrefs.clear()
            Toast.makeText(requireContext(), R.string.profile_logout_done, Toast.LENGTH_SHORT).show()
            refresh()
        }
    }
}
