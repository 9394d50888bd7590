package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.AgriServiceProductUsage
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.Note
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.data.model.StockRecordItem
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object ApiSyncService {

    private const val TAG = "ApiSyncService"


    /**
     * Parses a server array into stock records. Each element is parsed on its own, so one bad
     * element is logged and skipped while the rest are still returned. An empty array gives an
     * empty list.
     */
    internal fun parseStockRecords(array: JSONArray): List<StockRecord> {
        val list = mutableListOf<StockRecord>()
        for (i in 0 until array.length()) {
            // Any failure in this block drops the whole record, including one malformed entry in
            // "items" or a missing "id", because getJSONObject and getString throw where the opt*
            // calls fall back to defaults.
            try {
                val obj = array.getJSONObject(i)
                // A missing "voucherImages" or "items" array is treated as empty rather than
                // failing the record.
                val voucherImagesArr = obj.optJSONArray("voucherImages") ?: JSONArray()
                val voucherImages = mutableListOf<String>()
                for (j in 0 until voucherImagesArr.length()) {
                    voucherImages.add(voucherImagesArr.optString(j))
                }
                val itemsArr = obj.optJSONArray("items") ?: JSONArray()
                val items = mutableListOf<StockRecordItem>()
                for (j in 0 until itemsArr.length()) {
                    val itemObj = itemsArr.getJSONObject(j)
                    items.add(StockRecordItem(
                        productId = itemObj.optString("productId", ""),
                        productName = itemObj.optString("productName", ""),
                        productCode = itemObj.optString("productCode").let { if (it.isNullOrBlank() || it == "null") null else it },
                        quantity = itemObj.optInt("quantity", 0),
                        unit = itemObj.optString("unit", "袋"),
                        unitPrice = if (itemObj.has("unitPrice") && !itemObj.isNull("unitPrice")) itemObj.optDouble("unitPrice") else null
                    ))
                }
                // For text fields, org.json's optString returns the text "null" when the JSON
                // value is null. That text, and any blank string, is mapped to a Kotlin null so it
                // is never stored as a literal value.
                list.add(StockRecord(
                    id = obj.getString("id"),
                    productId = obj.optString("productId", ""),
                    productName = obj.optString("productName", ""),
                    productCode = obj.optString("productCode").let { if (it.isNullOrBlank() || it == "null") null else it },
                    operationType = try { StockOperationType.valueOf(obj.optString("operationType", "INCREMENT")) } catch (e: Exception) { StockOperationType.INCREMENT },
                    quantity = obj.optInt("quantity", 0),
                    beforeQuantity = obj.optInt("beforeQuantity", 0),
                    afterQuantity = obj.optInt("afterQuantity", 0),
                    unit = obj.optString("unit", "袋"),
                    unitPrice = if (obj.has("unitPrice") && !obj.isNull("unitPrice")) obj.optDouble("unitPrice") else null,
                    totalAmount = if (obj.has("totalAmount") && !obj.isNull("totalAmount")) obj.optDouble("totalAmount") else null,
                    operatedBy = obj.optString("operatedBy", "系统"),
                    reason = obj.optString("reason").let { if (it.isNullOrBlank() || it == "null") null else it },
                    batchNumber = obj.optString("batchNumber").let { if (it.isNullOrBlank() || it == "null") null else it },
                    voucherImages = voucherImages,
                    supplierName = obj.optString("supplierName").let { if (it.isNullOrBlank() || it == "null") null else it },
                    timestamp = Instant.ofEpochMilli(obj.optLong("timestamp", System.currentTimeMillis())),
                    note = obj.optString("note").let { if (it.isNullOrBlank() || it == "null") null else it },
                    shopId = obj.optString("shopId").let { if (it.isNullOrBlank() || it == "null") null else it },
                    relatedOrderId = obj.optString("relatedOrderId").let { if (it.isNullOrBlank() || it == "null") null else it },
                    relatedOrderNumber = obj.optString("relatedOrderNumber").let { if (it.isNullOrBlank() || it == "null") null else it },
                    relatedBatchId = obj.optString("relatedBatchId").let { if (it.isNullOrBlank() || it == "null") null else it },
                    relatedBatchNumber = obj.optString("relatedBatchNumber").let { if (it.isNullOrBlank() || it == "null") null else it },
                    warehouseId = obj.optString("warehouseId").let { if (it.isNullOrBlank() || it == "null") null else it },
                    warehouseName = obj.optString("warehouseName").let { if (it.isNullOrBlank() || it == "null") null else it },
                    warehouseBeforeQuantity = if (obj.has("warehouseBeforeQuantity") && !obj.isNull("warehouseBeforeQuantity")) obj.optInt("warehouseBeforeQuantity") else null,
                    warehouseAfterQuantity = if (obj.has("warehouseAfterQuantity") && !obj.isNull("warehouseAfterQuantity")) obj.optInt("warehouseAfterQuantity") else null,
                    transferId = obj.optString("transferId").let { if (it.isNullOrBlank() || it == "null") null else it },
                    items = items
                ))
            } catch (e: Exception) {
                // Only the message is logged. The record is dropped silently as far as callers can
                // tell.
                Log.e(TAG, "解析库存记录失败: ${e.message}")
            }
        }
        // Records keep the server's order. Skipped elements leave no gap, so list indices may not
        // match the array indices.
        return list
    }

    // ---- 转换扩展 ----

    internal fun List<Product>.toProductJsonArray(): JSONArray =
        JSONArray().also { arr -> forEach { arr.put(it.toProductSyncJson()) } }

    internal fun List<Customer>.toCustomerJsonArray(): JSONArray =
        JSONArray().also { arr -> forEach { arr.put(it.toCustomerJson()) } }

    /**
     * Null avatarUrl and shopId are left out of the object instead of being written as JSON null.
     */
    internal fun Customer.toCustomerJson(): JSONObject = JSONObject().apply {
        put("idCardNumber", this@toCustomerJson.idCardNumber)
        put("id", this@toCustomerJson.id)
        put("name", this@toCustomerJson.name)
        put("phone", this@toCustomerJson.phone)
        put("address", this@toCustomerJson.address)
        put("type", this@toCustomerJson.type)
        put("notes", this@toCustomerJson.notes)
        put("hasDebt", this@toCustomerJson.hasDebt)
        avatarUrl?.let { put("avatarUrl", it) }
        // Tags are sent as a JSON array built from the collection, not as one joined string.
        put("tags", JSONArray(this@toCustomerJson.tags))
        shopId?.let { put("shopId", it) }
        put("updatedAt", this@toCustomerJson.updatedAt)
        put("isDeleted", this@toCustomerJson.isDeleted)
    }

    internal fun List<Note>.toNoteJsonArray(): JSONArray =
        JSONArray().also { arr -> forEach { arr.put(it.toNoteJson()) } }

    internal fun Note.toNoteJson(): JSONObject = JSONObject().apply {
        put("id", this@toNoteJson.id)
        put("title", this@toNoteJson.title)
        put("content", this@toNoteJson.content)
        put("isPinned", this@toNoteJson.isPinned)
        shopId?.let { put("shopId", it) }
        userId?.let { put("userId", it) }
        put("createdAt", this@toNoteJson.createdAt)
        put("updatedAt", this@toNoteJson.updatedAt)
        put("isDeleted", this@toNoteJson.isDeleted)
    }

    // ---- 农技服务转 JSON ----

    internal fun List<AgriServiceCase>.toAgriServiceJsonArray(): JSONArray =
        JSONArray().also { arr -> forEach { arr.put(it.toAgriServiceJson()) } }

    /**
     * Nullable fields such as nextFollowUpAt are written as JSONObject.NULL, so the key is still
     * present with a null value. This differs from shopId and userId below, which are omitted when
     * null.
     */
    internal fun AgriServiceCase.toAgriServiceJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("customerId", customerId)
        put("customerName", customerName)
        put("customerPhone", customerPhone)
        put("customerAddress", customerAddress)
        put("fieldName", fieldName)
        put("cropName", cropName)
        put("cropVariety", cropVariety)
        put("fieldArea", fieldArea)
        put("growthStage", growthStage)
        put("issueType", issueType)
        put("title", title)
        put("status", status)
        // The status fields send the resolved values, not the raw stored ones.
        put("workflowStatus", resolvedWorkflowStatus)
        put("effectStatus", resolvedEffectStatus)
        put("completenessStatus", resolvedCompletenessStatus)
        put("assigneeName", assigneeName)
        put("nextFollowUpAt", nextFollowUpAt ?: JSONObject.NULL)
        val recordsArr = JSONArray()
        records.forEach { rec ->
            recordsArr.put(JSONObject().apply {
                put("id", rec.id)
                put("serviceTime", rec.serviceTime)
                put("type", rec.type)
                put("description", rec.description)
                put("solution", rec.solution)
                put("feedback", rec.feedback)
                put("result", rec.result)
                // Only photos that already have a remoteUrl are sent. Photos that exist only on
                // the device are left out of both imageUrls and photos.
                val imageList = rec.displayPhotos.mapNotNull { it.remoteUrl }
                put("imageUrls", JSONArray(imageList))
                put("photos", JSONArray().apply {
                    // Photos marked as deleted are still sent, with their isDeleted flag, as long
                    // as they have a remoteUrl.
                    rec.photos
                        .filter { it.remoteUrl != null }
                        .forEach { photo ->
                            put(JSONObject().apply {
                                put("id", photo.id)
                                put("url", photo.remoteUrl)
                                put("capturedAtDevice", photo.capturedAtDevice)
                                put("receivedAtServer", photo.receivedAtServer ?: JSONObject.NULL)
                                put("address", photo.address)
                                put("addressSource", photo.addressSource)
                                put("latitude", photo.latitude ?: JSONObject.NULL)
                                put("longitude", photo.longitude ?: JSONObject.NULL)
                                put("coordinateType", photo.coordinateType)
                                put("isDeleted", photo.isDeleted)
                                put("stage", photo.stage)
                            })
                        }
                })
                put("photoAddress", rec.photoAddress)
                put("photoTakenAt", rec.photoTakenAt)
                put("productIds", JSONArray(rec.productIds))
                put("productNames", JSONArray(rec.productNames))
                put("nodeType", rec.nodeType)
                put("operatorName", rec.operatorName)
                put("severity", rec.severity)
                put("affectedScope", rec.affectedScope)
                put("diagnosis", rec.diagnosis)
                put("diagnosisBasis", rec.diagnosisBasis)
                put("recommendationItems", rec.recommendationItems.toAgriProductUsageJson())
                put("actualUsageItems", rec.actualUsageItems.toAgriProductUsageJson())
                put("updatedAt", rec.updatedAt)
                put("isDeleted", rec.isDeleted)
            })
        }
        put("records", recordsArr)
        shopId?.let { put("shopId", it) }
        userId?.let { put("userId", it) }
        put("createdAt", createdAt)
        put("updatedAt", updatedAt)
        put("isDeleted", isDeleted)
    }

    /**
     * An empty usage list becomes an empty JSON array. Missing quantity, safetyIntervalDays and
     * stockRecordId become explicit JSON nulls, so every usage object carries those keys.
     */
    private fun List<AgriServiceProductUsage>.toAgriProductUsageJson(): JSONArray =
        JSONArray().also { arr ->
            forEach { usage ->
                arr.put(JSONObject().apply {
                    put("id", usage.id)
                    put("productId", usage.productId)
                    put("productName", usage.productName)
                    put("quantity", usage.quantity ?: JSONObject.NULL)
                    put("unit", usage.unit)
                    put("dosage", usage.dosage)
                    put("waterVolume", usage.waterVolume)
                    put("serviceArea", usage.serviceArea)
                    put("applicationMethod", usage.applicationMethod)
                    put("batchNumber", usage.batchNumber)
                    put("safetyIntervalDays", usage.safetyIntervalDays ?: JSONObject.NULL)
                    put("notes", usage.notes)
                    put("stockRecordId", usage.stockRecordId ?: JSONObject.NULL)
                })
            }
        }
}
