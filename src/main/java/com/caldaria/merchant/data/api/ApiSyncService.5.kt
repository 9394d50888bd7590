package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.model.PesticideSubcategory
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.repository.ProductRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * 服务端同步服务
 * 管理本地数据与服务端的双向同步
 */
object ApiSyncService {

    private const val TAG = "ApiSyncService"
    /**
     * SupervisorJob keeps one failed background flush from cancelling the scope, so later launches
     * still run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * 解析服务端数据格式为 Product 列表
     */
    private fun parseProducts(array: JSONArray): List<Product> {
        val products = mutableListOf<Product>()

        for (i in 0 until array.length()) {
            try {
                val obj = array.getJSONObject(i)

                products.add(Product(
                    id = obj.getString("id"),
                    name = obj.getString("name"),
                    description = obj.optString("description", ""),
                    price = obj.optDouble("price", 0.0),
                    unit = obj.optString("unit", "kg"),
                    category = ProductCategory.valueOf(
                        obj.optString("category", "OTHER")
                    ),
                    pesticideSubcategory = obj.optString("pesticideSubcategory")
                        .takeIf { !it.isNullOrBlank() && it != "null" }
                        ?.let { runCatching { PesticideSubcategory.valueOf(it) }.getOrNull() },
                    seedSubcategory = obj.optString("seedSubcategory")
                        .takeIf { !it.isNullOrBlank() && it != "null" },
                    stock = obj.optInt("stock", 0),
                    orderStock = obj.optInt("orderStock", -1),
                    imageUrl = normalizeRemoteImageReference(obj.optString("imageUrl"))
                        ?: normalizeRemoteImageReference(obj.optString("imageUri")),
                    imageUri = normalizeRemoteImageReference(obj.optString("imageUrl"))
                        ?: normalizeRemoteImageReference(obj.optString("imageUri")),
                    isPopular = obj.optBoolean("isPopular", false),
                    // 农资补充字段
                    productCode = obj.optString("productCode"),
                    specification = obj.optString("specification").takeIf { it.isNotBlank() && it != "null" },
                    weight = obj.optDoubleOrNull("weight"),
                    costPrice = obj.optDoubleOrNull("costPrice"),
                    nutrientContent = obj.optString("nutrientContent").takeIf { it.isNotBlank() },
                    growthCycle = obj.optString("growthCycle").takeIf { it.isNotBlank() && it != "null" },
                    accumulatedTemperature = obj.optString("accumulatedTemperature").takeIf { it.isNotBlank() && it != "null" },
                    brand = obj.optString("brand").takeIf { it.isNotBlank() },
                    registrationNumber = obj.optString("registrationNumber").takeIf { it.isNotBlank() },
                    registrant = obj.optString("registrant").takeIf { it.isNotBlank() },
                    manufacturer = obj.optString("manufacturer").takeIf { it.isNotBlank() && it != "null" },
                    productionLicenseNumber = obj.optString("productionLicenseNumber").takeIf { it.isNotBlank() && it != "null" },
                    applicationScope = obj.optString("applicationScope").takeIf { it.isNotBlank() && it != "null" },
                    salesStatus = obj.optString("salesStatus", "ACTIVE"),
                    baseUnit = obj.optString("baseUnit").takeIf { it.isNotBlank() && it != "null" },
                    outerUnit = obj.optString("outerUnit").takeIf { it.isNotBlank() && it != "null" },
                    unitsPerOuterPackage = if (obj.has("unitsPerOuterPackage") && !obj.isNull("unitsPerOuterPackage")) {
                        // A present but non-numeric value reads as 0 here. Only an absent or null
                        // key gives null.
                        obj.optInt("unitsPerOuterPackage")
                    } else {
                        null
                    },
                    pricePending = obj.optBoolean("pricePending", false),
                    sourceSystem = obj.optString("sourceSystem").takeIf { it.isNotBlank() && it != "null" },
                    importBatchId = obj.optString("importBatchId").takeIf { it.isNotBlank() && it != "null" },
                    activeIngredients = obj.optJSONArray("activeIngredients")?.let { ingredients ->
                        buildList {
                            for (index in 0 until ingredients.length()) {
                                val ingredient = ingredients.optString(index)
                                if (ingredient.isNotBlank()) add(ingredient)
                            }
                        }
                    } ?: emptyList(),
                    totalContent = obj.optString("totalContent").takeIf { it.isNotBlank() },
                    formulation = obj.optString("formulation").takeIf { it.isNotBlank() },
                    toxicity = obj.optString("toxicity").takeIf { it.isNotBlank() },
                    catalogProductId = obj.optString("catalogProductId").takeIf { it.isNotBlank() },
                    catalogVerifiedAt = obj.optLong("catalogVerifiedAt").takeIf { it > 0L },
                    // 库存预警阈值
                    lowStockThreshold = obj.optInt("lowStockThreshold", 10),
                    criticalStockThreshold = obj.optInt("criticalStockThreshold", 3),
                    // 数据隔离字段
                    shopId = obj.optString("shopId"),
                    userId = obj.optString("userId"),
                    updatedAt = obj.optLong("updatedAt", System.currentTimeMillis()),
                    stockUpdatedAt = obj.optLong("stockUpdatedAt", System.currentTimeMillis()),
                    isDeleted = obj.optBoolean("isDeleted", false)
                ))
            } catch (e: Exception) {
                // A bad element is logged and skipped, including one missing id or name, so the
                // result can be shorter than the array.
                Log.e(TAG, "解析产品失败: ${e.message}")
            }
        }

        return products
    }

