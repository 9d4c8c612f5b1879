/*
 * Robolectric tests of the local stores. They cover current-pet selection in PetProfileStore; prep
 * items, cases and medication courses in PetLocalStore; starter-data clearing; and PetSpineStore's
 * family roles, reminders, operation log, memorials and quiet hours. Each test writes through a
 * store and reads back through it, checking ordering, replace-by-id and per-pet filtering. The
 * first assertion of profilesAndCurrentPet shows that a test begins with an empty store.
 */
package com.ralrorix.petinfohelper.store

import com.ralrorix.petinfohelper.data.FamilyMemberProfile
import com.ralrorix.petinfohelper.data.FamilyRole
import com.ralrorix.petinfohelper.data.PetMedCourse
import com.ralrorix.petinfohelper.data.PetMedicalCase
import com.ralrorix.petinfohelper.data.PetPrepItem
import com.ralrorix.petinfohelper.data.PetProfile
import com.ralrorix.petinfohelper.data.PetReminderItem
import com.ralrorix.petinfohelper.util.MMKVStore
import com.ralrorix.petinfohelper.util.MedicineExpiryEngine
import com.ralrorix.petinfohelper.util.PetLocalStore
import com.ralrorix.petinfohelper.util.PetMedicineStore
import com.ralrorix.petinfohelper.util.PetPrepSeeds
import com.ralrorix.petinfohelper.util.PetProfileStore
import com.ralrorix.petinfohelper.util.PetSpineStore
import com.ralrorix.petinfohelper.util.PetStarterSeed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PetStoresTest {

    /**
     * The name defaults to the id, so profiles are told apart by either.
     */
    private fun pet(id: String, default: Boolean = false, name: String = id) =
        PetProfile(id, name, "dog", "柯基", 1, 0L, 12.5f, 30f, false, emptyList(), "", default)

    /**
     * Items start not done, and order is the sort key checked below.
     */
    private fun prep(id: String, pet: String, scene: String, title: String, order: Int, note: String = "") =
        PetPrepItem(id, pet, scene, title, note, false, order)

    @Test
    fun profilesAndCurrentPet() {
        assertNull(PetProfileStore.getCurrentProfile())
        PetProfileStore.saveProfile(pet("a"))
        PetProfileStore.saveProfile(pet("b"))
        // When no profile is marked default, the first one saved counts as current.
        assertEquals("a", PetProfileStore.getCurrentProfile()?.id) // none marked: the first one
        PetProfileStore.saveProfile(pet("c", default = true))
        // setCurrent("b") clears c's default flag and moves it to b. The unknown id that follows
        // leaves b as the default, as the next assertion shows.
        PetProfileStore.setCurrent("b")
        PetProfileStore.setCurrent("unknown")
        assertEquals(listOf("b"), PetProfileStore.profiles.filter { it.isDefault }.map { it.id })
        // Saving an existing id replaces it in place and a default profile becomes the only one.
        PetProfileStore.saveProfile(pet("a", default = true, name = "阿花"))
        // The replaced profile keeps its position, so the order stays a, b, c.
        assertEquals(listOf("a", "b", "c"), PetProfileStore.profiles.map { it.id })
        assertEquals(listOf("a"), PetProfileStore.profiles.filter { it.isDefault }.map { it.id })
        assertEquals("阿花", PetProfileStore.getCurrentProfile()?.name)
    }

    @Test
    fun prepItemsAndCasesPerPet() {
        // The items are added out of order. getPrepItems keeps only the given pet and scene and
        // sorts by order, so x1 (1) comes before x2 (2).
        PetLocalStore.addPrepItem(prep("x2", "p1", "TRAVEL", "水", 2))
        PetLocalStore.addPrepItem(prep("x1", "p1", "TRAVEL", "粮", 1))
        PetLocalStore.addPrepItem(prep("y", "p2", "TRAVEL", "绳", 0))
        PetLocalStore.addPrepItem(prep("z", "p1", "CLINIC", "药", 0))
        assertEquals(listOf("x1", "x2"), PetLocalStore.getPrepItems("p1", "TRAVEL").map { it.id })
        // Only the item with that id changes, so p2's item stays not done.
        PetLocalStore.setPrepDone("x2", true)
        assertEquals(listOf(false, true), PetLocalStore.getPrepItems("p1", "TRAVEL").map { it.done })
        assertFalse(PetLocalStore.getPrepItems("p2", "TRAVEL").single().done)
        // Only items matching the predicate are removed, so p2's TRAVEL item and p1's CLINIC item
        // remain.
        PetLocalStore.removePrepItems { it.babyId == "p1" && it.scene == "TRAVEL" }
        assertTrue(PetLocalStore.getPrepItems("p1", "TRAVEL").isEmpty())
        assertEquals(listOf("y", "z"), (PetLocalStore.getPrepItems("p2", "TRAVEL") + PetLocalStore.getPrepItems("p1", "CLINIC")).map { it.id })

        fun case(id: String, pet: String, at: Long) = PetMedicalCase(id, pet, at, "医院", "", "咳嗽", "", "", 0f, 0L)
        PetLocalStore.addCase(case("old", "p1", 1_000L))
        PetLocalStore.addCase(case("new", "p1", 5_000L))
        PetLocalStore.addCase(case("other", "p2", 9_000L))
        // Cases are filtered by pet and listed newest first: 5000 before 1000.
        assertEquals(listOf("new", "old"), PetLocalStore.getCases("p1").map { it.id })
    }

    @Test
    fun courseDoseCountsAndUnknownId() {
        val course = PetMedCourse("c1", "p1", "阿莫西林", "半片", 2, 1, 0L, 0, false)
        PetLocalStore.addCourse(course)
        // taken goes from 0 to 1 in the returned course, and the stored course agrees. An unknown
        // id returns null and leaves the count at 1.
        assertEquals(1, PetLocalStore.takeCourseDose("c1")?.taken)
        assertNull(PetLocalStore.takeCourseDose("nope"))
        assertEquals(1, PetLocalStore.getCourses("p1").single().taken)
        // Saving the same id again replaces the course instead of adding one.
        PetLocalStore.addCourse(course.copy(drug = "头孢"))
        assertEquals(listOf("头孢"), PetLocalStore.getCourses("p1").map { it.drug })
    }

    @Test
    fun starterClearKeepsUserItemsAndOtherPets() {
        PetPrepSeeds.ensureForBaby("p1")
        PetPrepSeeds.ensureForBaby("p2")
        PetMedicineStore.ensureSeeded("p1")
        // These user items use orders 99 and 100, past the seeded items, and one of them carries a
        // note.
        PetLocalStore.addPrepItem(prep("mine", "p1", "TRAVEL", "水壶", 99))
        PetLocalStore.addPrepItem(prep("noted", "p1", "TRAVEL", "饮用水", 100, note = "两瓶"))
        PetMedicineStore.addOrUpdate(
            MedicineExpiryEngine.PetMedicineItem(
                "my_med", "p1", "耳漂", MedicineExpiryEngine.MedicineCategory.EAR_CARE, 3, expireAtMillis = 0L
            )
        )
        // More than one medicine confirms that the starter seeds went in beside my_med.
        assertTrue(PetMedicineStore.getAll("p1").size > 1)

        PetStarterSeed.clearStarter("p1")
        // Seeding again on the next page draw must not bring the starter data back.
        PetPrepSeeds.ensureForBaby("p1")
        PetMedicineStore.ensureSeeded("p1")
        val scenes = listOf("TRAVEL", "BOARDING", "NEWBIE", "CLINIC")
        // Across all four scenes, only the two user items remain, in scene-then-order sequence.
        assertEquals(listOf("mine", "noted"), scenes.flatMap { PetLocalStore.getPrepItems("p1", it) }.map { it.id })
        assertEquals(listOf("my_med"), PetMedicineStore.getAll("p1").map { it.id })
        // Clearing p1 leaves p2's 9 seeded TRAVEL items untouched.
        assertEquals(9, PetLocalStore.getPrepItems("p2", "TRAVEL").size)
    }

    @Test
    fun familyMembersAndRoleGate() {
        // The default state holds four members with ADMIN active. ADMIN and family may view
        // medical and billing data, while walker and boarder may not.
        assertEquals(FamilyRole.ADMIN, PetSpineStore.activeRole())
        assertEquals(
            listOf("member_admin", "member_family", "member_walker", "member_boarder"),
            PetSpineStore.readMembers().map { it.id },
        )
        assertTrue(PetSpineStore.canViewMedicalAndBilling())
        PetSpineStore.setActiveMember("member_walker")
        assertEquals(FamilyRole.WALKER, PetSpineStore.activeRole())
        assertFalse(PetSpineStore.canViewMedicalAndBilling())
        PetSpineStore.setActiveMember("member_family")
        assertTrue(PetSpineStore.canViewMedicalAndBilling())
        PetSpineStore.setActiveMember("member_boarder")
        assertFalse(PetSpineStore.canViewMedicalAndBilling())

        // A stored member keeps its name when the defaults are filled in; an unknown member or an
        // unknown role name falls back to ADMIN.
        PetSpineStore.saveMembers(listOf(FamilyMemberProfile("member_walker", "阿姨", "CAPTAIN")))
        PetSpineStore.setActiveMember("member_walker")
        assertEquals(FamilyRole.ADMIN, PetSpineStore.activeRole())
        assertEquals("阿姨", PetSpineStore.readMembers().single { it.id == "member_walker" }.name)
        assertEquals(4, PetSpineStore.readMembers().size)
        PetSpineStore.setActiveMember("member_ghost")
        assertEquals(FamilyRole.ADMIN, PetSpineStore.activeRole())
    }

    @Test
    fun remindersDoneSnoozeAndOperationLog() {
        // A fixed instant keeps due times independent of the machine clock.
        val now = 1_700_000_000_000L
        val day = 86_400_000L
        // The active member is recorded as the author of each logged operation.
        PetSpineStore.setActiveMember("member_walker")
        PetSpineStore.addReminder(PetReminderItem("r2", "p1", "喂药", now + 3_600_000, false, 0))
        PetSpineStore.addReminder(PetReminderItem("r1", "p1", "驱虫", now - 1_000, false, 0))
        PetSpineStore.addReminder(PetReminderItem("r3", "p1", "体检", now + 2 * day, false, 0))
        PetSpineStore.addReminder(PetReminderItem("r4", "p2", "洗澡", now, false, 0))
        // The list is filtered by pet and sorted by due time: r1 at −1 s, r2 at +1 h, r3 at +2 d.
        // An empty pet id returns all four reminders.
        assertEquals(listOf("r1", "r2", "r3"), PetSpineStore.reminders("p1").map { it.id })
        assertEquals(4, PetSpineStore.reminders("").size)
        // r3, two days out, is excluded.
        assertEquals(listOf("r1", "r2"), PetSpineStore.todayDue("p1", now).map { it.id })

        // r1 leaves the due list once done. r2 is left out until the instant passed in reaches its
        // snooze time, at now + 10 min.
        PetSpineStore.completeReminder("r1")
        PetSpineStore.snoozeReminder("r2", now + 600_000)
        assertTrue(PetSpineStore.todayDue("p1", now).isEmpty())
        assertEquals(listOf("r2"), PetSpineStore.todayDue("p1", now + 600_000).map { it.id })
        // A completed reminder stays listed in its place, flagged done.
        assertTrue(PetSpineStore.reminders("p1").first().done)

        // Adding the same id again updates the reminder instead of doubling it.
        PetSpineStore.addReminder(PetReminderItem("r3", "p1", "年度体检", now + 2 * day, false, 0))
        // The update keeps r3's position. The newest log entry holds the active member, the action
        // and the new title as its detail.
        assertEquals(listOf("驱虫", "喂药", "年度体检"), PetSpineStore.reminders("p1").map { it.title })
        val log = PetSpineStore.operationLogs().first()
        assertEquals(listOf("member_walker", "添加提醒", "年度体检"), listOf(log.memberId, log.action, log.detail))
    }

    @Test
    fun memorialLogCapAndQuietHours() {
        // Archiving the same pet twice keeps one memorial, holding the later day.
        PetSpineStore.archiveMemorial("p1", "2024-05-01")
        PetSpineStore.archiveMemorial("p1", "2024-06-01")
        assertTrue(PetSpineStore.isMemorial("p1"))
        assertFalse(PetSpineStore.isMemorial("p2"))
        assertEquals(listOf("2024-06-01"), PetSpineStore.memorials().map { it.day })
        assertEquals("纪念档案", PetSpineStore.operationLogs().first().action)

        // After 205 entries with 130-character details, the log holds 200. The default read
        // returns 30, newest first, and details are cut to 120 characters.
        repeat(205) { PetSpineStore.logOp("op$it", "x".repeat(130)) }
        assertEquals(200, PetSpineStore.operationLogs(500).size)
        assertEquals(30, PetSpineStore.operationLogs().size)
        val newest = PetSpineStore.operationLogs(1).single()
        assertEquals("op204", newest.action)
        assertEquals(120, newest.detail.length)

        // Quiet hours read back as null until set. They are stored as a comma-separated string
        // under spine_dnd_quiet, and a value with one part, a non-numeric part or three parts
        // reads back as null.
        assertNull(PetSpineStore.quietHours())
        PetSpineStore.setQuietHours(22, 7)
        assertEquals(22 to 7, PetSpineStore.quietHours())
        for (bad in listOf("22", "a,7", "22,7,1")) {
            MMKVStore.putString("spine_dnd_quiet", bad)
            assertNull(bad, PetSpineStore.quietHours())
        }
    }
}
