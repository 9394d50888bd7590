/*
 * Keeps a per-shop log of product operations as one JSON array in shared preferences, newest first
 * and capped at MAX_LOGS entries. append stamps an entry with the current operator, merges it into
 * the loaded list and writes the whole array back. load parses and sorts the array, and
 * visibleLogs swaps in current operator display values. Nothing is read or written without a
 * current shop id.
 */
package com.caldaria.merchant.data.model

import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.utils.SharedPrefsHelper
import org.json.JSONArray
import org.json.JSONObject

object ProductOperationLogStore {

    private const val MAX_LOGS = 400

    /**
     * Picks the type and action word from inbound, then builds the summary as action, the name in
     * 「」 brackets, quantity and unit, so quantity 5 with unit kg ends in "5kg".
     */
    fun appendStockChange(productId: String, productName: String, inbound: Boolean, quantity: Int, unit: String) {
        val type = if (inbound) ProductOperationLog.STOCK_IN else ProductOperationLog.STOCK_OUT
        val action = if (inbound) "入库" else "出库"
        append(productId, productName, type, "$action「$productName」$quantity$unit")
    }

    fun append(productId: String, productName: String, type: String, summary: String) {
        val operator = ShopOperatorIdentity.current()
        // With no current shop, the entry is dropped silently and nothing is written.
        val shopId = MerchantApplication.getCurrentShopId() ?: return
        val entry = ProductOperationLog(
            productId = productId,
            productName = productName,
            type = type,
            summary = summary,
            operatorId = operator.id,
            operatorName = operator.name,
            operatorRole = operator.role?.name
        )
        synchronized(this) {
            // The new entry goes first, so distinctBy keeps it over any stored entry with the same
            // id, and take keeps the newest 400; the lock serializes this read-modify-write within
            // the process.
            val logs = (listOf(entry) + load(shopId)).distinctBy { it.id }.take(MAX_LOGS)
            SharedPrefsHelper.saveProductOperationLogs(shopId, logsToJson(logs).toString())
        }
    }

    fun load(shopId: String = MerchantApplication.getCurrentShopId().orEmpty()): List<ProductOperationLog> {
        if (shopId.isBlank()) return emptyList()
        return parseLogs(SharedPrefsHelper.getProductOperationLogs(shopId)).sortedByDescending { it.occurredAt }
    }

    /**
     * The stored role is kept when displayRole yields null.
     */
    fun visibleLogs(): List<ProductOperationLog> = load().map { log ->
        log.copy(
            operatorName = ShopOperatorIdentity.displayName(log.operatorId, log.operatorName),
            operatorRole = ShopOperatorIdentity.displayRole(log.operatorId, log.operatorRole)?.name ?: log.operatorRole
        )
    }

    private fun parseLogs(raw: String?): List<ProductOperationLog> {
        // Blank storage, or a throw anywhere while parsing, gives an empty list rather than a
        // partial one.
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    // optString gives "" for a missing key. An operatorId or operatorRole that is
                    // blank or the text "null" becomes null, and a missing occurredAt takes the
                    // parse time, so such an entry sorts as newest.
                    val log = ProductOperationLog(
                        id = item.optString("id"),
                        productId = item.optString("productId"),
                        productName = item.optString("productName"),
                        type = item.optString("type"),
                        summary = item.optString("summary"),
                        operatorId = item.optString("operatorId").takeIf { it.isNotBlank() && it != "null" },
                        operatorName = item.optString("operatorName"),
                        operatorRole = item.optString("operatorRole").takeIf { it.isNotBlank() && it != "null" },
                        occurredAt = item.optLong("occurredAt", System.currentTimeMillis())
                    )
                    // Entries without an id are dropped, because append deduplicates on id.
                    if (log.id.isNotBlank()) add(log)
                }
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun logsToJson(logs: List<ProductOperationLog>): JSONArray {
        val array = JSONArray()
        logs.forEach { log ->
            array.put(
                JSONObject().apply {
                    put("id", log.id)
                    put("productId", log.productId)
                    put("productName", log.productName)
                    put("type", log.type)
                    put("summary", log.summary)
                    // A null operatorId or operatorRole removes the key instead of storing a
                    // value, and parseLogs reads that back as null.
                    put("operatorId", log.operatorId)
                    put("operatorName", log.operatorName)
                    put("operatorRole", log.operatorRole)
                    put("occurredAt", log.occurredAt)
                }
            )
        }
        return array
    }
}