    private fun normalizeRemoteImageReference(reference: String?): String? {
        // Blank, empty and "null" all mean no image.
        val value = reference?.trim()?.takeIf { it.isNotEmpty() && it != "null" } ?: return null
        // An absolute http(s) value is kept. A relative value loses its leading slashes before
        // ApiConfig resolves it, so "/img/a.png" is passed as "img/a.png".
        return when {
            value.startsWith("http://") || value.startsWith("https://") -> value
            // Local content or file URIs are not usable as remote references, so they yield null.
            value.startsWith("content://") || value.startsWith("file://") -> null
            else -> ApiConfig.getImageUrl(value.trimStart('/'))
        }
    }

    /**
     * 将待同步产品重新推到服务端
     */
    suspend fun flushPendingProductSyncs(): SyncResult = withContext(Dispatchers.IO) {
        val result = SyncResult()

        UnifiedSyncOutbox.listPending("PRODUCT").forEach { item ->
            try {
                val product = ProductRepository.getProductById(item.entityId)
                // The product no longer exists locally, so its outbox entry is removed instead of
                // pushed.
                if (product == null) {
                    ApiL018SafetyService.runSafe("清理已删除待同步产品") {
                        UnifiedSyncOutbox.remove("PRODUCT", item.entityId)
                    }
                    result.skipped = true
                } else {
                    processPushResult(
                        productId = product.id,
                        response = ApiClient.pushProduct(product),
                        result = result,
                        successMessage = "商品同步成功: ${product.name}",
                        failureTag = "推送产品"
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "重新推送产品异常", e)
                // One failed item marks the whole run unsuccessful and keeps the last error
                // message. The remaining items are still tried.
                result.success = false
                result.message = e.message
            }
        }

        result
    }

    /**
     * 标记产品为待同步
     */
    fun enqueueProductForSync(product: Product) {
        // Enqueue comes first so the launched flush sees this entry.
        UnifiedSyncOutbox.enqueue(
            entityType = "PRODUCT",
            entityId = product.id,
            displayName = product.name,
            localUpdatedAt = product.updatedAt,
            shopId = product.shopId,
            userId = product.userId
        )
        // Every call launches a flush of all pending products, not just this one.
        scope.launch {
            flushPendingProductSyncs()
        }
    }

    private fun mergePulledProductsForShop(
        shopId: String?,
        cloudProducts: List<Product>,
        pendingProductIds: Set<String>
    ): List<Product> {
        val currentUserId = MerchantApplication.getCurrentUserId()
        // Duplicate ids collapse to the copy with the newest updatedAt, because distinctBy keeps
        // the first after the descending sort.
        val cloudById = cloudProducts
            .sortedByDescending(Product::updatedAt)
            .distinctBy(Product::id)
            .associateBy(Product::id)
        val localById = ProductRepository.getAllProductsUnfiltered()
            .filter { product ->
                when {
                    !shopId.isNullOrBlank() -> {
                        // A shop's products include unassigned ones owned by the current user.
                        // With no shop, only the user's products are used. With neither, all local
                        // products are used.
                        product.shopId == shopId || (product.shopId.isNullOrBlank() && !currentUserId.isNullOrBlank() && product.userId == currentUserId)
                    }
                    !currentUserId.isNullOrBlank() -> product.userId == currentUserId
                    else -> true
                }
            }
            .sortedByDescending(Product::updatedAt)
            .distinctBy(Product::id)
            .associateBy(Product::id)

        // Union of both id sets. A cloud copy replaces the local one unless the id is pending,
        // which gets a field-level merge. A local-only product survives only while pending;
        // otherwise it is dropped.
        return (cloudById.keys + localById.keys).mapNotNull { productId ->
            val cloudProduct = cloudById[productId]
            val localProduct = localById[productId]
            when {
                cloudProduct != null && localProduct != null && productId in pendingProductIds -> {
                    mergePulledProduct(localProduct, cloudProduct, shopId, currentUserId)
                }
                cloudProduct != null -> {
                    normalizeProductScope(cloudProduct, shopId, currentUserId)
                }
                localProduct != null && productId in pendingProductIds -> {
                    Log.w(TAG, "保留本地待同步商品: ${localProduct.name} (${localProduct.id})")
                    normalizeProductScope(localProduct, shopId, currentUserId)
                }
                else -> null
            }
        }.sortedByDescending(Product::updatedAt)
            .distinctBy(Product::id)
    }

    private fun mergePulledProduct(
        localProduct: Product,
        cloudProduct: Product,
        shopId: String?,
        currentUserId: String?
    ): Product {
        // Ties go to the cloud copy.
        val nonStockPayload = if (cloudProduct.updatedAt >= localProduct.updatedAt) {
            cloudProduct
        } else {
            localProduct
        }
        // Stock, orderStock and costPrice follow stockUpdatedAt, and all other fields follow
        // updatedAt. With local 200/100 and cloud 150/180 (updatedAt/stockUpdatedAt), fields come
        // from local and stock from cloud, giving timestamps 200/180.
        val stockPayload = if (cloudProduct.stockUpdatedAt >= localProduct.stockUpdatedAt) {
            cloudProduct
        } else {
            localProduct
        }

        return normalizeProductScope(
            nonStockPayload.copy(
                stock = stockPayload.stock,
                orderStock = stockPayload.orderStock,
                costPrice = stockPayload.costPrice,
                updatedAt = maxOf(localProduct.updatedAt, cloudProduct.updatedAt),
                stockUpdatedAt = maxOf(localProduct.stockUpdatedAt, cloudProduct.stockUpdatedAt)
            ),
            shopId = shopId,
            currentUserId = currentUserId
        )
    }

    /**
     * Only blank shopId or userId values are filled in. Existing owners are never overwritten.
     */
    private fun normalizeProductScope(product: Product, shopId: String?, currentUserId: String?): Product {
        return product.copy(
            shopId = product.shopId?.takeIf { it.isNotBlank() } ?: shopId,
            userId = product.userId?.takeIf { it.isNotBlank() } ?: currentUserId
        )
    }

}
