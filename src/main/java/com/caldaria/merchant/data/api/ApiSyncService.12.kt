package com.caldaria.merchant.data.api

import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.repository.DeliveryRepository
import org.json.JSONArray
import org.json.JSONObject

/** 剔除本机已删除（墓碑）的配送批次，避免 pull 用云端旧批次覆盖本机删除。 */
fun applyDeletedDeliveryBatchTombstones(
    orders: List<Order>,
    deletedBatchIds: Set<String>
): List<Order> {
    if (deletedBatchIds.isEmpty()) return orders
    return orders.map { o ->
        val filtered = o.deliveryBatches.filter { it.id !in deletedBatchIds }
        // The original instance is kept when no batch was removed.
        if (filtered.size == o.deliveryBatches.size) o else o.copy(deliveryBatches = filtered)
    }
}

/**
 * 按商户合并云端与本机订单：本机已删除的记录在待推送、云端无记录或不旧于云端时保留本机副本；
 * 待推送且云端未删除的记录也保留本机副本；同一 id 取更新时间最新者。
 */
fun mergePulledOrdersForShop(
    cloudOrders: List<Order>,
    localOrders: List<Order>,
    pendingOrderIds: Set<String>
): List<Order> {
    val cloudById = cloudOrders.associateBy { it.id }
    val forcedFromLocal = localOrders.mapNotNull { lo ->
        val co = cloudById[lo.id]
        val mustKeepLocal = lo.id in pendingOrderIds
        when {
            // A deleted local copy that is not pending and is older than the cloud record is
            // dropped, so the newer cloud record wins.
            lo.isDeleted && !mustKeepLocal && co != null &&
                (lo.updatedAt ?: lo.createdAt) < (co.updatedAt ?: co.createdAt) -> null
            // Other deleted local copies are kept: the cloud has no record, the copy is pending,
            // or it is not older than the cloud.
            lo.isDeleted -> lo
            // When the cloud has deleted this id, the pending local edit is dropped and the cloud
            // deletion is used.
            mustKeepLocal && (co == null || !co.isDeleted) -> lo
            else -> null
        }
    }
    // Local copies go first. The sort is stable, so on equal timestamps distinctBy keeps the local
    // copy. A forced local copy older than the cloud is still replaced: local 90 against cloud 100
    // keeps the cloud record.
    return (forcedFromLocal + cloudOrders)
        .sortedByDescending { it.updatedAt ?: it.createdAt }
        .distinctBy { it.id }
        .let {
            // If the snapshot fails, an empty set is used, so no batches are filtered.
            applyDeletedDeliveryBatchTombstones(
                it,
                runCatching { DeliveryRepository.deletedBatchIdSnapshot() }.getOrDefault(emptySet())
            )
        }
}

fun parseSyncedOrderStatus(rawStatus: String): OrderStatus {
    val normalizedStatus = rawStatus.trim().uppercase()
    // Input is trimmed and upper-cased, so " delivering " maps to SHIPPING. Unknown values become
    // PENDING.
    val mappedStatus = when (normalizedStatus) {
        "DELIVERING" -> OrderStatus.SHIPPING.name
        else -> normalizedStatus
    }
    return OrderStatus.values().firstOrNull { it.name == mappedStatus } ?: OrderStatus.PENDING
}

fun Product.toProductSyncJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("name", name)
    description?.takeIf { it.isNotBlank() }?.let { put("description", it) }
    put("price", price)
    put("unit", unit)
    put("category", category.name)
    pesticideSubcategory?.let { put("pesticideSubcategory", it.name) }
    seedSubcategory?.takeIf { it.isNotBlank() }?.let { put("seedSubcategory", it) }
    put("stock", stock)
    put("orderStock", orderStock)
    // Blank values and the literal string "null" are left out instead of being sent.
    imageUrl?.takeIf { it.isNotBlank() && it != "null" }?.let { put("imageUrl", it) }
    imageUri?.takeIf { it.isNotBlank() && it != "null" }?.let { put("imageUri", it) }
    put("isPopular", isPopular)
    productCode?.takeIf { it.isNotBlank() }?.let { put("productCode", it) }
    specification?.takeIf { it.isNotBlank() }?.let { put("specification", it) }
    weight?.let { put("weight", it) }
    costPrice?.let { put("costPrice", it) }
    nutrientContent?.takeIf { it.isNotBlank() }?.let { put("nutrientContent", it) }
    brand?.takeIf { it.isNotBlank() }?.let { put("brand", it) }
    registrationNumber?.takeIf { it.isNotBlank() }?.let { put("registrationNumber", it) }
    registrant?.takeIf { it.isNotBlank() }?.let { put("registrant", it) }
    manufacturer?.takeIf { it.isNotBlank() }?.let { put("manufacturer", it) }
    productionLicenseNumber?.takeIf { it.isNotBlank() }?.let { put("productionLicenseNumber", it) }
    applicationScope?.takeIf { it.isNotBlank() }?.let { put("applicationScope", it) }
    put("salesStatus", salesStatus)
    baseUnit?.takeIf { it.isNotBlank() }?.let { put("baseUnit", it) }
    outerUnit?.takeIf { it.isNotBlank() }?.let { put("outerUnit", it) }
    unitsPerOuterPackage?.let { put("unitsPerOuterPackage", it) }
    put("pricePending", pricePending)
    sourceSystem?.takeIf { it.isNotBlank() }?.let { put("sourceSystem", it) }
    importBatchId?.takeIf { it.isNotBlank() }?.let { put("importBatchId", it) }
    // An empty list is left out, the same as the blank optional text fields.
    if (activeIngredients.isNotEmpty()) {
        put("activeIngredients", JSONArray(activeIngredients))
    }
    totalContent?.takeIf { it.isNotBlank() }?.let { put("totalContent", it) }
    formulation?.takeIf { it.isNotBlank() }?.let { put("formulation", it) }
    toxicity?.takeIf { it.isNotBlank() }?.let { put("toxicity", it) }
    catalogProductId?.takeIf { it.isNotBlank() }?.let { put("catalogProductId", it) }
    catalogVerifiedAt?.let { put("catalogVerifiedAt", it) }
    growthCycle?.takeIf { it.isNotBlank() }?.let { put("growthCycle", it) }
    accumulatedTemperature?.takeIf { it.isNotBlank() }?.let { put("accumulatedTemperature", it) }
    put("lowStockThreshold", lowStockThreshold)
    put("criticalStockThreshold", criticalStockThreshold)
    shopId?.let { put("shopId", it) }
    put("updatedAt", updatedAt)
    put("stockUpdatedAt", stockUpdatedAt)
    put("isDeleted", isDeleted)
}
