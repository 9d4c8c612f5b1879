/*
 * Rule tests for the toolbox helpers, run under Robolectric. They cover seasonal scoring and
 * grading, PetSeasonalStore keys, archive receipts from MockSeasonalSyncRepository, medicine
 * expiry status and seeding, breed baselines, breed care drafts and knowledge filtering. Most
 * tests call an engine function directly and compare its return value.
 */
package com.ralrorix.petinfohelper.toolbox

import com.ralrorix.petinfohelper.data.LocalKnowledge
import com.ralrorix.petinfohelper.data.MockSeasonalSyncRepository
import com.ralrorix.petinfohelper.util.MedicineExpiryEngine
import com.ralrorix.petinfohelper.util.MedicineExpiryEngine.MedicineCategory
import com.ralrorix.petinfohelper.util.MedicineExpiryEngine.MedicineStatus
import com.ralrorix.petinfohelper.util.PetBreedBaseline
import com.ralrorix.petinfohelper.util.PetBreedCareGenerator
import com.ralrorix.petinfohelper.util.PetMedicineStore
import com.ralrorix.petinfohelper.util.PetSeasonalStore
import com.ralrorix.petinfohelper.util.SeasonalCareEngine
import com.ralrorix.petinfohelper.util.SeasonalCareEngine.CareGrade
import com.ralrorix.petinfohelper.util.SeasonalCareEngine.Season
import com.ralrorix.petinfohelper.util.SeasonalCareEngine.SeasonalArchiveRecord
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ToolboxRulesTest {
    private val day = 86_400_000L

    @Test
    fun seasonalScoreAndGradeFollowDoneTasks() {
        val ids = SeasonalCareEngine.tasksFor(Season.SUMMER, "dog").map { it.id }
        val results = (0..6).map { SeasonalCareEngine.evaluate(Season.SUMMER, "dog", ids.take(it).toSet()) }
        // The score is the done share of 6, rounded: 1/6 → 16.7 → 17, 2/6 → 33.3 → 33, 5/6 → 83.3
        // → 83.
        assertEquals(listOf(0, 17, 33, 50, 67, 83, 100), results.map { it.hazardScore })
        // At the tested points, scores 0 and 17 are C, 33 and 50 are B, 67 and 83 are A, and 100
        // is S.
        val grades = listOf(CareGrade.C, CareGrade.C, CareGrade.B, CareGrade.B, CareGrade.A, CareGrade.A, CareGrade.S)
        assertEquals(grades, results.map { it.grade })
        assertTrue(results[6].highRiskUnchecked.isEmpty())
        // Ids of other seasons or species do not count; open titles keep checklist order.
        val stray = SeasonalCareEngine.evaluate(Season.SUMMER, "dog", setOf("su_cat_1", "wi_dog_1", ids[5]))
        // Only ids[5] belongs to summer dog tasks, so one task counts and the other five titles
        // stay open.
        assertEquals(1, stray.completedTasks)
        assertEquals(SeasonalCareEngine.tasksFor(Season.SUMMER, "dog").take(5).map { it.title }, stray.highRiskUnchecked)
        // Species: "cat" after trimming or any text with 猫; everything else is a dog.
        assertEquals(SeasonalCareEngine.PetSpeciesKind.CAT, SeasonalCareEngine.evaluate(Season.SUMMER, " Cat ", emptySet()).species)
        assertTrue(SeasonalCareEngine.tasksFor(Season.WINTER, "布偶猫").all { it.id.startsWith("wi_cat") })
        assertTrue(SeasonalCareEngine.tasksFor(Season.WINTER, "other").all { it.id.startsWith("wi_dog") })
        // The months are 1-based: 2 and 12 map to winter, 3 to spring, 6 to summer and 11 to
        // autumn.
        assertEquals(listOf(Season.WINTER, Season.SPRING, Season.SUMMER, Season.AUTUMN, Season.WINTER),
            listOf(2, 3, 6, 11, 12).map { SeasonalCareEngine.detectSeason(it) })
    }

    @Test
    fun seasonalStoreKeysByPetYearAndSeason() {
        PetSeasonalStore.toggleTask("p1", 2026, Season.AUTUMN, "a")
        PetSeasonalStore.toggleTask("p1", 2026, Season.AUTUMN, "b")
        // Toggling an id twice removes it, so a, b, a leaves only b.
        PetSeasonalStore.toggleTask("p1", 2026, Season.AUTUMN, "a")
        assertEquals(setOf("b"), PetSeasonalStore.getCheckedIds("p1", 2026, Season.AUTUMN))
        assertTrue(PetSeasonalStore.getCheckedIds("p1", 2025, Season.AUTUMN).isEmpty())
        assertTrue(PetSeasonalStore.getCheckedIds("p1", 2026, Season.WINTER).isEmpty())
        assertTrue(PetSeasonalStore.getCheckedIds("p2", 2026, Season.AUTUMN).isEmpty())
        // A blank pet id is stored under default_pet.
        PetSeasonalStore.toggleTask("  ", 2026, Season.AUTUMN, "x")
        assertEquals(setOf("x"), PetSeasonalStore.getCheckedIds("default_pet", 2026, Season.AUTUMN))

        PetSeasonalStore.saveNote("p1", 2026, Season.AUTUMN, "  旧  ")
        PetSeasonalStore.saveNote("p1", 2026, Season.AUTUMN, " 新 ")
        // The note is trimmed, and the later save overwrites the earlier one.
        assertEquals("新", PetSeasonalStore.getNote("p1", 2026, Season.AUTUMN))
        assertEquals("", PetSeasonalStore.getNote("p1", 2026, Season.SPRING))

        fun rec(id: String, season: Season, at: Long) =
            SeasonalArchiveRecord(id, "p1", 2026, season.code, emptyList(), "", 0f, 0, "C级", "待启动排查", "SSN-$id", at)
        PetSeasonalStore.saveArchive(rec("1", Season.AUTUMN, 100))
        PetSeasonalStore.saveArchive(rec("2", Season.AUTUMN, 300))
        PetSeasonalStore.saveArchive(rec("3", Season.WINTER, 500))
        // The latest archive is chosen by time, 300 over 100, within the pet, year and season. The
        // winter record is never returned for autumn.
        assertEquals("SSN-2", PetSeasonalStore.getLatestArchive("p1", 2026, Season.AUTUMN)?.receiptNo)
        assertNull(PetSeasonalStore.getLatestArchive("p1", 2026, Season.SPRING))
        PetSeasonalStore.saveArchive(rec("4", Season.SPRING, 700).copy(babyId = " p1 "))
        // Surrounding spaces in the stored pet id are ignored when matching.
        assertEquals("SSN-4", PetSeasonalStore.getLatestArchive("p1", 2026, Season.SPRING)?.receiptNo)
    }

    @Test
    fun archiveReceiptAndSummary() = runBlocking {
        val now = System.currentTimeMillis()
        val eval = SeasonalCareEngine.evaluate(Season.SPRING, "cat", setOf("sp_cat_1", "sp_cat_2", "sp_cat_3", "sp_cat_4"))
        val r = MockSeasonalSyncRepository.submitSeasonArchive(2026, Season.SPRING, " ", "cat", eval, " 喝水 ", now, 0L)
        val dayText = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(now))
        // The receipt's middle part is the submission instant formatted as yyyyMMdd.
        assertTrue(r.receiptNo, r.receiptNo.matches(Regex("SSN-$dayText-[0-9A-F]{4}")))
        assertEquals(now, r.syncedAt)
        // A blank pet name becomes the default label with a species tag, and the trimmed note is
        // appended.
        assertEquals("2026年 春 · 焕毛驱虫季 · 爱宠（猫咪） · 完成 4/6 · 得分 67 分（A级） · 备注：喝水", r.summary)
        val noNote = MockSeasonalSyncRepository.submitSeasonArchive(2026, Season.SPRING, "豆豆", "dog", eval, "  ", now, 0L)
        // A blank note leaves out the note segment.
        assertFalse(noNote.summary.contains("备注"))
        assertTrue(noNote.summary.contains("豆豆（犬类）"))
    }

    @Test
    fun medicineStatusBranches() {
        // Now is 1000 days in milliseconds, and each item expires expireIn after it, with 5 doses
        // by default.
        val now = 1_000L * day
        fun status(expireIn: Long, doses: Int = 5) = MedicineExpiryEngine.evaluateStatus(
            MedicineExpiryEngine.PetMedicineItem("i", "p", "药", MedicineCategory.OTHER, doses, "支", now + expireIn), now)
        assertEquals(MedicineStatus.EXPIRED to "已过期", status(0).let { it.status to it.statusText })
        // 36 hours past expiry shows 1 day, so partial days round down.
        assertEquals("已过期 1 天", status(-36 * 3_600_000L).statusText)
        assertEquals(MedicineStatus.EXPIRING_SOON to "30 天内临期", status(30 * day).let { it.status to it.statusText })
        // 1 ms left shows 1 day, so remaining time rounds up.
        assertEquals("1 天内临期", status(1).statusText)
        // Expiry wins over stock: 0 doses and 10 days left is still EXPIRING_SOON.
        assertEquals(MedicineStatus.EXPIRING_SOON, status(10 * day, 0).status)
        // 30 days left is still expiring soon, while 30 days plus 1 ms is healthy.
        assertEquals(MedicineStatus.HEALTHY, status(30 * day + 1).status)
        // One dose with 40 days left is low stock.
        assertEquals(MedicineStatus.LOW_STOCK to "余量仅 1 支", status(40 * day, 1).let { it.status to it.statusText })
    }

    @Test
    fun medicineSeedsOncePerPetAndSummarizesAlerts() {
        // The pet id is trimmed, so the seeds land under m1.
        PetMedicineStore.ensureSeeded(" m1 ")
        val seeded = PetMedicineStore.getAll("m1")
        assertEquals(6, seeded.size)
        val summary = PetMedicineStore.alertSummary("m1")
        // The six seeds give one expired, one expiring and one low-stock item, for three alerts.
        assertEquals(listOf(6, 1, 1, 1, 3), summary.run { listOf(totalCount, expiredCount, expiringSoonCount, lowStockCount, totalAlertCount) })
        // Evaluated items list alerts first: expired, then expiring, then low stock.
        assertEquals(listOf(MedicineStatus.EXPIRED, MedicineStatus.EXPIRING_SOON, MedicineStatus.LOW_STOCK),
            PetMedicineStore.getEvaluated("m1").take(3).map { it.status })
        assertTrue(PetMedicineStore.getAll("m2").isEmpty())

        seeded.forEach { PetMedicineStore.delete(it.id) }
        // Seeding again after the seeds were deleted adds nothing back.
        PetMedicineStore.ensureSeeded("m1")
        assertTrue(PetMedicineStore.getAll("m1").isEmpty())
        assertEquals(0, PetMedicineStore.alertSummary("m1").totalAlertCount)
    }

    @Test
    fun breedBaselineMatchesProfileSpecies() {
        assertEquals("参考体重 10.0–14.0 kg · 寿命 12–15 年 · 运动 ≥45 分/日", PetBreedBaseline.summaryLine("dog", "小柯基"))
        // An unmatched dog breed gets the 金毛 entry, and a blank cat breed gets 英短.
        assertEquals("金毛", PetBreedBaseline.match("dog", "泰迪")?.breedKeyword)
        assertEquals("英短", PetBreedBaseline.match("cat", "")?.breedKeyword)
        assertEquals("垂耳", PetBreedBaseline.match("other", "侏儒兔")?.breedKeyword)
        // A breed with no match for the other species falls back to the vet-baseline text.
        assertEquals("可参考兽医建立个体基线", PetBreedBaseline.summaryLine("other", "仓鼠"))
    }

    @Test
    fun breedCareDraftsBySpeciesAndGroup() {
        fun titles(group: String, species: String) = PetBreedCareGenerator.drafts(group, species).map { it.title }
        assertEquals(7, titles("", "dog").size)
        assertTrue(titles("", "dog").contains("挤肛门腺"))
        assertEquals(6, titles("", "cat").size)
        // A group naming cats or rabbits overrides the dog species with the cat list, and a
        // small-pet group gives the four-item list.
        assertEquals(titles("", "cat"), titles("猫兔", "dog"))
        assertEquals(listOf("笼舍清洁", "指甲", "称重", "驱虫检查"), titles("", "other"))
        assertEquals(titles("", "other"), titles("小宠·兔", "dog"))
    }

    @Test
    fun knowledgeFilterBySeasonAndCategoryName() {
        fun ids(season: String?, names: Set<String>) = LocalKnowledge.filterArticles(season, names).map { it.id }
        assertEquals(listOf("local-009", "local-011"), ids("秋", setOf("猫咪照顾", "健康档案")))
        // "全部" and null both mean any season, and an empty name set means any category, so all 16
        // articles are returned.
        assertEquals(16, ids("全部", emptySet()).size)
        assertEquals(16, ids(null, emptySet()).size)
        assertEquals(4, ids("全部", setOf("狗狗照顾")).size)
        // Categories are matched by display name, so an id-like name matches none, and an unknown
        // season name returns nothing.
        assertTrue(ids("春", setOf("dog-care")).isEmpty())
        assertTrue(ids("四季", emptySet()).isEmpty())
    }
}
