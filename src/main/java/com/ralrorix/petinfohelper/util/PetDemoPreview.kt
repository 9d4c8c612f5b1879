/*
 * Fixed sample data that pages show while the current pet has none of its own. Nothing here is
 * stored. Only the key "tuoruisi" (a sample dog) has data; any other key gives empty lists. Times
 * are counted back from the moment of the call, so the samples always fall inside the charts'
 * recent windows.
 */
package com.ralrorix.petinfohelper.util

import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.data.CareSchedule
import com.ralrorix.petinfohelper.data.HabitCheck
import com.ralrorix.petinfohelper.data.PetGrowthTarget
import com.ralrorix.petinfohelper.data.PetMedCourse
import com.ralrorix.petinfohelper.data.PetMedicalCase
import com.ralrorix.petinfohelper.data.PetMilestone
import com.ralrorix.petinfohelper.data.PetPhoto
import com.ralrorix.petinfohelper.data.PetPrepItem
import com.ralrorix.petinfohelper.data.PetRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 演示预览数据（只读，不写入存储）。
 */
object PetDemoPreview {
    /**
     * Only an exact match with this key returns samples.
     */
    private const val KEY = "tuoruisi"
    private val DAY_MS = TimeUnit.DAYS.toMillis(1)

    /**
     * The Int days value is widened to Long before multiplying, so it cannot overflow. Whole
     * 24-hour spans are subtracted from now, not from calendar midnight.
     */
    private fun daysAgo(days: Int): Long = System.currentTimeMillis() - days * DAY_MS

    /**
     * The date is formatted in the default time zone, with Locale.US keeping the digits ASCII. The
     * result is the same "yyyy-MM-dd" form that heatmapCounts uses as its map key.
     */
    private fun dayKey(days: Int): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(daysAgo(days)))

    /**
     * The five samples run from 27 days ago to 1 day ago, with weight rising from 11.6 to 12.2.
     * Each record's id comes from its position in the list.
     */
    fun records(key: String): List<PetRecord> {
        if (key != KEY) return emptyList()
        // (days ago, title, weight kg)
        return listOf(
            Triple(27, "到家称重", 11.6f),
            Triple(20, "周末公园散步", 11.8f),
            Triple(13, "洗澡后称重", 11.9f),
            Triple(6, "疫苗加强后复查", 12.1f),
            Triple(1, "日常称重", 12.2f),
        ).mapIndexed { i, (days, title, weight) ->
            PetRecord(
                "demo_record_$i", key, "DAILY", "health", daysAgo(days), title, "", "开心",
                listOf("称重"), emptyList(), "", mapOf("weight" to weight), false
            )
        }
    }

    /**
     * Four samples share the CLEAN type. Each sample's time is counted back from now, like every
     * other sample here.
     */
    fun schedules(key: String): List<CareSchedule> {
        if (key != KEY) return emptyList()
        return listOf(
            CareSchedule("demo_schedule_0", key, "CLEAN", "洗澡", daysAgo(10), 21, false),
            CareSchedule("demo_schedule_1", key, "CLEAN", "指甲", daysAgo(16), 14, false),
            CareSchedule("demo_schedule_2", key, "CLEAN", "耳道清洁", daysAgo(2), 7, false),
            CareSchedule("demo_schedule_3", key, "CLEAN", "肛门腺", daysAgo(5), 30, false),
        )
    }

    fun habits(key: String): List<HabitCheck> {
        if (key != KEY) return emptyList()
        // Five days times two habits gives ten checks. Days 3 and 6 and later are absent, leaving
        // a gap. Each id joins the habit and the day, so it is unique.
        return listOf(0, 1, 2, 4, 5).flatMap { days ->
            listOf("散步", "刷牙").map { habit ->
                HabitCheck("demo_habit_${habit}_$days", key, habit, dayKey(days), daysAgo(days))
            }
        }
    }

    /**
     * Each drawable id becomes an android.resource URI under the app's package.
     */
    fun photos(key: String): List<PetPhoto> {
        if (key != KEY) return emptyList()
        return listOf(
            R.drawable.img_photo_dog_tuoruisi_01,
            R.drawable.img_photo_dog_tuoruisi_02,
            R.drawable.img_photo_dog_tuoruisi_03,
            R.drawable.img_photo_dog_tuoruisi_04,
        ).map { PetPhoto("android.resource://com.ralrorix.petinfohelper/$it") }
    }

    /**
     * Only the first milestone has its boolean set to true.
     */
    fun milestones(key: String): List<PetMilestone> {
        if (key != KEY) return emptyList()
        return listOf(
            PetMilestone("demo_milestone_0", key, "到家第一天", daysAgo(27), "", 3, true, ""),
            PetMilestone("demo_milestone_1", key, "学会坐下", daysAgo(15), "", 3, false, ""),
            PetMilestone("demo_milestone_2", key, "完成基础免疫", daysAgo(6), "", 4, false, ""),
        )
    }

    /**
     * This method checks key only to decide whether to return samples, and stamps the cases with
     * the babyId given.
     */
    fun cases(key: String, babyId: String): List<PetMedicalCase> {
        if (key != KEY) return emptyList()
        return listOf(
            PetMedicalCase("demo_case_0", babyId, daysAgo(6), "社区宠物医院", "", "疫苗加强", "", "", 120f, 0L),
            PetMedicalCase("demo_case_1", babyId, daysAgo(24), "社区宠物医院", "", "软便两天", "", "", 85.5f, 0L),
        )
    }

    /**
     * The single sample targets 12.5 for "weight", starting 27 days ago, the same day as the first
     * sample record.
     */
    fun targets(key: String, babyId: String): List<PetGrowthTarget> {
        if (key != KEY) return emptyList()
        return listOf(PetGrowthTarget("demo_target_0", babyId, "weight", 12.5f, daysAgo(27), false))
    }

    /**
     * The course started 3 days ago.
     */
    fun courses(key: String, babyId: String): List<PetMedCourse> {
        if (key != KEY) return emptyList()
        return listOf(PetMedCourse("demo_course_0", babyId, "益生菌", "1 袋", 1, 7, daysAgo(3), 3, false))
    }

    /**
     * Any scene other than TRAVEL or CLINIC gives an empty list.
     */
    fun prepItems(key: String, babyId: String, scene: String): List<PetPrepItem> {
        if (key != KEY) return emptyList()
        val titles = when (scene) {
            "TRAVEL" -> listOf("折叠碗", "饮水瓶", "牵引绳", "拾便袋")
            "CLINIC" -> listOf("症状怎么开始的", "最近饮食", "正在吃的药")
            else -> emptyList()
        }
        // Only the first item in each scene has its flag set. The last argument is the item's
        // position in the list.
        return titles.mapIndexed { i, title ->
            PetPrepItem("demo_prep_${scene}_$i", babyId, scene, title, "", i == 0, i)
        }
    }

    /** Record counts for each of the last 28 days, keyed "yyyy-MM-dd". */
    fun heatmapCounts(key: String): Map<String, Int> {
        if (key != KEY) return emptyMap()
        // The seven counts repeat every seven days. Day 0 gives 1, day 4 gives 3, and day 7 gives
        // 1 again, so 28 days cycle through the pattern four times.
        val pattern = listOf(1, 0, 2, 1, 3, 0, 1)
        return (0 until 28).associate { days -> dayKey(days) to pattern[days % pattern.size] }
    }
}
