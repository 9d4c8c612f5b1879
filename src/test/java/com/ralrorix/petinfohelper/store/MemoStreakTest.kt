/*
 * Checks PetMemoStore's count of consecutive calendar days that have memo records. The clock comes
 * from SystemClock, which the test sets. The run may end today or yesterday, and a day with no
 * record ends it.
 */
package com.ralrorix.petinfohelper.store

import android.os.SystemClock
import com.ralrorix.petinfohelper.util.PetMemoStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Calendar

/** PetMemoStore is instrumented so that its clock is Robolectric's, which the test sets. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.ralrorix.petinfohelper.util.PetMemoStore"])
class MemoStreakTest {

    /**
     * clear() zeroes every field before set, so the result is exactly 12:00:00.000 local time. The
     * month argument is 1-based here.
     */
    private fun noon(year: Int, month: Int, day: Int): Long =
        Calendar.getInstance().apply { clear(); set(year, month - 1, day, 12, 0) }.timeInMillis

    @Test
    fun continuousDaysAcrossNewYear() {
        SystemClock.setCurrentTimeMillis(noon(2025, 1, 2))
        assertEquals(0, PetMemoStore.getContinuousDays())
        PetMemoStore.addRecord("洗澡", noon(2024, 12, 29))
        PetMemoStore.addRecord("称重", noon(2024, 12, 31))
        // Two records on the same day count once.
        PetMemoStore.addRecord("散步", noon(2025, 1, 1) + 3_600_000)
        PetMemoStore.addRecord("喂药", noon(2025, 1, 1))
        // The run may end yesterday; 30 Dec is missing, so 29 Dec does not count.
        assertEquals(2, PetMemoStore.getContinuousDays())
        // With no timestamp, the record takes the current clock time, which is today. The content
        // is trimmed, and getRecords lists the newest record first.
        PetMemoStore.addRecord("  今天的记录 ")
        assertEquals(3, PetMemoStore.getContinuousDays())
        assertEquals("今天的记录", PetMemoStore.getRecords().first().content)
        // Two days later, neither today nor yesterday has a record, so the streak drops to 0.
        SystemClock.setCurrentTimeMillis(noon(2025, 1, 4))
        assertEquals(0, PetMemoStore.getContinuousDays())
    }
}
