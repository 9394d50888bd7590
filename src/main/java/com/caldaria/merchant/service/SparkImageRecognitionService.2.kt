package com.caldaria.merchant.service

internal fun normalizeRecognizedProductName(brand: String?, productName: String?, model: String?): String? {
    val normalizedBrand = brand?.trim()?.takeIf { it.isNotBlank() }
    val normalizedProductName = productName?.trim()?.takeIf { it.isNotBlank() }
    val normalizedModel = model?.trim()?.takeIf { it.isNotBlank() }

    val cleaned = normalizedProductName
        ?.let { raw ->
            if (normalizedBrand == null) return@let raw
            var result = raw
            // Strips the brand prefix repeatedly, with separators, until none is left, e.g. brand
            // "ABC" and name "ABC·abc 尿素" give "尿素". The brand is never blank, so each pass
            // shortens the text and the loop ends.
            while (result.startsWith(normalizedBrand, ignoreCase = true)) {
                result = result.substring(normalizedBrand.length)
                    .trimStart(' ', '·', '-', '—', '_', '/', '：', ':')
            }
            result
        }
        ?.takeIf { it.isNotBlank() }
    if (cleaned != null) return cleaned

    // The model is used only when it is not just the brand again.
    val cleanedModel = normalizedModel?.takeIf { !it.equals(normalizedBrand, ignoreCase = true) }
    return cleanedModel ?: if (normalizedProductName != null && normalizedBrand == null) normalizedProductName else null
}

internal fun completeRecognizedSeedProductName(
    productName: String?,
    model: String?,
    seriesName: String?,
    category: String?
): String? {
    val normalizedCategory = category ?: return productName
    if (!normalizedCategory.contains("种子")) return productName

    // Leftmost match wins, so a label word may be captured: "品种先玉 335" matches whole and
    // normalizeCode turns it into "先玉335".
    val codeRegex = Regex("""[\p{IsHan}A-Za-z]{1,10}玉\s*\d{1,4}\s*号?""")
    fun normalizeCode(raw: String): String? {
        return raw
            .replace(Regex("\\s+"), "")
            .removePrefix("产品")
            .removePrefix("品种")
            .takeUnless { it.contains("审定") || it.contains("国审") || it.contains("新审") }
    }

    listOfNotNull(productName, seriesName, model)
        .forEach { source ->
            val match = codeRegex.find(source)
            // A non-local return from the inline forEach. Sources are tried in the order product
            // name, series name, model.
            if (match != null) normalizeCode(match.value)?.let { return it }
        }

    val cleanedProduct = productName?.trim()?.takeIf { it.isNotBlank() }
    if (cleanedProduct != null) {
        val cleanedModel = model?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.replace(Regex("\\s+"), "")
        // The model is appended only if the spaceless product name lacks it, e.g. "玉米种子" and "A
        // 12" give "玉米种子A12".
        if (cleanedModel != null && !cleanedProduct.replace(" ", "").contains(cleanedModel)) {
            return "$cleanedProduct$cleanedModel"
        }
        return cleanedProduct
    }

    return model?.trim()?.takeIf { it.isNotBlank() }
}

private val xinlianxinOfficialNames: Set<String> = setOf(
    "黑力旺腐植酸尿素", "水触膜控失尿素", "超控士超安稳定性尿素", "控失尿素", "聚能网尿素", "普通尿素",
    "黑力旺黄腐酸肥", "天香果色黄腐酸硝基复合肥", "水触膜控失复合肥", "新一代控失复合肥",
    "珍维多高塔硝硫基", "高塔硝硫基复合肥", "新一代辛得利玉米专用肥", "新一代猛得利小麦专用肥",
    "新一代稻香归水稻专用肥", "新一代膨得利花生专用肥", "薯好达薯类专用肥", "天下茶香茶叶肥",
    "聚能网复合肥", "甲多好复合肥", "高聚能复合肥", "大量元素水溶肥", "心乌金", "闪冲仕水溶肥", "高塔肥系列"
)

internal fun enrichXinlianxinProductName(
    brand: String?,
    productName: String?,
    model: String?,
    seriesName: String?,
    description: String?
): String? {
    val context = listOfNotNull(brand, productName, model, seriesName, description).joinToString(" ")
    if (!context.contains("心连心")) return productName

    val family = listOf("聚能网", "黑力旺", "超控士", "水触膜", "天香果色")
        .firstOrNull { context.contains(it) }
        ?: return productName
    if ((productName ?: "").contains(family)) return productName
    // Order matters: text naming both "复合肥" and "尿素" yields "复合肥".
    val nutrient = when {
        context.contains("复合肥") -> "复合肥"
        context.contains("尿素") -> "尿素"
        context.contains("黄腐酸肥") -> "黄腐酸肥"
        context.contains("水溶肥") -> "水溶肥"
        context.contains("肥料") -> "肥料"
        else -> productName ?: ""
    }
    val subject = if (family == "黑力旺" && context.contains("腐植酸")) "腐植酸" else ""
    // The length check makes sure something was added after the family. Otherwise the original
    // product name is kept, e.g. when it is null and no nutrient word is found.
    return "$family$subject$nutrient".takeIf { it.length > family.length } ?: productName
}

