package com.ralrorix.petinfohelper.net.api

import com.google.gson.annotations.SerializedName

/**
 * 品种分区（如狗狗 / 猫咪 / 小宠）。
 */
data class MagGroup(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
)
