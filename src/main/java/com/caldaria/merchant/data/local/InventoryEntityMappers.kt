/*
 * Converts inventory models to and from their Room entities, turning list fields into JSON text
 * when writing and parsing them back when reading. Stock records and purchase batches get a scope
 * key built from the shop alone, while a pending stock delete falls back to the user when there is
 * no shop. Reading is forgiving: an unknown enum name, malformed JSON or a missing item field
 * yields a default or an empty list instead of an exception.
 */
package com.caldaria.merchant.data.local

import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.data.model.StockRecordItem
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * The scope key ignores the user, so a record with a null or blank shopId is stored as "unscoped".
 * The timestamp is stored as epoch milliseconds and the operation type by enum name. The voucher
 * image list becomes a JSON array string, which toStringList reads back.
 */
fun StockRecord.toLocalEntity(): StockRecordEntity = StockRecordEntity(
    scopeKey = syncOutboxScopeKey(shopId, null),
    recordId = id,
    productId = productId,
    productName = productName,
    productCode = productCode,
    operationType = operationType.name,
    quantity = quantity,
    beforeQuantity = beforeQuantity,
    afterQuantity = afterQuantity,
    unit = unit,
    unitPrice = unitPrice,
    totalAmount = totalAmount,
    operatedBy = operatedBy,
    reason = reason,
    batchNumber = batchNumber,
    voucherImagesJson = JSONArray(voucherImages).toString(),
    supplierName = supplierName,
    occurredAt = timestamp.toEpochMilli(),
    note = note,
    shopId = shopId,
    relatedOrderId = relatedOrderId,
    relatedOrderNumber = relatedOrderNumber,
    relatedBatchId = relatedBatchId,
    relatedBatchNumber = relatedBatchNumber,
    itemsJson = JSONArray().apply {
        items.forEach { item ->
            put(
                JSONObject().apply {
                    put("productId", item.productId)
                    put("productName", item.productName)
                    // Nullable fields are written as JSONObject.NULL because org.json drops a key
                    // whose value is put as Kotlin null, so toModel sees an explicit null here.
                    put("productCode", item.productCode ?: JSONObject.NULL)
                    put("quantity", item.quantity)
                    put("unit", item.unit)
                    put("unitPrice", item.unitPrice ?: JSONObject.NULL)
                },
            )
        }
    }.toString(),
)

/**
 * An operation type name that matches no StockOperationType constant is read as ADJUSTMENT instead
 * of failing the whole record.
 */
fun StockRecordEntity.toModel(): StockRecord = StockRecord(
    id = recordId,
    productId = productId,
    productName = productName,
    productCode = productCode,
    operationType = runCatching { StockOperationType.valueOf(operationType) }
        .getOrDefault(StockOperationType.ADJUSTMENT),
    quantity = quantity,
    beforeQuantity = beforeQuantity,
    afterQuantity = afterQuantity,
    unit = unit,
    unitPrice = unitPrice,
    totalAmount = totalAmount,
    operatedBy = operatedBy,
    reason = reason,
    batchNumber = batchNumber,
    voucherImages = voucherImagesJson.toStringList(),
    supplierName = supplierName,
    timestamp = Instant.ofEpochMilli(occurredAt),
    note = note,
    shopId = shopId,
    relatedOrderId = relatedOrderId,
    relatedOrderNumber = relatedOrderNumber,
    relatedBatchId = relatedBatchId,
    relatedBatchNumber = relatedBatchNumber,
    items = runCatching {
        // The whole item list is parsed inside one runCatching. A single bad element, such as one
        // lacking productId or quantity, therefore makes the record come back with no items at
        // all, not a partial list.
        val array = JSONArray(itemsJson)
        buildList {
            for (index in 0 until array.length()) {
                val element = array.getJSONObject(index)
                // optString returns the text "null" for the explicit JSON null written above,
                // hence the extra check. A missing unit falls back to the fixed default, and
                // unitPrice is null when its key is absent or null.
                add(
                    StockRecordItem(
                        productId = element.getString("productId"),
                        productName = element.getString("productName"),
                        productCode = element.optString("productCode").takeIf { it.isNotBlank() && it != "null" },
                        quantity = element.getInt("quantity"),
                        unit = element.optString("unit", "袋"),
                        unitPrice = if (element.has("unitPrice") && !element.isNull("unitPrice")) element.getDouble("unitPrice") else null,
                    ),
                )
            }
        }
    }.getOrDefault(emptyList()),
)

