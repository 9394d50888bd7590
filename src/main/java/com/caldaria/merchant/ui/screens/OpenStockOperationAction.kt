package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Product

// Opens the stock operation dialog for the product as an inbound operation
internal fun openStockInboundAction(openStockOperation: (Product, Boolean) -> Unit): (Product) -> Unit =
        { product ->
            openStockOperation(product, true)
        }
