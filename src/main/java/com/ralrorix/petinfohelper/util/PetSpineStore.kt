/*
 * Keeps family members, the active member, pet reminders, memorial entries, an operation log and
 * quiet hours in MMKV, with each list stored as a Gson JSON string under its own key. Reads always
 * go through readList and writes always replace the whole list through writeList. Role lookups and
 * logOp call ensureDefaultMember first, so the four default members exist before anything reads
 * them. Adding a reminder and archiving a memorial also append an operation log entry for the
 * active member.
 */
package com.ralrorix.petinfohelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralrorix.petinfohelper.data.FamilyMemberProfile
import com.ralrorix.petinfohelper.data.FamilyRole
import com.ralrorix.petinfohelper.data.OperationLogEntry
import com.ralrorix.petinfohelper.data.PetMemorialEntry
import com.ralrorix.petinfohelper.data.PetReminderItem
import java.util.UUID

/**
 * 家庭角色、提醒收件箱、纪念档案与操作日志，以 JSON 列表存于 MMKV。
 */
object PetSpineStore {

    private val gson = Gson()
    private const val KEY_MEMBERS = "spine_family_members"
    private const val KEY_ACTIVE_MEMBER = "spine_active_member"
    private const val KEY_REMINDERS = "spine_reminders"
    private const val KEY_MEMORIAL = "spine_memorial"
    private const val KEY_OP_LOG = "spine_op_log"
    private const val KEY_DND = "spine_dnd_quiet"

    /**
     * Missing default ids are added, and stored entries for existing ids are kept. When anything
     * is added, the saved list holds exactly the four default ids in this fixed order.
     */
    fun ensureDefaultMember() {
        val defaults = listOf(
            FamilyMemberProfile("member_admin", "管理员", FamilyRole.ADMIN.name),
            FamilyMemberProfile("member_family", "家人", FamilyRole.MEMBER.name),
            FamilyMemberProfile("member_walker", "遛狗员", FamilyRole.WALKER.name),
            FamilyMemberProfile("member_boarder", "寄养人", FamilyRole.BOARDER.name),
        )
        val existing = readMembers().associateBy { it.id }
        var changed = false
        val acc = existing.toMutableMap()
        defaults.forEach { d ->
            if (!acc.containsKey(d.id)) {
                acc[d.id] = d
                changed = true
            }
        }
        if (acc.isEmpty()) {
            saveMembers(defaults)
            MMKVStore.putString(KEY_ACTIVE_MEMBER, "member_admin")
        } else if (changed) {
            saveMembers(defaults.map { acc[it.id] ?: it })
            if (activeMemberId().isBlank()) {
                MMKVStore.putString(KEY_ACTIVE_MEMBER, "member_admin")
            }
        }
    }

    fun readMembers(): List<FamilyMemberProfile> = readList(KEY_MEMBERS)

    fun saveMembers(list: List<FamilyMemberProfile>) = writeList(KEY_MEMBERS, list)

    /**
     * A blank stored id falls back to member_admin, so callers always get a non-blank id.
     */
    fun activeMemberId(): String =
        MMKVStore.getString(KEY_ACTIVE_MEMBER).ifBlank { "member_admin" }

    fun setActiveMember(id: String) = MMKVStore.putString(KEY_ACTIVE_MEMBER, id)

    /**
     * An active id with no matching member, or a role string that FamilyRole does not recognise,
     * resolves to ADMIN.
     */
    fun activeRole(): FamilyRole {
        ensureDefaultMember()
        val id = activeMemberId()
        val m = readMembers().find { it.id == id }
        return runCatching { FamilyRole.valueOf(m?.role ?: FamilyRole.ADMIN.name) }
            .getOrDefault(FamilyRole.ADMIN)
    }

    fun canViewMedicalAndBilling(): Boolean = activeRole().let {
        it == FamilyRole.ADMIN || it == FamilyRole.MEMBER
    }

    /**
     * A blank babyId returns reminders for every pet, sorted by dueAt with the earliest first.
     */
    fun reminders(babyId: String): List<PetReminderItem> =
        readList<PetReminderItem>(KEY_REMINDERS)
            .filter { it.babyId == babyId || babyId.isBlank() }
            .sortedBy { it.dueAt }