/**
 * Copies every field one to one except voucherImages, which becomes JSON text. As with stock
 * records, the scope key comes from shopId only.
 */
fun PurchaseBatch.toLocalEntity(): PurchaseBatchEntity = PurchaseBatchEntity(
    scopeKey = syncOutboxScopeKey(shopId, null),
    batchId = id,
    batchNumber = batchNumber,
    productId = productId,
    productName = productName,
    productCode = productCode,
    quantity = quantity,
    unitCost = unitCost,
    totalCost = totalCost,
    remainingQuantity = remainingQuantity,
    unit = unit,
    supplierName = supplierName,
    supplierPhone = supplierPhone,
    externalOrderNumber = externalOrderNumber,
    manufacturer = manufacturer,
    productionLicenseNumber = productionLicenseNumber,
    specification = specification,
    productionDateOrLot = productionDateOrLot,
    sourceSystem = sourceSystem,
    importBatchId = importBatchId,
    affectsInventory = affectsInventory,
    purchaseDate = purchaseDate,
    expiryDate = expiryDate,
    voucherImagesJson = JSONArray(voucherImages).toString(),
    operatedBy = operatedBy,
    note = note,
    shopId = shopId,
    warehouseId = warehouseId,
    warehouseName = warehouseName,
    createdAt = createdAt,
    updatedAt = updatedAt,
    isDeleted = isDeleted,
    deletedAt = deletedAt,
    deletedBy = deletedBy,
    deleteReason = deleteReason,
)

/**
 * Reverses PurchaseBatch.toLocalEntity. A round trip can still shorten voucherImages, because
 * toStringList drops blank entries.
 */
fun PurchaseBatchEntity.toModel(): PurchaseBatch = PurchaseBatch(
    id = batchId,
    batchNumber = batchNumber,
    productId = productId,
    productName = productName,
    productCode = productCode,
    quantity = quantity,
    unitCost = unitCost,
    totalCost = totalCost,
    remainingQuantity = remainingQuantity,
    unit = unit,
    supplierName = supplierName,
    supplierPhone = supplierPhone,
    externalOrderNumber = externalOrderNumber,
    manufacturer = manufacturer,
    productionLicenseNumber = productionLicenseNumber,
    specification = specification,
    productionDateOrLot = productionDateOrLot,
    sourceSystem = sourceSystem,
    importBatchId = importBatchId,
    affectsInventory = affectsInventory,
    purchaseDate = purchaseDate,
    expiryDate = expiryDate,
    voucherImages = voucherImagesJson.toStringList(),
    operatedBy = operatedBy,
    note = note,
    shopId = shopId,
    warehouseId = warehouseId,
    warehouseName = warehouseName,
    createdAt = createdAt,
    updatedAt = updatedAt,
    isDeleted = isDeleted,
    deletedAt = deletedAt,
    deletedBy = deletedBy,
    deleteReason = deleteReason,
)

/**
 * Unlike the mappers above, this scope key falls back to userId when shopId is null or blank.
 * createdAt is the current wall-clock time, which allPendingStockDeletes uses to return entries
 * oldest first.
 */
fun pendingStockDeleteEntity(
    recordId: String,
    shopId: String?,
    userId: String?,
): PendingStockRecordDeleteEntity = PendingStockRecordDeleteEntity(
    scopeKey = syncOutboxScopeKey(shopId, userId),
    recordId = recordId,
    createdAt = System.currentTimeMillis(),
)

/**
 * Text that does not parse as a JSON array yields an empty list instead of throwing.
 */
private fun String.toStringList(): List<String> = runCatching {
    val array = JSONArray(this)
    buildList {
        for (index in 0 until array.length()) {
            // optString turns non-string elements into their text form, and blank entries are
            // skipped, so ["a", " ", "b"] reads back as [a, b].
            val value = array.optString(index)
            if (value.isNotBlank()) add(value)
        }
    }
}.getOrDefault(emptyList())
