/*
 * Holds a four-level address choice as code and name pairs and builds a display string from the
 * names.
 */
package com.caldaria.merchant.ui.components

// 四级地址选择的通用数据结构
data class AddressSelection(
    val provinceCode: String = "",
    val provinceName: String = "",
    val cityCode: String = "",
    val cityName: String = "",
    val countyCode: String = "",
    val countyName: String = "",
    val townshipCode: String = "",
    val townshipName: String = ""
) {
    /**
     * Joins the non-blank names with no separator; province A省, city 市辖区 and county B区 give A省B区.
     */
    val fullAddress: String
        get() = listOfNotNull(
            provinceName.takeIf { it.isNotBlank() },
            // “市辖区”“县”这类占位城市名不拼入地址
            cityName.takeIf { it.isNotBlank() && it != "市辖区" && it != "县" },
            countyName.takeIf { it.isNotBlank() },
            townshipName.takeIf { it.isNotBlank() }
        ).joinToString("")

    /**
     * Counts as complete once a province name is set, even if lower levels are blank.
     */
    val isComplete: Boolean
        get() = provinceName.isNotBlank()
}