    /**
     * Removing any item with the same id first makes re-adding an update rather than a duplicate.
     * Append order does not matter because reminders() sorts on read.
     */
    fun addReminder(item: PetReminderItem) {
        val list = readList<PetReminderItem>(KEY_REMINDERS).toMutableList()
        list.removeAll { it.id == item.id }
        list.add(item)
        writeList(KEY_REMINDERS, list)
        logOp("添加提醒", item.title)
    }

    /**
     * If no reminder has this id, the list is rewritten unchanged.
     */
    fun completeReminder(id: String) {
        val list = readList<PetReminderItem>(KEY_REMINDERS)
        val next = list.map { if (it.id == id) it.copy(done = true) else it }
        writeList(KEY_REMINDERS, next)
    }

    fun snoozeReminder(id: String, untilMs: Long) {
        val list = readList<PetReminderItem>(KEY_REMINDERS)
        val next = list.map { if (it.id == id) it.copy(snoozeUntil = untilMs) else it }
        writeList(KEY_REMINDERS, next)
    }

    /**
     * A reminder is included if it is not done, is overdue or due within the next 86,400,000 ms,
     * and has no snooze still running. For example, with now=0, a reminder with dueAt=90,000,000
     * is excluded, and so is one with snoozeUntil=5.
     */
    fun todayDue(babyId: String, now: Long = System.currentTimeMillis()): List<PetReminderItem> =
        reminders(babyId).filter { r ->
            !r.done && r.dueAt <= now + 24 * 60 * 60 * 1000 &&
                (r.snoozeUntil <= now)
        }

    fun memorials(): List<PetMemorialEntry> = readList(KEY_MEMORIAL)

    fun isMemorial(babyId: String): Boolean = memorials().any { it.babyId == babyId }

    /**
     * Each babyId has at most one entry, so archiving again replaces it with a new timestamp and
     * day.
     */
    fun archiveMemorial(babyId: String, day: String) {
        val list = memorials().filter { it.babyId != babyId }.toMutableList()
        list.add(PetMemorialEntry(babyId, System.currentTimeMillis(), day))
        writeList(KEY_MEMORIAL, list)
        logOp("纪念档案", babyId)
    }

    /**
     * New entries go to the front and the list is capped at 200, so operationLogs takes the newest
     * entries first. The detail is cut to 120 characters.
     */
    fun logOp(action: String, detail: String) {
        ensureDefaultMember()
        val entry = OperationLogEntry(
            UUID.randomUUID().toString(),
            activeMemberId(),
            action,
            detail.take(120),
            System.currentTimeMillis(),
        )
        val cur = readList<OperationLogEntry>(KEY_OP_LOG).toMutableList()
        cur.add(0, entry)
        writeList(KEY_OP_LOG, cur.take(200))
    }

    fun operationLogs(limit: Int = 30): List<OperationLogEntry> =
        readList<OperationLogEntry>(KEY_OP_LOG).take(limit)

    fun setQuietHours(startHour: Int, endHour: Int) {
        MMKVStore.putString(KEY_DND, "$startHour,$endHour")
    }

    /**
     * A stored value of "22,7" gives Pair(22, 7). A blank value, a wrong number of parts, or a
     * non-integer part gives null.
     */
    fun quietHours(): Pair<Int, Int>? {
        val s = MMKVStore.getString(KEY_DND)
        if (s.isBlank()) return null
        val parts = s.split(",")
        if (parts.size != 2) return null
        val a = parts[0].toIntOrNull() ?: return null
        val b = parts[1].toIntOrNull() ?: return null
        return Pair(a, b)
    }

    /**
     * T is reified so that the TypeToken keeps the element type. A parse failure or a null result
     * gives an empty list.
     */
    private inline fun <reified T> readList(key: String): List<T> {
        val raw = MMKVStore.getString(key)
        if (raw.isBlank()) return emptyList()
        val type = object : TypeToken<List<T>>() {}.type
        return runCatching {
            gson.fromJson<List<T>>(raw, type)
        }.getOrNull().orEmpty()
    }

    private fun <T> writeList(key: String, list: List<T>) {
        MMKVStore.putString(key, gson.toJson(list))
    }
}
