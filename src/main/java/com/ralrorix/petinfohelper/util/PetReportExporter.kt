/*
 * Turns a pet's profile, records and care data into plain-text summaries, using PetLocalAnalytics
 * for the derived figures, and passes any text to the system share chooser. The builders print
 * records.size under the 30-day label without filtering, so the list passed in sets that count.
 */
package com.ralrorix.petinfohelper.util

import android.content.Context
import android.content.Intent
import com.ralrorix.petinfohelper.data.CareSchedule
import com.ralrorix.petinfohelper.data.PetProfile
import com.ralrorix.petinfohelper.data.PetRecord

object PetReportExporter {
    fun buildHealthSummary(
        profile: PetProfile?,
        records: List<PetRecord>,
        schedules: List<CareSchedule>,
        cases: Int,
        courses: Int,
    ): String {
        // Holds the number of overdue schedules, printed as the 逾期 figure.
        val days = PetLocalAnalytics.overdueSchedules(schedules).size
        val streak = PetLocalAnalytics.longestStreak(records)
        return buildString {
            appendLine("【健康小结】")
            // A null profile or a blank name both print a dash.
            appendLine("档案：${profile?.name?.ifBlank { null } ?: "—"}")
            appendLine("近30日记录：${records.size} 条")
            appendLine("最长连续：$streak 天")
            appendLine("护理计划：${schedules.size} 项，逾期 $days 项")
            appendLine("就诊记录：$cases 次")
            appendLine("用药疗程：$courses 个")
            appendLine("—— 本报告由当前档案数据生成")
        }
    }

    fun buildGrowthReport(
        profile: PetProfile?,
        records: List<PetRecord>,
        milestones: Int,
        targets: Int,
    ): String {
        val weightDelta = PetLocalAnalytics.metricDelta(records, "weight", 30)
        return buildString {
            appendLine("【成长报告】")
            appendLine("档案：${profile?.name?.ifBlank { null } ?: "—"}")
            appendLine("里程碑：$milestones 个")
            appendLine("进行中目标：$targets 个")
            // Formats to two decimals, so a delta of 1.5 prints as 1.50.
            appendLine("近30日体重变化：${"%.2f".format(weightDelta)} kg")
            appendLine("—— 本报告由当前档案数据生成")
        }
    }

    fun shareText(context: Context, title: String, body: String) {
        // title serves as both the share subject and the chooser heading.
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, title)
                    putExtra(Intent.EXTRA_TEXT, body)
                },
                title,
            ),
        )
    }
}
