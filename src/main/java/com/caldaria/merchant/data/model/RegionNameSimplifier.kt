/*
 * Shortens Chinese region names through exact-match lookups in two fixed tables, and builds a
 * space-separated address from them. simplifyFullAddress passes the province and city through
 * those lookups, skips any null part, and copies county and township unchanged. Any name missing
 * from a table is returned exactly as given.
 */
package com.caldaria.merchant.data.model

object RegionNameSimplifier {
    /**
     * Keys must equal the input exactly, so a name with stray whitespace is not shortened.
     */
    private val provinceMap = mapOf(
        "新疆维吾尔自治区" to "新疆",
        "内蒙古自治区" to "内蒙古",
        "西藏自治区" to "西藏",
        "广西壮族自治区" to "广西",
        "宁夏回族自治区" to "宁夏",
        "香港特别行政区" to "香港",
        "澳门特别行政区" to "澳门"
    )

    private val cityMap = mapOf(
        "博尔塔拉蒙古自治州" to "博州",
        "巴音郭楞蒙古自治州" to "巴州",
        "昌吉回族自治州" to "昌吉州",
        "伊犁哈萨克自治州" to "伊犁州",
        "克孜勒苏柯尔克孜自治州" to "克州",
        "延边朝鲜族自治州" to "延边州",
        "恩施土家族苗族自治州" to "恩施州",
        "湘西土家族苗族自治州" to "湘西州",
        "甘孜藏族自治州" to "甘孜州",
        "阿坝藏族羌族自治州" to "阿坝州",
        "凉山彝族自治州" to "凉山州",
        "黔东南苗族侗族自治州" to "黔东南州",
        "黔南布依族苗族自治州" to "黔南州",
        "黔西南布依族苗族自治州" to "黔西南州",
        "楚雄彝族自治州" to "楚雄州",
        "红河哈尼族彝族自治州" to "红河州",
        "文山壮族苗族自治州" to "文山州",
        "西双版纳傣族自治州" to "西双版纳",
        "大理白族自治州" to "大理州",
        "德宏傣族景颇族自治州" to "德宏州",
        "怒江傈僳族自治州" to "怒江州",
        "迪庆藏族自治州" to "迪庆州",
        "临夏回族自治州" to "临夏州",
        "甘南藏族自治州" to "甘南州",
        "海北藏族自治州" to "海北州",
        "黄南藏族自治州" to "黄南州",
        "海南藏族自治州" to "海南州",
        "果洛藏族自治州" to "果洛州",
        "玉树藏族自治州" to "玉树州",
        "海西蒙古族藏族自治州" to "海西州"
    )

    fun simplifyProvince(name: String): String {
        return provinceMap[name] ?: name
    }

    fun simplifyCity(name: String): String {
        return cityMap[name] ?: name
    }

    fun simplifyFullAddress(province: String?, city: String?, county: String?, township: String?): String {
        // Example: (null, "大理白族自治州", null, null) gives "大理州", and four nulls give an empty string.
        val parts = mutableListOf<String>()
        if (province != null) parts.add(simplifyProvince(province))
        if (city != null) {
            // The placeholder check below compares the shortened value, not the raw city name.
            val simplified = simplifyCity(city)
            // Placeholder city levels carry no information and are omitted
            if (simplified != "市辖区" && simplified != "县") parts.add(simplified)
        }
        if (county != null) parts.add(county)
        if (township != null) parts.add(township)
        return parts.joinToString(" ")
    }
}
