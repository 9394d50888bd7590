/*
 * Pesticide subcategories, each carrying a display label passed in through its constructor.
 */
package com.caldaria.merchant.data.model

/** 农药三级分类 */
enum class PesticideSubcategory(val displayName: String) {
    ACARICIDE(""),
    INSECTICIDE(""),
    FUNGICIDE(""),
    HERBICIDE(""),
    PLANT_GROWTH_REGULATOR("植物生长调节剂"),
    NUTRIENT(""),
}
