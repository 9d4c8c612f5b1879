package com.ralrorix.petinfohelper.net.api

import com.google.gson.annotations.SerializedName

/**
 * 内容分类信息。
 *
 * 字段全部可空。
 */
data class ContentCategory(
    @SerializedName("id") val id: String? = null,
    @SerializedName("kind") val kind: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("sort_order") val sortOrder: Int? = null,
)
