/*
 * Uses each product's id as its key, so the keys are unique only if the ids are.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Product

internal object ProductListScreenKeySelector : (Product) -> Any? {
    override fun invoke(it: Product): Any? {
        return it.id
    }
}
