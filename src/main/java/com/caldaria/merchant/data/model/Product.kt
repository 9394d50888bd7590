package com.caldaria.merchant.data.model

import com.caldaria.merchant.data.repository.ProductRepository

fun Product.formattedNutrientContent(): String? {
    if (category == ProductCategory.FERTILIZER) {
        return nutrientContent?.trim()
            ?.takeIf(String::isNotEmpty)
            ?.let { raw ->
                val values = raw
                    .split("-")
                    .map { it.trim().removeSuffix("%").trim() }
                val nonZeroValues = values.filter { value ->
                    value.isNotEmpty() && value.toDoubleOrNull()?.let { it != 0.0 } != false
                }
                when (nonZeroValues.size) {
                    0 -> null
                    1 -> "${nonZeroValues.first()}%"
                    else -> values.joinToString("-").trim(*charArrayOf()).takeIf(String::isNotEmpty)
                }
            }
    }
    return null
}
fun evaluateStockStatus(
    stock: Int,
    lowThreshold: Int = 10,
    criticalThreshold: Int = 3,
): StockStatus = when {
    stock <= 0 -> StockStatus.OUT_OF_STOCK
    stock <= criticalThreshold -> StockStatus.CRITICAL
    stock <= lowThreshold -> StockStatus.LOW
    else -> StockStatus.SUFFICIENT
}

/** 根据商品自身的库存阈值评估库存状态 */
fun Product.stockStatus(): StockStatus =
    evaluateStockStatus(stock, lowStockThreshold, criticalStockThreshold)

/** 可下单库存；orderStock 为 -1 表示未初始化，此时使用实际库存 */
fun Product.getEffectiveOrderStock(): Int = if (orderStock == -1) stock else orderStock

/** Stock held back from ordering: physical stock minus orderable stock, never negative. */
fun Product.getReservedOrderStock(): Int = (stock - getEffectiveOrderStock()).coerceAtLeast(0)

fun Product.getAvailableStock(): Int = getEffectiveOrderStock()

fun Product.initializeOrderStock(): Product =
    if (orderStock == -1) copy(orderStock = stock) else this

/** 获取品牌前缀 + 商品名称 */
fun Product.getDisplayName(): String =
    brand?.takeIf(String::isNotBlank)?.let { it.trim() + name.trim() } ?: name

/** Display the product name with its brand, without repeating a brand already at the start of the name. */
fun Product.brandProductName(): String {
    val rawName = name.trim()
    val brandName = brand?.trim().orEmpty()
    if (brandName.isBlank()) return rawName
    val descriptiveName = when {
        rawName.startsWith(brandName, ignoreCase = true) ->
            rawName.substring(brandName.length).trim().trimStart(*charArrayOf()).trim()
        else -> rawName
    }
    return if (descriptiveName.isBlank()) brandName else "$brandName$descriptiveName"
}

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

/** Printable name: brand product name plus key product specification. */
fun Product.brandProductNameWithSpecification(): String {
    val complete = brandProductName()
    val specification = specification?.trim().orEmpty()
    return if (specification.isBlank()) complete else "$complete$specification"
}

/** 获取演示用的示例商品列表 */
fun getSampleProducts(): List<Product> = listOf(
    Product(
        id = "fertilizer_1",
        name = "",
        description = "",
        price = 198.0,
        unit = "",
        category = com.caldaria.merchant.data.model.ProductCategory.FERTILIZER,
        stock = 25,
        specification = null,
        isActive = false,
    )
)
