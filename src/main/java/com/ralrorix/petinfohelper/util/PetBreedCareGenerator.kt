/*
 * Builds fixed lists of recurring care tasks: one for cats, one for small pets and a default set.
 * applyToSchedules takes the list from drafts and saves each task as a new CareSchedule through
 * PetProfileStore, each with a fresh random id.
 */
package com.ralrorix.petinfohelper.util

import com.ralrorix.petinfohelper.data.CareSchedule
import com.ralrorix.petinfohelper.net.api.MagCircle
import java.util.UUID

/** 按品种分区与物种自动生成护理模板。 */
object PetBreedCareGenerator {
    data class Draft(
        val title: String,
        val hint: String,
        val intervalDays: Int,
    )

    fun drafts(groupName: String, species: String): List<Draft> {
        val lower = groupName.lowercase()
        /**
         * The group name is matched by substring, while species must equal "cat" or "other"
         * exactly.
         */
        val isCat = lower.contains("猫") || species == "cat"
        val isSmall = lower.contains("小宠") || lower.contains("兔") || species == "other"
        /**
         * The cat branch is checked first, so a group named 猫兔 gets the cat list.
         */
        return when {
            isCat -> listOf(
                Draft("梳毛", "顺毛方向，结团先开再梳", 2),
                Draft("指甲", "只剪透明部分", 14),
                Draft("耳朵", "外耳可见处轻擦", 7),
                Draft("口腔", "观察牙龈颜色，不适就停", 7),
                Draft("洗澡", "猫一般少洗，必要时短洗吹干", 30),
                Draft("驱虫检查", "按兽医建议记录体内体外", 30),
            )
            isSmall -> listOf(
                Draft("笼舍清洁", "垫料更换、食水器清洗", 3),
                Draft("指甲", "轻剪，避免剪到血管", 21),
                Draft("称重", "记录克数变化", 7),
                Draft("驱虫检查", "按物种与兽医建议", 30),
            )
            else -> listOf(
                Draft("梳毛", "换毛季可更勤", 3),
                Draft("指甲", "散步前检查肉垫与指甲", 14),
                Draft("耳朵", "异味或红肿要记录", 7),
                Draft("口腔", "牙结石观察，分级在健康小本记", 7),
                Draft("洗澡", "吹干透再出门", 21),
                Draft("挤肛门腺", "不适就停，并联系兽医", 30),
                Draft("驱虫检查", "体内体外分开记", 30),
            )
        }
    }

    fun applyToSchedules(
        babyId: String,
        breed: MagCircle,
        groupName: String,
        species: String,
    ): Int {
        // Every schedule gets type CLEAN, the current time, the draft's interval and false.
        val list = drafts(groupName, species)
        list.forEach { d ->
            PetProfileStore.addSchedule(
                CareSchedule(
                    UUID.randomUUID().toString(),
                    babyId,
                    "CLEAN",
                    "品种·${breed.name}·${d.title}",
                    System.currentTimeMillis(),
                    d.intervalDays,
                    false,
                )
            )
        }
        // Returns how many schedules were added: 6 for cats, 4 for small pets, 7 otherwise.
        return list.size
    }
}
