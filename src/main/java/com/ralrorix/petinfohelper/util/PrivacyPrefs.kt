/*
 * Holds the user's privacy-policy consent in MMKVStore. reset() deletes the key, so isAgreed reads
 * false until markAgreed() runs.
 */
package com.ralrorix.petinfohelper.util

/**
 * 隐私政策用户同意状态。
 */
object PrivacyPrefs {
    private const val KEY_PRIVACY_AGREED = "is_privacy_agreed"

    val isAgreed: Boolean get() = MMKVStore.getBoolean(KEY_PRIVACY_AGREED, false)

    fun markAgreed() {
        MMKVStore.putBoolean(KEY_PRIVACY_AGREED, true)
    }

    fun reset() {
        MMKVStore.remove(KEY_PRIVACY_AGREED)
    }
}
