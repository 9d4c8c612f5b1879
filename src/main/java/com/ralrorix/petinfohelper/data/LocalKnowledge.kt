/*
 * Holds a fixed, in-memory catalogue of pet-care articles and their categories, and offers three
 * read-only ways to query it. `articles` is the single data source: `articlesOf` selects by
 * category id, `filterArticles` selects by season tag and category display name, and `articleOf`
 * finds one article by id. Nothing is mutable, and no call order is required. Each article copies
 * both the id and the name of its category. Those copies must stay consistent with `categories`,
 * because one lookup matches ids and the other matches names.
 */
package com.ralrorix.petinfohelper.data

/**
 * 本地内置的宠物科普文章（四季共 16 篇）。
 *
 * seasonTag 为 春 / 夏 / 秋 / 冬，未指定时默认为 四季。
 */
object LocalKnowledge {

    /**
     * `id` is what `Article.categoryId` and `articlesOf` compare against, while `name` is what
     * `Article.categoryName` and `filterArticles` compare against, so the two halves of a category
     * are used by different lookups.
     */
    data class Category(val id: String, val name: String)

    /**
     * An article left at the default `seasonTag` is returned by `filterArticles` only when the
     * season filter is blank, "全部", or exactly that default string; asking for "春", for example,
     * would leave it out. `body` keeps its paragraphs in display order, and as a data class,
     * equality compares every field including that list.
     */
    data class Article(
        val id: String,
        val categoryId: String,
        val categoryName: String,
        val title: String,
        val summary: String,
        val body: List<String>,   // 正文段落
        val readingMinutes: Int,
        val seasonTag: String = "四季"
    )

    /**
     * This list only supplies ids and display names; no function here reads it. A category added
     * here has no articles until entries carrying the same id and name are added to `articles`.
     */
    val categories = listOf(
        Category("cat-care", "猫咪照顾"),
        Category("dog-care", "狗狗照顾"),
        Category("new-pet", "新手适应"),
        Category("health-record", "健康档案")
    )

