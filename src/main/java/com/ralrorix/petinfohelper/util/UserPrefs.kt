/*
 * Holds the signed-in session in MMKVStore: the token LoginActivity stores and NetworkManager
 * sends as "Authorization: Bearer", plus the nickname and phone shown on the Mine tab. A blank
 * token means signed out, and clear() removes all three keys.
 */
package com.ralrorix.petinfohelper.util

/**
 * 登录用户信息。
 */
object UserPrefs {
    private const val KEY_TOKEN = "user_token"
    private const val KEY_NICKNAME = "user_nickname"
    private const val KEY_PHONE = "user_phone"

    var token: String
        get() = MMKVStore.getString(KEY_TOKEN)
        set(value) = MMKVStore.putString(KEY_TOKEN, value)

    var nickname: String
        get() = MMKVStore.getString(KEY_NICKNAME)
        set(value) = MMKVStore.putString(KEY_NICKNAME, value)

    var userPhone: String
        get() = MMKVStore.getString(KEY_PHONE)
        set(value) = MMKVStore.putString(KEY_PHONE, value)

    fun isLoggedIn(): Boolean = token.isNotBlank()

    /**
     * Keeps the first three and last four characters, e.g. 13812345678 gives 138****5678. Shorter
     * input is returned unchanged.
     */
    fun maskPhone(phone: String): String {
        if (phone.length < 7) return phone
        return phone.take(3) + "****" + phone.takeLast(4)
    }

    fun clear() {
        MMKVStore.remove(KEY_TOKEN)
        MMKVStore.remove(KEY_NICKNAME)
        MMKVStore.remove(KEY_PHONE)
    }
}
