/*
 * Shows the calc tab: two steppers set the pet's weight and daily activity, and the readouts below
 * them give the suggested daily food grams (PetNutritionStore.suggestDailyGrams), the daily water
 * (weight x 50 ml) and the walk load message. A second block starts and shows the 7-day food switch
 * plan, one cell per day. renderContent binds everything; the stepper callbacks only refresh the
 * readouts through updateResults.
 */
package com.ralrorix.petinfohelper.ui.toolbox

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.ui.widget.PetPageFragment
import com.ralrorix.petinfohelper.util.PetNutritionStore
import kotlin.math.roundToInt

/** 测算标签页：喂食量 / 饮水量 / 运动负荷 + 7 天换粮计划。 */
class CalcFragment : PetPageFragment() {

    /**
     * The stepper values live here so a re-render keeps them. They are taken from the profile
     * again only when the current pet changes.
     */
    private var weightKg = DEFAULT_WEIGHT_KG
    private var activityMin = DEFAULT_ACTIVITY_MIN
    private var boundPetId: String? = null

    override fun layoutRes(): Int = R.layout.fragment_calc

    override fun renderContent(view: View) {
        bindHero(
            view, R.id.hero_calc, R.drawable.img_tab_promo_calc,
            R.string.trs_calc_promo_title, R.string.trs_calc_promo_sub,
        )
        val petId = profile?.id.orEmpty()
        if (boundPetId != petId) {
            boundPetId = petId
            weightKg = profile?.weightKg?.takeIf { it > 0f } ?: DEFAULT_WEIGHT_KG
            activityMin = DEFAULT_ACTIVITY_MIN
        }
        bindStepper(
            R.id.w_trs_calc_weight, weightKg, min = 0.1f, max = 100f, step = 0.1f,
            unit = getString(R.string.trs_calc_unit_kg),
        ) { weightKg = it; updateResults(view) }
        bindStepper(
            R.id.w_trs_calc_activity, activityMin.toFloat(), min = 0f, max = 180f, step = 10f,
            unit = getString(R.string.trs_calc_unit_min),
        ) { activityMin = it.toInt(); updateResults(view) }
        updateResults(view)
        bindFoodSwitch(view)
    }

    private fun updateResults(view: View) {
        view.findViewById<TextView>(R.id.tv_trs_calc_weight_num)?.text = String.format("%.1f", weightKg)
        view.findViewById<TextView>(R.id.tv_trs_calc_weight_unit)?.setText(R.string.trs_calc_unit_kg)
        view.findViewById<TextView>(R.id.tv_trs_calc_activity_num)?.text =
            "$activityMin ${getString(R.string.trs_calc_unit_min)}"

        val grams = PetNutritionStore.suggestDailyGrams(weightKg, activityMin, profile?.sterilized ?: false)
        view.findViewById<TextView>(R.id.tv_trs_calc_feed_num)?.text = "$grams ${getString(R.string.trs_calc_unit_g)}"
        view.findViewById<TextView>(R.id.tv_trs_calc_feed_hint)?.setText(R.string.trs_calc_disclaimer_short)

        // 每日基础需水量：体重 × 50 毫升（见科普 local-007）。
        val waterMl = (weightKg * WATER_ML_PER_KG).roundToInt()
        view.findViewById<TextView>(R.id.tv_trs_calc_water_num)?.text = "$waterMl ${getString(R.string.trs_calc_unit_ml)}"

        // 本页没有气温输入，按常温计，只看年龄与时长两条提醒。
        val warning = PetNutritionStore.walkLoadWarning(weightKg, profileAgeMonths(), ROOM_TEMP_C, activityMin)
        view.findViewById<TextView>(R.id.tv_trs_calc_load_msg)?.apply {
            text = warning ?: getString(R.string.trs_calc_load_ok)
            setBackgroundResource(if (warning != null) R.drawable.bg_badge_warning else R.drawable.bg_badge_ok)
            setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (warning != null) R.color.status_warning_text else R.color.status_ok_text,
                ),
            )
        }
    }

    private fun bindFoodSwitch(view: View) {
        val babyId = profile?.id?.takeIf { it.isNotBlank() } ?: "default_pet"
        view.findViewById<View>(R.id.btn_trs_calc_food_start)?.setOnClickListener {
            // Starting again resets the plan to day 1.
            PetNutritionStore.startFoodSwitch(babyId)
            Toast.makeText(requireContext(), R.string.trs_calc_food_started, Toast.LENGTH_SHORT).show()
            bindFoodSwitch(view)
        }
        val dayIndex = PetNutritionStore.foodSwitchDayIndex(babyId)
        val status = view.findViewById<TextView>(R.id.tv_food_switch_status)
        if (dayIndex < 0) {
            status?.setText(R.string.trs_calc_food_subtitle)
        } else {
            val (newPct, oldPct) = PetNutritionStore.foodSwitchRatios[dayIndex]
            status?.text = getString(R.string.trs_calc_food_day, dayIndex + 1) + " · 新粮 $newPct% · 旧粮 $oldPct%"
        }
        val days = view.findViewById<LinearLayout>(R.id.ll_food_switch_days) ?: return
        days.removeAllViews()
        PetNutritionStore.foodSwitchRatios.forEachIndexed { i, (newPct, oldPct) ->
            val cell = layoutInflater.inflate(R.layout.item_food_day_cell, days, false)
            cell.findViewById<TextView>(R.id.tv_food_day).text = getString(R.string.trs_calc_food_day, i + 1)
            cell.findViewById<TextView>(R.id.tv_food_ratio).text = "$newPct:$oldPct"
            // The selected state marks today's cell of a running plan.
            cell.isSelected = i == dayIndex
            days.addView(cell)
        }
    }

    companion object {
        private const val DEFAULT_WEIGHT_KG = 5f
        private const val DEFAULT_ACTIVITY_MIN = 30
        private const val WATER_ML_PER_KG = 50
        private const val ROOM_TEMP_C = 20
    }
}
