/*
 * Drives seasonal pet-care checklists. It maps a calendar month to one of four seasons. It picks a
 * fixed six-item checklist for that season and for a cat or dog, resolved from a free-text species
 * string. It scores how many of those items were checked off. detectSeason and detectCurrentSeason
 * choose the Season, and tasksFor turns a Season plus a species string into its task list.
 * evaluate runs that same lookup, then derives a completion rate, a 0–100 score, a grade and the
 * titles still open. Apart from the clock and default time zone defaults, the functions keep no
 * state, and the task lists are shared read-only values.
 */
package com.ralrorix.petinfohelper.util

import java.util.Calendar
import java.util.TimeZone

/**
 * 月度四季护宠核心引擎（纯 JVM 可测，无 Android 依赖）。
 *
 * 提供：
 * - 季节识别：按公历月份映射四季；
 * - 季度专项清单：春秋冬夏 × 猫犬 各 6 条（共 48 条），内置规避高发隐患说明；
 * - 隐患规避评级：按打卡完成度输出 S/A/B/C 评级与隐患分（越高规避越充分）；
 * - 季度归档：封装护理档案结构。
 *
 * 除读取时钟与默认时区外，所有函数均为纯函数。
 */
object SeasonalCareEngine {

    /* ========== 类型 ========== */

    enum class PetSpeciesKind { CAT, DOG }

    /**
     * code is the stable identifier that fromCode matches against; the labels and tip are display
     * text only and play no part in any lookup.
     */
    enum class Season(val code: String, val shortLabel: String, val label: String, val focusTitle: String, val seasonTip: String) {
        SPRING("SPRING", "春", "春 · 焕毛驱虫季", "春敏防虫与换毛护理", "春季气温回暖，重点清理浮毛、重启体外驱虫并警惕花粉尘螨过敏。"),
        SUMMER("SUMMER", "夏", "夏 · 防暑防虫季", "防暑降温与蚊虫心丝虫", "夏季高温高湿，错峰早晚遛宠、预防蚊虫心丝虫，警惕地面烫伤脚垫。"),
        AUTUMN("AUTUMN", "秋", "秋 · 贴膘强健季", "换季肠胃与关节初护", "秋季昼夜温差大，谨防换季软便，控制贴膘节奏并提前关注关节保暖。"),
        WINTER("WINTER", "冬", "冬 · 保暖促饮季", "御寒保暖与饮水防静电", "冬季干燥寒冷，避免冷风直吹，温水促饮防泌尿结晶，护毛减少静电。");

        companion object {
            /**
             * Matching ignores case, so "winter" gives WINTER. A null, empty or unknown code never
             * matches any entry and falls back to SPRING rather than failing.
             */
            fun fromCode(code: String?): Season = values().firstOrNull { it.code.equals(code, true) } ?: SPRING
        }
    }

    /**
     * The grade is chosen only in evaluate, from hazardScore: S at 85 or more, A at 65 or more, B
     * at 33 or more, otherwise C.
     */
    enum class CareGrade(val badge: String, val label: String) { S("S级", "季度养护典范"), A("A级", "稳健达标"), B("B级", "持续改善中"), C("C级", "待启动排查") }

    /**
     * id is the key that evaluate matches against the caller's checked set, so ids must stay
     * unique and unchanged across releases or stored check-offs stop counting.
     */
    data class SeasonalTask(
        val id: String,
        val season: Season,
        val species: PetSpeciesKind,
        val title: String,
        val hazardNote: String,
        val category: String,
    )

    /**
     * species is the resolved enum, not the raw input string. highRiskUnchecked carries task
     * titles, not ids.
     */
    data class SeasonalEvaluation(
        val season: Season,
        val species: PetSpeciesKind,
        val totalTasks: Int,
        val completedTasks: Int,
        val completionRate: Float,
        val hazardScore: Int,
        val grade: CareGrade,
        val highRiskUnchecked: List<String>,
    )

