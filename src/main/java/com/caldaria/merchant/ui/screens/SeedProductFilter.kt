/*
 * Predicate that keeps only seed-category products, usable wherever a (Product) -> Boolean filter
 * is expected.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory

private object SeedProductFilter : (Product) -> Boolean {
    /** Matches products whose category is SEED. */
    override fun invoke(it: Product): Boolean =
        it.category == ProductCategory.SEED
}
