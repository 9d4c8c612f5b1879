/*
 * Thin key-value wrapper over MMKV's default instance. PetApp calls init once in onCreate, before
 * any screen reads a key; every other call goes straight to MMKV.defaultMMKV(). init also keeps the
 * application context, which BreedRepository uses to open its asset.
 */
package com.ralrorix.petinfohelper.util

import android.content.Context
import com.tencent.mmkv.MMKV

/**
 * MMKV 键值存储封装。
 */
object MMKVStore {

    /** Set by init; reading it earlier throws. */
    lateinit var appContext: Context
        private set

    private val kv: MMKV get() = MMKV.defaultMMKV()!!

    fun init(context: Context) {
        appContext = context.applicationContext ?: context
        MMKV.initialize(context)
    }

    /** A missing key reads as "". */
    fun getString(key: String): String = kv.decodeString(key).orEmpty()

    fun putString(key: String, value: String) {
        kv.encode(key, value)
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = kv.decodeBool(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) {
        kv.encode(key, value)
    }

    fun getInt(key: String, defaultValue: Int): Int = kv.decodeInt(key, defaultValue)

    fun putInt(key: String, value: Int) {
        kv.encode(key, value)
    }

    fun getLong(key: String, defaultValue: Long): Long = kv.decodeLong(key, defaultValue)

    fun putLong(key: String, value: Long) {
        kv.encode(key, value)
    }

    fun remove(key: String) {
        kv.removeValueForKey(key)
    }
}