    /**
     * seasonCode is kept as a plain string; Season.fromCode turns it back into a Season, and any
     * unrecognised value reads back as SPRING.
     */
    data class SeasonalArchiveRecord(
        val id: String,
        val babyId: String,
        val year: Int,
        val seasonCode: String,
        val checkedTaskIds: List<String>,
        val note: String,
        val completionRate: Float,
        val hazardScore: Int,
        val gradeBadge: String,
        val gradeLabel: String,
        val receiptNo: String,
        val archivedAt: Long,
    )

    /* ========== 季节识别 ========== */

    fun detectSeason(month1Based: Int): Season = when (month1Based) {
        /**
         * Months are expected 1-based. December, January and February land in WINTER, and so does
         * any out-of-range value such as 0, 13 or a negative number, through the else branch.
         */
        3, 4, 5 -> Season.SPRING
        6, 7, 8 -> Season.SUMMER
        9, 10, 11 -> Season.AUTUMN
        else -> Season.WINTER
    }

    fun detectCurrentSeason(nowMillis: Long = System.currentTimeMillis(), timeZone: TimeZone = TimeZone.getDefault()): Season {
        // Calendar.MONTH is zero-based, so March comes back as 2 and the +1 makes it 3 (SPRING).
        // The time zone decides which month an instant falls in: near midnight on the last day of
        // a month, two zones can yield different seasons.
        val cal = Calendar.getInstance(timeZone).apply { timeInMillis = nowMillis }
        return detectSeason(cal.get(Calendar.MONTH) + 1)
    }

    /**
     * Uses the same instant and zone handling as detectCurrentSeason, so calling both with
     * identical arguments gives a matching season and year.
     */
    fun currentYear(nowMillis: Long = System.currentTimeMillis(), timeZone: TimeZone = TimeZone.getDefault()): Int =
        Calendar.getInstance(timeZone).apply { timeInMillis = nowMillis }.get(Calendar.YEAR)

    /**
     * Anything that is not recognised as a cat becomes DOG, including null, empty strings and
     * unrelated species names.
     */
    fun resolveSpecies(species: String?): PetSpeciesKind {
        val normalized = species?.trim()?.lowercase().orEmpty()
        // After trimming and lowercasing, " Cat " becomes "cat" and counts, but "kitten" does not.
        // Any text containing the character 猫 counts as a cat.
        return if (normalized == "cat" || normalized.contains("猫")) PetSpeciesKind.CAT else PetSpeciesKind.DOG
    }

    /* ========== 季度专项清单（春秋冬夏 × 猫犬 各 6 条，共 48 条） ========== */

    // —— 春 · 犬（换毛期护理 + 过敏防控）——
    private val springDogTasks = listOf(
        SeasonalTask("sp_dog_1", Season.SPRING, PetSpeciesKind.DOG, "换毛深层梳毛清理", "春季换毛浮毛易闷湿，不及时梳理易诱发湿疹", "被毛"),
        SeasonalTask("sp_dog_2", Season.SPRING, PetSpeciesKind.DOG, "重启月度体外驱虫", "草丛蜱虫跳蚤活跃，踏青前须核验体外驱虫药效", "驱虫"),
        SeasonalTask("sp_dog_3", Season.SPRING, PetSpeciesKind.DOG, "花粉尘螨过敏自查", "观察是否频繁抓挠、舔爪或耳廓发红", "皮肤"),
        SeasonalTask("sp_dog_4", Season.SPRING, PetSpeciesKind.DOG, "核验春防疫苗本", "确认狂犬及联苗有效期，避免外出聚集交叉风险", "免疫"),
        SeasonalTask("sp_dog_5", Season.SPRING, PetSpeciesKind.DOG, "踏青后趾缝擦洗", "清理草籽泥水并吹干脚趾缝，防趾间炎", "清洁"),
        SeasonalTask("sp_dog_6", Season.SPRING, PetSpeciesKind.DOG, "窝垫暴晒除螨消毒", "换季潮湿易滋生尘螨，拆洗垫套并日晒杀菌", "环境"),
    )

