package com.caldaria.merchant.ui.util

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.PesticideSubcategory
import com.caldaria.merchant.data.model.ProductCategory

object HtmlBuilder {

    private fun productPrintCategoryIconRes(category: ProductCategory): Int {
        // There is no else branch, so a new ProductCategory constant fails to compile until it is
        // given an icon.
        return when (category) {
            ProductCategory.FERTILIZER -> R.drawable.heji_order_fertilizer
            ProductCategory.PESTICIDE -> R.drawable.heji_order_pesticide
            ProductCategory.SEED -> R.drawable.heji_order_seed
            ProductCategory.TOOL -> R.drawable.heji_order_farm_tools
            ProductCategory.FEED -> R.drawable.heji_order_feed
            ProductCategory.OTHER -> R.drawable.heji_order_other_products
        }
    }

    private fun productPrintPesticideIconRes(subcategory: PesticideSubcategory): Int {
        // This must stay exhaustive like the category mapping.
        return when (subcategory) {
            PesticideSubcategory.ACARICIDE -> R.drawable.heji_pesticide_insecticide
            PesticideSubcategory.INSECTICIDE -> R.drawable.heji_pesticide_insecticide
            PesticideSubcategory.FUNGICIDE -> R.drawable.heji_pesticide_fungicide
            PesticideSubcategory.HERBICIDE -> R.drawable.heji_pesticide_herbicide
            PesticideSubcategory.PLANT_GROWTH_REGULATOR -> R.drawable.heji_pesticide_growth_regulator
            PesticideSubcategory.NUTRIENT -> R.drawable.heji_pesticide_nutrient
        }
    }

    private fun productPrintSeedIconRes(subcategory: String): Int {
        // Keys must match the subcategory text exactly. Any other value, including an empty
        // string, falls back to the generic seed icon, and several gourd names share one drawable.
        return when (subcategory) {
            "玉米" -> R.drawable.heji_crop_corn
            "棉花" -> R.drawable.heji_crop_cotton
            "向日葵" -> R.drawable.heji_crop_sunflower
            "菜种子" -> R.drawable.heji_seed_vegetable
            "花种子" -> R.drawable.heji_seed_flower
            "葫芦瓜" -> R.drawable.heji_crop_seed_gourd
            "籽用葫芦瓜" -> R.drawable.heji_crop_seed_gourd
            "籽用西葫芦" -> R.drawable.heji_crop_seed_gourd
            else -> R.drawable.heji_order_seed
        }
    }

    private fun escapeHtml(value: String): String {
        // "&" must be replaced first, or the entities added by later steps get escaped again: "<"
        // would become "&lt;" and then "&amp;lt;".
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

}
