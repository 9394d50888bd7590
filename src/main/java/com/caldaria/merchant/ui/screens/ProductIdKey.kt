/*
 * Maps a product to its id, so each product keys by id.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Product

internal object ProductIdKey : (Product) -> Any {
    override fun invoke(it: Product): Any = it.id
}