internal fun validatedXinlianxinOfficialName(brand: String?, candidate: String?): String? {
    val brandText = brand.orEmpty()
    if (!brandText.contains("心连心")) return null
    // Only an exact official name passes, after trimming and dropping one leading brand prefix.
    val normalized = candidate?.trim().orEmpty()
        .removePrefix("心连心")
        .trim()
    return normalized.takeIf { it in xinlianxinOfficialNames }
}

internal fun normalizeRecognizedBrand(
    brand: String?,
    productName: String?,
    model: String?,
    category: String?
): String? {
    val normalizedBrand = brand?.trim()?.takeIf { it.isNotBlank() }
    if (category == null || !category.contains("种子")) return normalizedBrand

    val codeRegex = Regex("""^[\p{IsHan}]{2,8}\s*[·\-—_]?\s*[A-Za-z]*\d{2,}[A-Za-z0-9\-]*$""")
    val codeSource = listOfNotNull(productName, model, normalizedBrand)
        .firstOrNull { codeRegex.matches(it.trim()) }

    // The whole source must match, so the group holds every Han character before the code, e.g.
    // "先玉335" gives "先玉". Generic crop words are not taken as a brand.
    Regex("""^([\p{IsHan}]{2,8}?)\s*[·\-—_]?\s*([A-Za-z]*\d{2,}[A-Za-z0-9\-]*)$""")
        .matchEntire(codeSource?.trim().orEmpty())
        ?.groupValues
        ?.getOrNull(1)
        ?.takeIf { candidate ->
            candidate !in setOf("玉米", "棉花", "种子", "杂交种") &&
                !candidate.endsWith("种子")
        }
        ?.let { return it }

    if (normalizedBrand == null) return null

    val companySuffixes = listOf("有限公司", "股份公司", "股份有限公司", "公司", "种业", "集团", "研究所", "研究院")
    if (companySuffixes.none { normalizedBrand.contains(it) }) return normalizedBrand

    // Company names: prefer the variety prefix in front of the code in product name / model
    Regex("""([\p{IsHan}]{2,8}?)(?=[A-Za-z]*\d{2,})""")
        .find(listOfNotNull(productName, model).joinToString(" "))
        ?.groupValues
        ?.getOrNull(1)
        ?.trim()
        ?.takeIf { prefix -> prefix.length >= 2 }
        ?.let { return it }

    // "河北丰收种业有限公司" becomes "丰收". Anything outside 2..8 characters gives null.
    val strippedBrand = normalizedBrand
        .replace(Regex("(?:种业)?(?:股份)?有限公司$|股份公司$|公司$|集团$|研究所$|研究院$"), "")
        .replace(Regex("^(?:新疆|内蒙古|甘肃|宁夏|陕西|河北|河南|山东|北京|上海)"), "")
        .trim()

    return strippedBrand.takeIf { it.length in 2..8 }
}

internal fun normalizeRecognizedSpecification(specification: String?, category: String?): String? {
    val raw = specification?.trim()?.takeIf { it.isNotBlank() } ?: return null
    // Descriptive or contact text is rejected rather than mined for a quantity.
    if (listOf("审定", "适宜", "特征", "特性", "用途", "说明", "公司", "地址", "电话", "生产商", "经销商")
            .any { it in raw }
    ) {
        return null
    }

    if (raw.length > 48) return null

    // Takes the first quantity with a unit, plus an optional count and package, e.g. "100 ml × 20
    // 瓶" gives "100ML×20瓶". "[mM](?![mM])" keeps "5mm" from matching as metres.
    val match = Regex(
        """\d+(?:\.\d+)?\s*(?:kg|KG|千克|公斤|克|g|G|毫升|ml|ML|升|L|粒|枚|片|米|[mM](?![mM]))(?:\s*[×xX*/／]\s*\d+(?:\.\d+)?\s*(?:瓶|袋|包|桶|盒|罐|卷|件|粒|枚|片)?)?(?:\s*[/／]\s*(?:瓶|袋|包|桶|盒|罐|卷|件))?"""
    ).find(raw) ?: return null

    val value = match.value
    if (category?.contains("种子") == true && value.isBlank()) return null
    return value.replace(Regex("\\s+"), "")
        .replace('／', '/')
        .replace(Regex("kg", RegexOption.IGNORE_CASE), "KG")
        .replace(Regex("ml", RegexOption.IGNORE_CASE), "ML")
}

