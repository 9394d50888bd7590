/*
 * A change handler that ignores every string it receives.
 */
package com.caldaria.merchant.ui.components.product

internal object SeedSubcategoryValueChange : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
