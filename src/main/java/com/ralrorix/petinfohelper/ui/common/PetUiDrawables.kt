/*
 * Drawable resources shared by several screens.
 */
package com.ralrorix.petinfohelper.ui.common

import com.ralrorix.petinfohelper.R

/** 共用图片资源。 */
object PetUiDrawables {

    /** 宠物头像占位图：未设置头像或头像无法读取时显示。 */
    val petAvatarPlaceholder: Int
        get() = R.drawable.img_pet_avatar_placeholder
}
