package com.ralrorix.petinfohelper.util

/**
 * 准备中心表单联想数据。
 */
object PrepFormSuggestions {
    /** 库存品名联想 */
    val stockNames = listOf(
        "成犬粮", "幼犬粮", "湿粮罐头", "冻干零食",
        "鸡胸肉", "羊奶粉",
    )

    /** 常见库存克数 */
    val stockGrams = listOf("500", "1000", "1500", "2000")

    /** 过期天数选项 */
    val stockExpireDays = listOf("7", "14", "30", "60", "90")

    /** 就诊准备清单预设 */
    val clinicPrepTitles = listOf(
        "症状怎么开始的",
        "最近饮食", "正在吃的药", "既往就诊",
        "想问的三个问题", "便样是否需要",
        "病历本", "粪便样本", "禁食确认",
    ).distinct()

    /** 医院名称联想 */
    val hospitalNames = listOf(
        "常去宠物医院",
        "社区动物医院",
    )

    /** 就诊问题联想 */
    val complaints = listOf(
        "呕吐", "软便", "食欲差",
        "皮肤瘙痒", "咳嗽", "跛行",
    )

    /** 就诊费用联想 (元) */
    val visitCosts = listOf("100", "200", "500")
}