    // —— 春 · 猫 ——
    private val springCatTasks = listOf(
        SeasonalTask("sp_cat_1", Season.SPRING, PetSpeciesKind.CAT, "换毛期梳毛与排毛", "每日梳除浮毛并配合化毛护理，防毛球梗阻", "被毛"),
        SeasonalTask("sp_cat_2", Season.SPRING, PetSpeciesKind.CAT, "体外驱虫全面覆盖", "防止鞋底或快递外包装带入跳蚤与耳螨", "驱虫"),
        SeasonalTask("sp_cat_3", Season.SPRING, PetSpeciesKind.CAT, "开窗纱网安全加固", "春季通风频繁，检查封窗卡扣防高层坠楼", "居家"),
        SeasonalTask("sp_cat_4", Season.SPRING, PetSpeciesKind.CAT, "花粉粉尘喷嚏观察", "留意流泪、连续打喷嚏与下巴黑头变化", "过敏"),
        SeasonalTask("sp_cat_5", Season.SPRING, PetSpeciesKind.CAT, "年度三联免疫核对", "核对猫三联与狂犬疫苗接种倒计时", "免疫"),
        SeasonalTask("sp_cat_6", Season.SPRING, PetSpeciesKind.CAT, "猫窝抓板除螨晾晒", "保持干燥通风，降低春季猫癣孢子滋生", "环境"),
    )

    // —— 夏 · 犬 ——
    private val summerDogTasks = listOf(
        SeasonalTask("su_dog_1", Season.SUMMER, PetSpeciesKind.DOG, "早晚错峰防暑遛弯", "避开10:00-17:00高温时段，防止热射病中暑", "防暑"),
        SeasonalTask("su_dog_2", Season.SUMMER, PetSpeciesKind.DOG, "蚊虫与心丝虫防护", "夏季蚊虫叮咬高发，按期执行心丝虫预防方案", "驱虫"),
        SeasonalTask("su_dog_3", Season.SUMMER, PetSpeciesKind.DOG, "地面测温防脚垫烫伤", "手背贴地5秒确认不烫再出行，保护肉垫", "足部"),
        SeasonalTask("su_dog_4", Season.SUMMER, PetSpeciesKind.DOG, "随行分段补水降温", "户外每20分钟少量多次饮用凉白开，勿骤灌冰水", "饮水"),
        SeasonalTask("su_dog_5", Season.SUMMER, PetSpeciesKind.DOG, "淋雨涉水后耳道擦干", "潮湿耳道易发马拉色菌耳炎，洗后彻底擦拭", "耳道"),
        SeasonalTask("su_dog_6", Season.SUMMER, PetSpeciesKind.DOG, "空调房腹部保暖", "避免冷风直吹腹部引发夏季着凉软便", "肠胃"),
    )

    // —— 夏 · 猫 ——
    private val summerCatTasks = listOf(
        SeasonalTask("su_cat_1", Season.SUMMER, PetSpeciesKind.CAT, "室内通风与凉感窝区", "室温控制在26-28℃，保持空气对流防闷热", "防暑"),
        SeasonalTask("su_cat_2", Season.SUMMER, PetSpeciesKind.CAT, "防蚊与心丝虫驱避", "检查防蚊纱窗并坚持月度内外驱虫", "驱虫"),
        SeasonalTask("su_cat_3", Season.SUMMER, PetSpeciesKind.CAT, "多点位补水防结石", "增加流动水碗或湿粮水分，预防夏季尿闭", "泌尿"),
        SeasonalTask("su_cat_4", Season.SUMMER, PetSpeciesKind.CAT, "湿粮2小时及时清碗", "高温食物易变质滋生细菌，避免隔夜进食", "饮食"),
        SeasonalTask("su_cat_5", Season.SUMMER, PetSpeciesKind.CAT, "适度修剪脚底散热毛", "减少肉垫打滑并帮助夏季局部散热", "护理"),
        SeasonalTask("su_cat_6", Season.SUMMER, PetSpeciesKind.CAT, "空调直吹肠胃防护", "预留薄毯躲避窝，避免冷热交替引发应激", "肠胃"),
    )

