package com.caldaria.merchant.data.model

/**
 * Both timestamp defaults are read when the object is constructed. copy() carries over the
 * existing values unless new ones are passed, so edits must set updatedAt or stockUpdatedAt
 * themselves.
 */
data class Product(
    val id: String,
    val name: String,
    val description: String,
    val price: Double,                    // Selling price
    val unit: String,                     // "斤", "袋", "瓶", "包", "箱"
    val category: ProductCategory,
    val pesticideSubcategory: PesticideSubcategory? = null,  // For pesticide products only
    val seedSubcategory: String? = null,  // For seed products only: "大田", "果蔬", "花卉"
    val stock: Int,                       // Available quantity
    val orderStock: Int = -1,             // Quantity in pending/confirmed orders (-1 = not tracked/unknown)
    val imageUrl: String? = null,
    val imageUri: String? = null,         // Local image URI
    val isPopular: Boolean = false,       // 热销展示
    // 农业局报表规范字段
    val productCode: String? = null,        // 商品编码
    val specification: String? = null,      // 规格
    val weight: Double? = null,             // 规格重量,单位：g
    val costPrice: Double? = null,          // 成本价,单位：元
    val nutrientContent: String? = null,    // 营养成分含量
    val growthCycle: String? = null,        // 生长周期：苗期、球茎膨大期
    val accumulatedTemperature: String? = null, // 积温
    val brand: String? = null,              // 品牌
    val registrationNumber: String? = null, // 登记证号
    val registrant: String? = null,         // 登记证持有人
    val manufacturer: String? = null,       // 生产厂家
    val productionLicenseNumber: String? = null, // 生产许可证/进口登记证号
    val applicationScope: String? = null,   // 农药适用作物名称、有害生物名称
    val salesStatus: String = "ACTIVE",      // 销售状态：ACTIVE=在售，SUSPENDED=暂停销售，WITHDRAWN=已撤市
    // Units alignment
    val baseUnit: String? = null,                     // 基本单位: "瓶", "包", "件"
    val outerUnit: String? = null,                    // 大包装单位: "箱", "桶", "件", "大袋"
    val unitsPerOuterPackage: Int? = null,             // 每箱装量
    val pricePending: Boolean = false,                 // 价格待录入标记
    // Traceability fields
    val sourceSystem: String? = null,                  // 来源系统: "EXCEL_IMPORT", "AI_EXTRACTED", "APP_CREATED"
    val importBatchId: String? = null,                  // 导入批次ID
    // Biosimilar catalog fields
    val activeIngredients: List<String> = emptyList(),  // AI、功能成分
    val totalContent: String? = null,                   // 含量
    val formulation: String? = null,                    // 剂型 (SC/WP/EC/SP/GR/WG)
    val toxicity: String? = null,                       // 毒性
    // Catalog cross-validation
    val catalogProductId: String? = null,               // Linked catalog product ID
    val catalogVerifiedAt: Long? = null,                // Last verified timestamp
    // Stock alert thresholds
    val lowStockThreshold: Int = 10,                    // Low stock warning level
    val criticalStockThreshold: Int = 3,                // Critical/out-of-stock level
    val shopId: String? = null,                         // Owner store
    val userId: String? = null,                        // 所属商户
    val updatedAt: Long = System.currentTimeMillis(),   // Last modified timestamp
    val stockUpdatedAt: Long = System.currentTimeMillis(), // Last stock change timestamp
    val isDeleted: Boolean = false,                      // Tombstone flag for sync
) {
    // Prefixes the brand only when the name does not already begin with it. For example, brand
    // "Green" and name "Leaf" give "Green · Leaf".
    fun managementDisplayName(): String {
        val n = name.trim()
        val b = brand?.trim().orEmpty()
        // A null or whitespace-only brand falls back to the trimmed name alone.
        if (b.isBlank()) return n
        // Matching ignores case and runs on the trimmed values, so a brand of "green" with the
        // name "Green Leaf 5%" returns "Green Leaf 5%" unchanged rather than repeating the brand.
        if (n.startsWith(b, ignoreCase = true)) return n
        return "$b · $n"
    }
}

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

val Product.effectiveOrderStock: Int
    @JvmName("effectiveOrderStockOf") get() = getEffectiveOrderStock()

val Product.reservedOrderStock: Int
    @JvmName("reservedOrderStockOf") get() = getReservedOrderStock()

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
        salesStatus = "SUSPENDED",
    )
)
