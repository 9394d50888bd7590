package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.api.ApiSyncService.AtomicStockAdjustmentResult
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.model.WarehouseStock
import org.json.JSONArray
import org.json.JSONObject
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 通过服务器原子 API 调整库存。
 */
internal suspend fun adjustStockAtomically(
    productId: String,
    operationId: String,
    operationType: StockOperationType,
    quantity: Int?,
    targetQuantity: Int?,
    expectedStock: Int,
    warehouseId: String?,
    expectedWarehouseStock: Int?,
    confirmNegativeWarehouseStock: Boolean,
    adjustOrderStock: Boolean,
    operatedBy: String,
    reason: String?,
    note: String?,
    unitPrice: Double?,
    totalAmount: Double?,
    batchNumber: String?,
    purchaseBatchId: String?,
    purchaseDate: Long?,
    expiryDate: Long?,
    voucherImages: List<String>,
    supplierName: String?,
    supplierPhone: String?,
    productionDateOrLot: String?,
    relatedOrderId: String?,
    relatedOrderNumber: String?,
    relatedBatchId: String?,
    relatedBatchNumber: String?
): AtomicStockAdjustmentResult {
    // Without API configuration no request is made, and the caller gets a failure asking the user
    // to log in again.
    if (!ApiConfig.isConfigured()) {
        return AtomicStockAdjustmentResult(
            success = false,
            message = "登录状态已失效，请重新登录"
        )
    }
    val body = JSONObject().apply {
        put("operationId", operationId)
        put("productId", productId)
        put("operationType", operationType.name)
        quantity?.let { put("quantity", it) }
        targetQuantity?.let { put("targetQuantity", it) }
        put("expectedStock", expectedStock)
        warehouseId?.let { put("warehouseId", it) }
        expectedWarehouseStock?.let { put("expectedWarehouseStock", it) }
        put("confirmNegativeWarehouseStock", confirmNegativeWarehouseStock)
        put("adjustOrderStock", adjustOrderStock)
        put("operatedBy", operatedBy)
        // Text fields are trimmed, and blank ones are left out entirely, so the server never
        // receives empty strings.
        reason?.trim()?.takeIf { it.isNotBlank() }?.let { put("reason", it) }
        note?.trim()?.takeIf { it.isNotBlank() }?.let { put("note", it) }
        unitPrice?.let { put("unitPrice", it) }
        totalAmount?.let { put("totalAmount", it) }
        batchNumber?.trim()?.takeIf { it.isNotBlank() }?.let { put("batchNumber", it) }
        purchaseBatchId?.trim()?.takeIf { it.isNotBlank() }?.let { put("purchaseBatchId", it) }
        purchaseDate?.let { put("purchaseDate", it) }
        expiryDate?.let { put("expiryDate", it) }
        // voucherImages is always sent, and an empty list becomes [].
        put("voucherImages", JSONArray(voucherImages))
        supplierName?.trim()?.takeIf { it.isNotBlank() }?.let { put("supplierName", it) }
        supplierPhone?.trim()?.takeIf { it.isNotBlank() }?.let { put("supplierPhone", it) }
        productionDateOrLot?.trim()?.takeIf { it.isNotBlank() }?.let { put("productionDateOrLot", it) }
        relatedOrderId?.trim()?.takeIf { it.isNotBlank() }?.let { put("relatedOrderId", it) }
        relatedOrderNumber?.trim()?.takeIf { it.isNotBlank() }?.let { put("relatedOrderNumber", it) }
        relatedBatchId?.trim()?.takeIf { it.isNotBlank() }?.let { put("relatedBatchId", it) }
        relatedBatchNumber?.trim()?.takeIf { it.isNotBlank() }?.let { put("relatedBatchNumber", it) }
        // shopId is included only when a current shop is selected.
        MerchantApplication.getCurrentShopId()?.let { put("shopId", it) }
    }

    val request = Request.Builder()
        .url("https://merchant-api.example/api/stock-records/adjust")
        .post(body.toString().toRequestBody(ApiSyncService.JSON))
        .build()
    return try {
        // Every retry reuses this request, so each attempt carries the same operationId.
        val response = ApiSyncService.executeSyncPushWithRetry(request)

        val bodyStr = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            // An error body that is not JSON gives null here, so the message falls back to one
            // carrying the HTTP code, such as 409.
            val error = runCatching { JSONObject(bodyStr) }.getOrNull()
            val message = error?.optString("error")?.takeIf { it.isNotBlank() }
                ?: "库存操作失败（${response.code}）"
            // currentStock is read as a string and then parsed, so 12 or "12" both give 12, while
            // a missing or non-integer value gives null.
            val newStock = error?.optString("currentStock")?.toIntOrNull()
            return AtomicStockAdjustmentResult(
                success = false,
                message = message,
                currentStock = newStock
            )
        }

        // A missing product or record object, or a non-JSON body, throws and ends in the catch
        // below with the generic connection-failure message.
        val decoded = JSONObject(bodyStr)
        val product = ApiSyncService.parseProducts(JSONArray().put(decoded.getJSONObject("product"))).firstOrNull()
            ?: return AtomicStockAdjustmentResult(success = false, message = "服务器返回的商品数据无效")
        val record = ApiSyncService.parseStockRecords(JSONArray().put(decoded.getJSONObject("record"))).firstOrNull()
            ?: return AtomicStockAdjustmentResult(success = false, message = "服务器返回的库存流水无效")
        val warehouseStockJson = decoded.optJSONObject("warehouseStock")
        // warehouseStock is optional. Its counts and updatedAt default to 0 when absent, but a
        // missing id or name field throws.
        val warehouseStock = warehouseStockJson?.let { item ->
            WarehouseStock(
                warehouseId = item.getString("warehouseId"),
                warehouseName = item.getString("warehouseName"),
                productId = item.getString("productId"),
                productName = item.getString("productName"),
                stock = item.optInt("stock"),
                reservedStock = item.optInt("reservedStock"),
                availableStock = item.optInt("availableStock"),
                updatedAt = item.optLong("updatedAt")
            )
        }
        AtomicStockAdjustmentResult(
            success = true,
            message = "库存操作成功",
            product = product,
            stockRecord = record,
            warehouseStock = warehouseStock
        )
    } catch (e: Exception) {
        Log.e("ApiSyncService", "原子库存操作失败: productId=$productId, operationId=$operationId", e)
        AtomicStockAdjustmentResult(
            success = false,
            message = "网络连接失败，库存未发生变化"
        )
    }
}