    // —— 秋 · 犬（换季保暖 + 贴膘强健）——
    private val autumnDogTasks = listOf(
        SeasonalTask("au_dog_1", Season.AUTUMN, PetSpeciesKind.DOG, "换季温差肠胃维稳", "备好宠物益生菌，避免温差刺激引发软便", "肠胃"),
        SeasonalTask("au_dog_2", Season.AUTUMN, PetSpeciesKind.DOG, "秋季贴膘体重管控", "每周记录体重，避免盲目加餐导致超重负累", "体重"),
        SeasonalTask("au_dog_3", Season.AUTUMN, PetSpeciesKind.DOG, "关节初护与爬梯减负", "昼夜转凉提前养护髋膝关节，减少剧烈急停", "关节"),
        SeasonalTask("au_dog_4", Season.AUTUMN, PetSpeciesKind.DOG, "枯草灌木防刺伤眼耳", "避开带芒枯草丛，防止草籽倒刺入耳鼻眼", "户外"),
        SeasonalTask("au_dog_5", Season.AUTUMN, PetSpeciesKind.DOG, "体内外联合驱虫巩固", "秋季草丛仍潜伏虫卵，完成季度联合驱虫", "驱虫"),
        SeasonalTask("au_dog_6", Season.AUTUMN, PetSpeciesKind.DOG, "秋燥皮屑与毛质观察", "观察皮肤是否干痒脱屑，适量补充Omega-3", "皮肤"),
    )

    // —— 秋 · 猫 ——
    private val autumnCatTasks = listOf(
        SeasonalTask("au_cat_1", Season.AUTUMN, PetSpeciesKind.CAT, "换季肠胃温和过渡", "不骤然换粮，早晚偏凉可微温湿粮护脾胃", "肠胃"),
        SeasonalTask("au_cat_2", Season.AUTUMN, PetSpeciesKind.CAT, "贴膘热量与体况复核", "按绝育/室内活动量核算克数防过胖", "体重"),
        SeasonalTask("au_cat_3", Season.AUTUMN, PetSpeciesKind.CAT, "秋季换毛期泌尿监测", "每天清理猫砂观察尿团大小与排便成型度", "泌尿"),
        SeasonalTask("au_cat_4", Season.AUTUMN, PetSpeciesKind.CAT, "高处跳跃关节缓冲", "为中老年猫添置矮踏台，减少秋凉关节冲击", "关节"),
        SeasonalTask("au_cat_5", Season.AUTUMN, PetSpeciesKind.CAT, "夜间防秋凉呼吸观察", "夜间适当收窄窗户，留意打喷嚏与鼻头湿润度", "呼吸"),
        SeasonalTask("au_cat_6", Season.AUTUMN, PetSpeciesKind.CAT, "季度体内外驱虫巩固", "按周期完成秋季巩固驱虫，防止寄生虫反复", "驱虫"),
    )

    // —— 冬 · 犬（保暖促饮 + 防静电护毛）——
    private val winterDogTasks = listOf(
        SeasonalTask("wi_dog_1", Season.WINTER, PetSpeciesKind.DOG, "早晚出行防寒保暖", "短毛犬、幼犬及老年犬外出穿戴防风保暖衣", "保暖"),
        SeasonalTask("wi_dog_2", Season.WINTER, PetSpeciesKind.DOG, "温水促饮护泌尿道", "冬季饮水意愿下降，换用微温水促进主动饮水", "饮水"),
        SeasonalTask("wi_dog_3", Season.WINTER, PetSpeciesKind.DOG, "低频洗浴与静电护毛", "拉长冬季洗澡间隔，使用免洗泡沫或护毛喷雾", "被毛"),
        SeasonalTask("wi_dog_4", Season.WINTER, PetSpeciesKind.DOG, "雨雪融雪剂爪垫冲洗", "雪天归来温水冲洗爪垫并吹干，防化学灼伤", "足部"),
        SeasonalTask("wi_dog_5", Season.WINTER, PetSpeciesKind.DOG, "暖气房护爪润鼻防裂", "室内干燥时为鼻头与肉垫涂抹宠物安全润肤膏", "护肤"),
        SeasonalTask("wi_dog_6", Season.WINTER, PetSpeciesKind.DOG, "雨雪天室内嗅闻消耗", "寒潮期用嗅闻垫、益智玩具替代户外剧烈奔跑", "运动"),
    )

