/*
 * Tests for the calculator tab and the rules behind it in PetNutritionStore: daily food grams and
 * water from weight and activity, the walk-load warning and the 7-day food switch. The UI test
 * opens the tab with a 10 kg, sterilized, eight-year-old pet. It drives the stepper widgets
 * through their child buttons and checks the text they produce against hand-worked numbers and
 * against direct calls to PetNutritionStore.
 */
package com.ralrorix.petinfohelper.prep

import android.view.ViewGroup
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.util.PetNutritionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CalcTest {
    /**
     * One day in milliseconds, used to place the birthday and the food-switch dates.
     */
    private val day = TimeUnit.DAYS.toMillis(1)

    /** Job 26: food grams and water from the pet's weight and the activity stepper, senior walk warning. */
    @Test
    fun calc_foodWaterAndWalkWarning() {
        val eightYears = System.currentTimeMillis() - 8 * 365 * day
        val (a, v) = openTab(R.id.tab_calc, "tag_calc", weightKg = 10f, sterilized = true, birthdayMs = eightYears)
        assertEquals("320 g", v.text(R.id.tv_trs_calc_feed_num)) // 10 x (28 + 30/30 x 4)
        // The water shown is 50 ml per kg: 10 kg gives 500 ml.
        assertEquals("500 ml", v.text(R.id.tv_trs_calc_water_num))
        assertEquals(a.getString(R.string.trs_calc_load_ok), v.text(R.id.tv_trs_calc_load_msg))
        val plus = { id: Int -> (v.findViewById<ViewGroup>(id)).getChildAt(2).performClick() }
        // Each plus adds 10 minutes, so two taps take the default 30 minutes to 50.
        plus(R.id.w_trs_calc_activity); plus(R.id.w_trs_calc_activity) // 50 min
        assertEquals("50 " + a.getString(R.string.trs_calc_unit_min), v.text(R.id.tv_trs_calc_activity_num))
        // This matches 10 × (28 + 50/30 × 4) = 346.67 with the fraction dropped.
        assertEquals("346 g", v.text(R.id.tv_trs_calc_feed_num))
        assertEquals(PetNutritionStore.walkLoadWarning(10f, 96, 20, 50), v.text(R.id.tv_trs_calc_load_msg))
        plus(R.id.w_trs_calc_weight)
        // A weight step is 0.1 kg: 10.1 × 50 = 505 ml.
        assertEquals("505 ml", v.text(R.id.tv_trs_calc_water_num))
        // Seventeen minus steps go from 10.1 kg to 8.4 kg.
        repeat(17) { v.findViewById<ViewGroup>(R.id.w_trs_calc_weight).getChildAt(0).performClick() }
        assertEquals("420 ml", v.text(R.id.tv_trs_calc_water_num)) // 8.4 kg; 8.4f x 50 is 419.99998
    }

    /** Job 26 rules: activity bonus capped at 60 min, no weight no food; heat wins over duration; long walk. */
    @Test
    fun calcRules_gramsCapAndWalkWarnings() {
        // The activity bonus stops at 60 minutes, so 180 minutes for 5 kg gives only 200 g.
        assertEquals(200, PetNutritionStore.suggestDailyGrams(5f, 180, false))
        // With zero weight the suggestion is 0 g whatever the activity.
        assertEquals(0, PetNutritionStore.suggestDailyGrams(0f, 30, false))
        // With 33 as the third argument, the heat message is returned even though 120 minutes
        // would also trip the duration rule.
        assertEquals("气温偏高，缩短户外时长并补水", PetNutritionStore.walkLoadWarning(5f, 12, 33, 120))
        assertEquals("本次时长偏长，留意跛行与喘息", PetNutritionStore.walkLoadWarning(5f, 12, 20, 91))
        // 90 minutes is still allowed and 91 is not, so the duration limit is strictly above 90.
        assertNull(PetNutritionStore.walkLoadWarning(5f, 12, 20, 90))
    }

    /** Job 26: start the 7-day switch; status and today's cell follow foodSwitchDayIndex, clamped to 7 days. */
    @Test
    fun foodSwitch_startShowsDayOneAndIndexAdvances() {
        val (a, v) = openTab(R.id.tab_calc, "tag_calc")
        assertEquals(a.getString(R.string.trs_calc_food_subtitle), v.text(R.id.tv_food_switch_status))
        val cells = { v.rows(R.id.ll_food_switch_days) }
        // The seven cells hold new-to-old ratios in pairs of days, ending on 100:0.
        assertEquals(listOf("25:75", "25:75", "50:50", "50:50", "75:25", "75:25", "100:0"), cells().map { it.text(R.id.tv_food_ratio) })
        assertTrue(cells().none { it.isSelected })
        v.click(R.id.btn_trs_calc_food_start)
        assertEquals(a.getString(R.string.trs_calc_food_started), toast())
        assertEquals(a.getString(R.string.trs_calc_food_day, 1) + " · 新粮 25% · 旧粮 75%", v.text(R.id.tv_food_switch_status))
        assertTrue(cells()[0].isSelected)
        assertFalse(cells()[1].isSelected)
        val now = System.currentTimeMillis()
        // 2.5 days after the start falls on zero-based day 2.
        assertEquals(2, PetNutritionStore.foodSwitchDayIndex(PET, now + day * 5 / 2))
        // Thirty days out is clamped to 6, the last of the seven cells.
        assertEquals(6, PetNutritionStore.foodSwitchDayIndex(PET, now + 30 * day))
        // A pet that never started a switch gets -1.
        assertEquals(-1, PetNutritionStore.foodSwitchDayIndex("other_pet"))
    }
}
