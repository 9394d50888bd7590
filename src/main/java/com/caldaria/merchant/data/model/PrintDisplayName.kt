package com.caldaria.merchant.data.model

import com.caldaria.merchant.data.repository.ProductRepository

/** Resolve a printed name from the current product catalog, then use the order snapshot. */
fun printDisplayName(productId: String?, fallbackName: String): String {
    val catalogProduct = productId?.takeIf(String::isNotBlank)?.let(ProductRepository::getProductById)
    return catalogProduct?.brandProductName() ?: fallbackName
}

fun OrderItem.printDisplayName(): String =
    printDisplayName(productId, productName)

fun DeliveryItem.printDisplayName(): String =
    printDisplayName(productId, productName)

fun RestockItem.printDisplayName(order: Order): String {
    val productId = order.items.find { it.id == orderItemId }?.productId
        ?: orderItemId.takeIf { it.startsWith("extra_") }?.substringAfterLast('_')
    return printDisplayName(productId, productName)
}

fun ReturnItem.printDisplayName(order: Order): String {
    val productId = order.items.find { it.id == orderItemId }?.productId
    return printDisplayName(productId, productName)
}