    // —— 冬 · 猫 ——
    private val winterCatTasks = listOf(
        SeasonalTask("wi_cat_1", Season.WINTER, PetSpeciesKind.CAT, "加厚睡窝远离门缝风口", "布置半封闭保暖猫窝，减少冷风直吹受凉", "保暖"),
        SeasonalTask("wi_cat_2", Season.WINTER, PetSpeciesKind.CAT, "温水促饮防膀胱炎", "冬季易高发特发性膀胱炎，温水加湿粮保障尿量", "泌尿"),
        SeasonalTask("wi_cat_3", Season.WINTER, PetSpeciesKind.CAT, "抗静电梳毛与湿润护毛", "梳毛前湿手抚毛或喷宠物护毛露，减少静电炸毛", "被毛"),
        SeasonalTask("wi_cat_4", Season.WINTER, PetSpeciesKind.CAT, "取暖器暖气防烫伤隔离", "加装防护网罩，避免猫咪紧贴烤火导致低温烫伤", "居家"),
        SeasonalTask("wi_cat_5", Season.WINTER, PetSpeciesKind.CAT, "晒太阳后防温差骤降", "午后太阳落山及时关闭阳台门窗，防止着凉", "呼吸"),
        SeasonalTask("wi_cat_6", Season.WINTER, PetSpeciesKind.CAT, "每日15分钟逗猫保持代谢", "避免冬季久卧少动引发体重骤增或便秘", "运动"),
    )

    /**
     * The species string is resolved through resolveSpecies, so null or unknown input gets the dog
     * list. The returned list is the shared private instance, not a copy.
     */
    fun tasksFor(season: Season, species: String?): List<SeasonalTask> {
        val kind = resolveSpecies(species)
        return when (season) {
            Season.SPRING -> if (kind == PetSpeciesKind.CAT) springCatTasks else springDogTasks
            Season.SUMMER -> if (kind == PetSpeciesKind.CAT) summerCatTasks else summerDogTasks
            Season.AUTUMN -> if (kind == PetSpeciesKind.CAT) autumnCatTasks else autumnDogTasks
            Season.WINTER -> if (kind == PetSpeciesKind.CAT) winterCatTasks else winterDogTasks
        }
    }

    /* ========== 隐患规避评级评测 ========== */

    /**
     * 依据季度打卡完成度输出完成率、隐患分与 S/A/B/C 评级。
     * 隐患分 = 完成率*100 四舍五入并限制在 0..100（越高规避越充分）。
     */
    fun evaluate(season: Season, species: String?, checkedTaskIds: Set<String>): SeasonalEvaluation {
        // Resolved separately only to fill the species field; tasksFor repeats the same
        // resolution, so both always agree.
        val kind = resolveSpecies(species)
        val tasks = tasksFor(season, species)
        val total = tasks.size
        // Only ids belonging to this season and species count. Ids from other checklists, or stray
        // values in the set, are silently ignored, and a Set cannot count an id twice.
        val completed = tasks.count { it.id in checkedTaskIds }
        // Guards against division by zero. With the six-item lists above, total is always 6, so
        // this branch does not trigger.
        val rate = if (total == 0) 0f else completed.toFloat() / total
        // Adding 0.5 before truncation rounds to the nearest integer. Traced for six tasks: 1 done
        // gives 16.67+0.5 → 17, 2 gives 33.83 → 33, 4 gives 67.17 → 67, 5 gives 83.83 → 83, and 6
        // gives 100.
        val hazardScore = (100f * rate + 0.5f).toInt().coerceIn(0, 100)
        // With six tasks, the rounded scores mean S requires all six done, 4–5 done gives A, 2–3
        // gives B, and 0–1 gives C.
        val grade = when {
            hazardScore >= 85 -> CareGrade.S
            hazardScore >= 65 -> CareGrade.A
            hazardScore >= 33 -> CareGrade.B
            else -> CareGrade.C
        }
        // Lists the title of every task not checked, in checklist order and regardless of
        // category. It is empty only when all tasks are done.
        val highRiskUnchecked = tasks.filter { it.id !in checkedTaskIds }.map { it.title }
        return SeasonalEvaluation(
            season = season,
            species = kind,
            totalTasks = total,
            completedTasks = completed,
            completionRate = rate,
            hazardScore = hazardScore,
            grade = grade,
            highRiskUnchecked = highRiskUnchecked,
        )
    }
}
