/*
 * Turns product categories, pesticide subcategories and seed subcategory names into display
 * strings from app resources via appString. The two enum extensions use when as an expression,
 * which must cover every constant, so a new enum value will not compile until it gets a string.
 * Seed names are free text: they are normalized first and then matched against fixed keys.
 */
package com.caldaria.merchant.utils

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.PesticideSubcategory
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.repository.SeedSubcategoryManager

fun ProductCategory.localizedDisplayName(): String {
    val resId = when (this) {
        ProductCategory.FERTILIZER -> R.string.category_fertilizer
        ProductCategory.PESTICIDE -> R.string.category_pesticide
        ProductCategory.SEED -> R.string.category_seed
        ProductCategory.TOOL -> R.string.category_tool
        ProductCategory.FEED -> R.string.category_feed
        ProductCategory.OTHER -> R.string.category_other
    }
    return appString(resId)
}

fun PesticideSubcategory.localizedDisplayName(): String {
    val resId = when (this) {
        PesticideSubcategory.ACARICIDE -> R.string.subcategory_acaricide
        PesticideSubcategory.INSECTICIDE -> R.string.subcategory_insecticide
        PesticideSubcategory.FUNGICIDE -> R.string.subcategory_fungicide
        PesticideSubcategory.HERBICIDE -> R.string.subcategory_herbicide
        PesticideSubcategory.PLANT_GROWTH_REGULATOR -> R.string.subcategory_growth_regulator
        PesticideSubcategory.NUTRIENT -> R.string.subcategory_nutrient
    }
    return appString(resId)
}

fun localizedSeedSubcategoryName(value: String?): String {
    // A null result from normalize becomes an empty string, which matches no key and is returned
    // unchanged by the else branch.
    val canonical = SeedSubcategoryManager.normalize(value).orEmpty()
    // A canonical name with no matching key is shown as is, untranslated, and does not fail.
    return when (canonical) {
        "玉米" -> appString(R.string.seed_corn)
        "菜种子" -> appString(R.string.seed_vegetable)
        "花种子" -> appString(R.string.seed_flower)
        "向日葵" -> appString(R.string.seed_sunflower)
        "籽用西葫芦" -> appString(R.string.seed_gourd)
        "棉花" -> appString(R.string.seed_cotton)
        else -> canonical
    }
}
