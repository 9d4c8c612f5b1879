/*
 * Initializes MMKVStore once per process, before any screen or repository reads stored values.
 */
package com.ralrorix.petinfohelper

import android.app.Application
import com.ralrorix.petinfohelper.util.MMKVStore

/**
 * 应用入口：在任何页面读取存储之前初始化 MMKVStore。
 */
class PetApp : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKVStore.init(this)
    }
}
