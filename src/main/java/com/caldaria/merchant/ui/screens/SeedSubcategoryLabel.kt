package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.repository.SeedSubcategoryManager

/**
 * The label always comes from SeedSubcategoryManager.normalize, never from the raw seedSubcategory
 * value.
 */
private object SeedSubcategoryLabel : (Product) -> String {
    /** Maps each product to its normalized seed subcategory. */
    override fun invoke(it: Product): String =
        SeedSubcategoryManager.normalize(it.seedSubcategory).orEmpty()
}
