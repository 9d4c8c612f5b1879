/*
 * Stores one flag for finished onboarding. isCompleted returns false until markCompleted runs, and
 * again after reset removes the key.
 */
package com.ralrorix.petinfohelper.ui.onboarding

import com.ralrorix.petinfohelper.util.MMKVStore

/**
 * Onboarding 完成状态持久化，底层走 MMKV
 */
object OnboardingPrefs {
    private const val KEY_COMPLETED = "feature_onboarding_completed"

    fun isCompleted(): Boolean = MMKVStore.getBoolean(KEY_COMPLETED, false)

    fun markCompleted() {
        MMKVStore.putBoolean(KEY_COMPLETED, true)
    }

    fun reset() {
        MMKVStore.remove(KEY_COMPLETED)
    }
}