    /**
     * Entries are grouped by season, four per season, with one of each category in every group,
     * and every filter below keeps this order. Ids `local-001` to `local-016` must be unique,
     * because `articleOf` returns the first match and a duplicate would hide the later entry.
     */
    val articles = listOf(
        // ===== 春 =====
        Article(
            id = "local-001",
            categoryId = "cat-care",
            categoryName = "猫咪照顾",
            title = "春季换毛与毛球症预防指南",
            summary = "春季猫咪集中换毛，每日梳毛配合化毛辅助能有效减少呕吐与毛球梗阻。",
            body = listOf(
                "春季温度回升，猫咪冬毛脱落进入高峰，建议长毛猫每日、短毛猫每两天梳理一次浮毛。",
                "若频繁出现干呕、食欲下降或粪便带毛团，可配合猫草或化毛膏，并适当增加饮水促进肠道蠕动。",
                "若连续 48 小时无排便或反复呕吐，请及时携带近期饮食记录前往动物医院排查。"
            ),
            readingMinutes = 3,
            seasonTag = "春"
        ),
        Article(
            id = "local-002",
            categoryId = "dog-care",
            categoryName = "狗狗照顾",
            title = "春游踏青：蜱虫跳蚤与花粉过敏排查",
            summary = "草丛寄生虫在春季复苏，外出归来重点排查耳后、腋下与趾缝。",
            body = listOf(
                "踏青前应确保体内外驱虫仍在有效期，长草丛与灌木区尽量保持牵引通行。",
                "回家后先检查耳廓内侧、颈部项圈下与四肢趾缝，发现疑似蜱虫切勿硬拽，应使用专业取蜱工具或就医处理。",
                "若出现频繁舔爪、眼周泛红或局部抓挠，可能与花粉尘螨敏感有关，可先用温水擦拭爪垫观察。"
            ),
            readingMinutes = 4,
            seasonTag = "春"
        ),
        Article(
            id = "local-003",
            categoryId = "new-pet",
            categoryName = "新手适应",
            title = "春季开窗通风与阳台封窗自检清单",
            summary = "春风回暖开窗频率升高，纱窗卡扣与阳台缝隙是猫咪居家安全的第一道防线。",
            body = listOf(
                "普通防蚊纱窗无法承受成年猫扑抓，建议加装金刚网或限位锁，缝隙不超过 4 厘米。",
                "每次开窗通风前确认宠物所在位置，避免因窗外飞鸟诱发应激冲撞。",
                "阳台绿植需排查百合、绿萝、滴水观音等有毒品种，做到物理隔离。"
            ),
            readingMinutes = 3,
            seasonTag = "春"
        ),
        Article(
            id = "local-004",
            categoryId = "health-record",
            categoryName = "健康档案",
            title = "春季免疫本核验与疫苗加强周期",
            summary = "春季是免疫衔接旺季，定期核对核心联苗与狂犬免疫到期日，建立完整接种档案。",
            body = listOf(
                "幼宠完成基础免疫后，每年按期进行核心联苗与狂犬疫苗加强，接种前后 7 天保持作息稳定。",
                "接种当天避免洗澡与长途外出，留院观察 20 分钟确认无急性过敏反应再离开。",
                "将接种日期与疫苗批号拍照留档，外出寄养或托运时可快速出示核验。"
            ),
            readingMinutes = 3,
            seasonTag = "春"
        ),

        // ===== 夏 =====
        Article(
            id = "local-005",
            categoryId = "dog-care",
            categoryName = "狗狗照顾",
            title = "夏季防中暑与路面测温 5 秒法则",
            summary = "地面温度往往远高于气温，夏日在 10:00-17:00 应尽量避免户外长距离遛犬。",
            body = listOf(
                "出行前先用手背贴地 5 秒，若感觉烫手则柏油路或石板路同样会烫伤犬只肉垫。",
                "优先选择清晨或日落后遛弯，随身携带凉白开与折叠碗，每 15-20 分钟少量多次补水。",
                "如出现张口急喘、流涎不止、步态摇晃或牙龈潮红，立即转移至阴凉通风处用常温湿毛巾擦拭腹股沟与脚垫，并迅速就医。"
            ),
            readingMinutes = 4,
            seasonTag = "夏"
        ),
        Article(
            id = "local-006",
            categoryId = "cat-care",
            categoryName = "猫咪照顾",
            title = "夏季空调房护理与隔夜湿粮风险",
            summary = "高温高湿下湿粮极易变质，空调出风口直吹则容易诱发猫咪打喷嚏与软便。",
            body = listOf(
                "罐头或鲜粮开封后常温放置尽量不超过 2 小时，未吃完应密封冷藏且 24 小时内用完。",
                "空调房建议维持 26-28℃，并在非直吹角落准备薄棉窝供猫咪自主调节体温。",
                "夏季蚊虫活跃，室内猫同样需坚持月度体外驱虫，降低蚊媒心丝虫风险。"
            ),
            readingMinutes = 3,
            seasonTag = "夏"
        ),
        Article(
            id = "local-007",
            categoryId = "new-pet",
            categoryName = "新手适应",
            title = "夏季多点位补水与流动水碗布置",
            summary = "提高夏季自主饮水量，是预防犬猫脱水与泌尿系统结晶的关键一步。",
            body = listOf(
                "在客厅、卧室及窗边分别放置宽口浅水碗，远离猫砂盆与垃圾桶。",
                "每天至少更换一次新鲜凉白开并刷洗碗壁生物膜，夏季可配合流动饮水机提高饮水兴趣。",
                "可参考体重 × 50 毫升估算每日基础需水量，结合湿粮水分灵活调整。"
            ),
            readingMinutes = 3,
            seasonTag = "夏"
        ),
        Article(
            id = "local-008",
            categoryId = "health-record",
            categoryName = "健康档案",
            title = "夏季家庭常备药效期巡检与存储规范",
            summary = "高温潮湿会加速滴剂、益生菌和耳漂失效，夏季应每月排查药箱到期日期与余量。",
            body = listOf(
                "益生菌与部分生物制剂需避光阴凉保存，切勿放在阳台或窗台暴晒处。",
                "开封后的洗耳液、皮肤喷剂留意瓶身标注的开封后有效月数，过期或浑浊变色应立即停用。",
                "在「备药」页建立效期台账，临近 30 天内提前补货，避免关键时刻断档。"
            ),
            readingMinutes = 3,
            seasonTag = "夏"
        ),

        // ===== 秋 =====
        Article(
            id = "local-009",
            categoryId = "cat-care",
            categoryName = "猫咪照顾",
            title = "秋季温差软便应对与 7 天温和换粮法",
            summary = "入秋昼夜温差拉大，肠道敏感宠物切忌骤换主粮，建议配合 7 天渐进换粮表。",
            body = listOf(
                "新旧粮按 25%→50%→75%→100% 分 7 天逐步替换，每日观察排便成形度与精神状态。",
                "若换季出现轻微软便，可先暂停零食与高油罐头，按体重补充宠物专用益生菌观察 1-2 天。",
                "若伴随呕吐、便血或持续水样便，应立即留样就医检查。"
            ),
            readingMinutes = 4,
            seasonTag = "秋"
        ),
        Article(
            id = "local-010",
            categoryId = "dog-care",
            categoryName = "狗狗照顾",
            title = "秋季贴膘体重管控与体况九级自评",
            summary = "秋凉食欲上升容易过度贴膘，保持肋骨可轻触、腰线清晰有助于减轻关节负担。",
            body = listOf(
                "每周固定时段空腹称重并记录，结合「测算」页活动量调整每日干粮克数。",
                "轻抚胸腔两侧应能清晰摸到肋骨轮廓而不需用力按压，俯视有柔和收腰。",
                "若近期体重增长过快，可用冻干碎或煮熟南瓜等低热量零食替代高脂奖励。"
            ),
            readingMinutes = 3,
            seasonTag = "秋"
        ),
        Article(
            id = "local-011",
            categoryId = "health-record",
            categoryName = "健康档案",
            title = "秋季关节初护与中老年宠物动作观察",
            summary = "气温转凉前提前观察上下沙发、爬楼梯与起身速度，早发现早减负。",
            body = listOf(
                "若发现宠物起身僵硬、不愿跳跃或单侧肢体负重减少，可在室内铺设防滑地垫并减少急停折返跑。",
                "中大型犬与 7 岁以上老龄犬猫，秋季可咨询兽医是否需要补充关节营养支持。",
                "记录出现异常姿势的日期与持续时间，便于复诊时提供清晰线索。"
            ),
            readingMinutes = 3,
            seasonTag = "秋"
        ),
        Article(
            id = "local-012",
            categoryId = "new-pet",
            categoryName = "新手适应",
            title = "秋季枯草灌木户外防刺伤注意事项",
            summary = "秋游草地时枯草芒刺与落叶堆暗藏风险，回家后及时检查口鼻眼耳。",
            body = listOf(
                "避免犬只在茂密枯草丛中深埋嗅闻，防止植物芒刺倒挂入鼻腔或眼睑。",
                "若户外归来突然单侧频繁甩头或持续揉眼，不要自行用棉签深掏，应尽快请医生用检耳镜排查。",
                "外出随身备一小瓶生理盐水，可用于突发眼周或轻微擦伤表面冲洗。"
            ),
            readingMinutes = 3,
            seasonTag = "秋"
        ),

        // ===== 冬 =====
        Article(
            id = "local-013",
            categoryId = "cat-care",
            categoryName = "猫咪照顾",
            title = "冬季温水促饮与自发性膀胱炎预防",
            summary = "冬季饮水意愿明显下降，尿液浓缩容易诱发猫咪泌尿道结晶与排尿困难。",
            body = listOf(
                "可将饮水替换成 30-35℃ 微温水，或在主食罐头中拌入少量温水提高日常摄水量。",
                "每日早晚铲屎观察尿团数量与大小，若频繁进出猫砂盆却无尿或出现血尿，属急症需立刻就医。",
                "保持猫砂盆位置温暖避风，避免因环境太冷让猫咪憋尿。"
            ),
            readingMinutes = 4,
            seasonTag = "冬"
        ),
        Article(
            id = "local-014",
            categoryId = "dog-care",
            categoryName = "狗狗照顾",
            title = "冬季防寒保暖与融雪剂爪垫护理",
            summary = "短毛犬、幼犬及老年犬冬季外出需注意防风保暖，雪后回家务必温水洗脚。",
            body = listOf(
                "北方雪天道路常撒布融雪剂，犬只踩踏后舔舐脚垫易刺激口腔与肠胃。",
                "外出归来用温水冲洗四爪并彻底擦干吹透，必要时涂抹宠物专用护爪膏预防干裂。",
                "冬季洗浴频率可适当拉长，洗后充分吹干底层绒毛再出门。"
            ),
            readingMinutes = 3,
            seasonTag = "冬"
        ),
        Article(
            id = "local-015",
            categoryId = "new-pet",
            categoryName = "新手适应",
            title = "冬季取暖设备安全隔离与防静电护毛",
            summary = "暖气、小太阳与电热毯需做好防烫伤隔离，干燥季节梳理前可先润湿防静电。",
            body = listOf(
                "小太阳与红外取暖器务必加装金属防护罩并保持安全距离，宠物毛发厚对低温烫伤感知较迟钝。",
                "室内加湿器建议远离插座并保持 45%-55% 湿度，减少冬季炸毛静电与皮屑增多。",
                "电热毯应选择防咬线材并仅作低档短时预热，避免整夜高温直铺。"
            ),
            readingMinutes = 3,
            seasonTag = "冬"
        ),
        Article(
            id = "local-016",
            categoryId = "health-record",
            categoryName = "健康档案",
            title = "家庭误食毒物黄金 30 分钟应急处置",
            summary = "巧克力、葡萄、木糖醇、百合与人用退烧药对犬猫具高毒性，切忌盲目催吐。",
            body = listOf(
                "发现疑似误食后第一时间移开剩余物品并拍照留存成分表、估算摄入时间与大致克数。",
                "切勿未经兽医指导强行灌盐水或双氧水催吐，部分腐蚀性或尖锐物会造成二次灼伤。",
                "立即点击上方「误食毒物急救速查」核对高危清单，并携包装原物就近急诊。"
            ),
            readingMinutes = 4,
            seasonTag = "冬"
        )
    )

