package com.ralrorix.petinfohelper.data

import com.google.gson.annotations.SerializedName

/**
 * 记录项数据类
 */
data class RecordItem(
    @SerializedName("id")
    val id: String,
    @SerializedName("content")
    val content: String,
    @SerializedName("created_at")
    val createdAt: Long
)
