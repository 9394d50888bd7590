/*
 * Exposes a product's id through a function object taking a Product.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Product

internal object ProductIdSelector : Function1<Product, Any> {
    override fun invoke(product: Product): Any = product.id
}
