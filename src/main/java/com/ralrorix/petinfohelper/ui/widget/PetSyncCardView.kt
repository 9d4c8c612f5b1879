/*
 * Sync card inflated from view_pet_sync_card. refresh reads PetSyncManager and UserPrefs: the
 * status line shows, in this order, not logged in, remote blocked, pending changes, the last sync
 * time or never synced; the two count lines show local profiles / records and the cloud counts
 * saved by the last successful push. The button calls onSyncClick; setSyncing shows the syncing
 * status and disables the button until setIdle, and refresh leaves the status alone meanwhile.
 */
package com.ralrorix.petinfohelper.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.util.PetProfileStore
import com.ralrorix.petinfohelper.util.PetSyncManager
import com.ralrorix.petinfohelper.util.UserPrefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 云同步卡片：状态 + 本地 / 云端数量 + 立即同步。 */
class PetSyncCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /** 点击「立即同步」时回调。 */
    var onSyncClick: (() -> Unit)? = null

    private val status: TextView
    private val local: TextView
    private val cloud: TextView
    private val syncBtn: TextView
    private var syncing = false
    private val timeFmt = SimpleDateFormat("M月d日 HH:mm", Locale.getDefault())

    init {
        LayoutInflater.from(context).inflate(R.layout.view_pet_sync_card, this, true)
        status = findViewById(R.id.tv_sync_status)
        local = findViewById(R.id.tv_sync_local)
        cloud = findViewById(R.id.tv_sync_cloud)
        syncBtn = findViewById(R.id.btn_sync_now)
        syncBtn.setOnClickListener { onSyncClick?.invoke() }
    }

    fun refresh() {
        local.text = context.getString(
            R.string.sync_local_count, PetProfileStore.profiles.size, PetProfileStore.records.size
        )
        cloud.text = context.getString(
            R.string.sync_cloud_count, PetSyncManager.cloudBabyCount(), PetSyncManager.cloudRecordCount()
        )
        if (syncing) return
        val lastAt = PetSyncManager.lastSyncAt()
        status.text = when {
            !UserPrefs.isLoggedIn() -> context.getString(R.string.sync_need_login)
            PetSyncManager.isRemoteBlocked -> context.getString(R.string.sync_degraded)
            PetSyncManager.hasPending() -> context.getString(R.string.sync_pending)
            lastAt > 0 -> context.getString(R.string.sync_last_at, timeFmt.format(Date(lastAt)))
            else -> context.getString(R.string.sync_never)
        }
    }

    fun setSyncing() {
        syncing = true
        status.setText(R.string.sync_syncing)
        syncBtn.isEnabled = false
    }

    fun setIdle() {
        syncing = false
        syncBtn.isEnabled = true
    }
}
