package com.ralrorix.petinfohelper.net.api

import com.google.gson.annotations.SerializedName

/**
 * 正文块结构。
 *
 * type: heading/paragraph/image
 */
data class ContentBlock(
    @SerializedName("type") val type: String? = null,
    @SerializedName("text") val text: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("alt") val alt: String? = null,
)