    /**
     * Selects by the stable category id rather than the display name. For example, "dog-care"
     * yields `local-002`, `local-005`, `local-010` and `local-014`, one per season, in list order.
     */
    fun articlesOf(categoryId: String?): List<Article> {
        // Null, empty and whitespace-only ids all mean no restriction. In that case the shared
        // `articles` list itself is returned rather than a filtered result.
        if (categoryId.isNullOrBlank()) return articles
        // The comparison is exact and case-sensitive. An id that is not in `categories`, such as
        // "Cat-Care", yields an empty list instead of an error.
        return articles.filter { it.categoryId == categoryId }
    }

    /**
     * 同时按季节 + 分类筛选；季节为空或为「全部」时不限季节，分类集合为空时不限分类。
     */
    fun filterArticles(
        seasonShort: String?,
        selectedCategoryNames: Set<String>
    ): List<Article> {
        // The function makes a single pass that checks both conditions for each article and keeps
        // list order. For example, season "秋" with the names {"猫咪照顾", "健康档案"} yields `local-009`
        // and then `local-011`, while "秋" with an empty set yields all four autumn articles,
        // `local-009` to `local-012`.
        return articles.filter { article ->
            val seasonOk = seasonShort.isNullOrBlank()
                            || seasonShort == "全部"
                            || article.seasonTag == seasonShort
            // Membership is tested against display names such as "狗狗照顾", not ids like "dog-care".
            // Passing ids here would therefore match nothing, and a set made only of unknown names
            // returns an empty list.
            val categoryOk = selectedCategoryNames.isEmpty()
                            || article.categoryName in selectedCategoryNames
            // Both conditions must hold. A blank season together with an empty set returns all 16
            // articles, and a season with no tagged articles returns an empty list whatever
            // categories are chosen.
            seasonOk && categoryOk
        }
    }

    /**
     * Lookup is a linear scan over the 16 entries. It returns null for an unknown id, including an
     * empty string, so callers must handle a missing article.
     */
    fun articleOf(id: String): Article? = articles.firstOrNull { it.id == id }
}