internal fun reconcileRecognizedSpecificationAndWeight(
    specification: String?,
    weight: String?,
    category: String?
): Pair<String?, String?> {
    val normalizedSpecification = normalizeRecognizedSpecification(specification, category)
    val normalizedWeight = weight?.trim()?.takeIf { it.isNotBlank() }

    if (category?.contains("化肥") != true && category?.contains("肥料") != true) {
        return normalizedSpecification to normalizedWeight
    }

    // The KG figure in the specification wins over the separate weight: "40KG/袋" gives weight
    // "40". With no specification, a weight of "50" yields "50KG".
    val packageWeight = normalizedSpecification
        ?.let { Regex("""(\d+(?:\.\d+)?)\s*(?:KG|千克|公斤)""", RegexOption.IGNORE_CASE).find(it)?.groupValues?.getOrNull(1) }

    val effectiveWeight = packageWeight ?: normalizedWeight
    val effectiveSpecification = normalizedSpecification ?: effectiveWeight?.let { "${it}KG" }
    return effectiveSpecification to effectiveWeight
}

internal fun normalizeRecognizedProductCategory(
    category: String?,
    packageForm: String?,
    specification: String?,
    description: String?,
    productName: String?
): String? {
    val normalized = category?.trim()?.takeIf { it.isNotBlank() }
    val mapped = if (normalized != null) {
        when {
            // Pesticide words are checked first, so a category naming both pesticide and
            // fertilizer maps to "农药".
            listOf("农药", "杀虫", "杀菌", "除草", "调节剂").any { normalized.contains(it) } -> "农药"
            listOf("化肥", "肥料", "水溶肥", "叶面肥").any { normalized.contains(it) } -> "化肥"
            normalized.contains("种子") -> "种子"
            listOf("农膜", "地膜", "棚膜", "薄膜").any { normalized.contains(it) } -> "农膜"
            else -> normalized.takeUnless { it in setOf("其他", "其它", "未知") }
        }
    } else {
        null
    }
    if (mapped != null) return mapped

    val packageFormText = packageForm.orEmpty().lowercase()
    val specificationText = specification.orEmpty().lowercase()
    val productText = listOfNotNull(productName, description).joinToString(" ")
    val bottled = "瓶" in packageFormText ||
        Regex("""(?:ml|毫升|升|l)(?:\s*/?\s*瓶)?""", RegexOption.IGNORE_CASE).containsMatchIn(specificationText) ||
        "/瓶" in specificationText

    // Keyword groups are tried in this order. Bottled goods with no keyword fall to "农药".
    if (listOf("肥料", "叶面肥", "水溶肥", "液体肥").any { it in productText }) return "化肥"
    if (listOf("种子", "品种", "审定编号").any { it in productText }) return "种子"
    if (listOf("农膜", "地膜", "棚膜", "薄膜").any { it in productText }) return "农膜"
    return when {
        listOf("农药", "有效成分", "悬浮剂", "乳油", "水剂", "可湿性粉剂", "水分散粒剂", "杀虫", "杀菌", "除草", "防治", "调节剂").any { it in productText } -> "农药"
        bottled -> "农药"
        else -> normalized
    }
}

internal fun normalizeRecognizedProductUnit(
    unit: String?,
    packageForm: String?,
    specification: String?,
    category: String?
): String? {
    // Maps free-form unit text to a known sales unit, or keeps it as is
    fun canonical(value: String?): String? {
        val normalized = value?.trim()?.takeIf { it.isNotBlank() } ?: return null
        return when {
            // The first unit in list order is picked, so "每件10袋" gives "袋", not "件".
            listOf("瓶", "袋", "包", "桶", "盒", "卷", "罐", "件", "吨").any { normalized.contains(it) } ->
                listOf("瓶", "袋", "包", "桶", "盒", "卷", "罐", "件", "吨").first { it in normalized }
            normalized.contains("公斤") || normalized.equals("kg", true) || normalized == "千克" -> "公斤"
            else -> normalized
        }
    }

    val specificationText = specification.orEmpty()
    // A package after a slash in the specification outranks the given unit, e.g. "40KG/袋" gives
    // "袋".
    Regex("""[/／]\s*(瓶|袋|包|桶|盒|卷|罐|件)""")
        .find(specificationText)
        ?.groupValues
        ?.getOrNull(1)
        ?.let { return it }

    canonical(unit)?.let { return it }
    canonical(packageForm)?.let { return it }

    return when (category) {
        "农药" -> if (Regex("""(?:ml|毫升|升|l)""", RegexOption.IGNORE_CASE).containsMatchIn(specificationText)) "瓶" else null
        "化肥" -> "袋"
        "农膜" -> "卷"
        "种子" -> "包"
        else -> null
    }
}
