/*
 * Calls a merchant backend's warehouse endpoints over HTTP and turns the JSON replies into
 * Warehouse and WarehouseStock models. Each public call that sends a request builds a path and an
 * optional JSON body, then goes through the private request helper. That helper runs the blocking
 * OkHttp call on the IO dispatcher and hands the raw body to a parser supplied by the caller.
 * Non-2xx statuses, network errors and parse exceptions all come back as a failed Result rather
 * than being thrown.
 */
package com.caldaria.merchant.data.api

import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.model.Warehouse
import com.caldaria.merchant.data.model.WarehouseStock
import com.caldaria.merchant.data.model.WarehouseTransferItem
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object WarehouseApiService {
    /**
     * Content type for every POST and PUT body built in request.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    suspend fun listWarehouses(): Result<List<Warehouse>> = request("/warehouses") { body ->
        parseWarehouses(JSONArray(body))
    }

    suspend fun listStocks(
        warehouseId: String? = null,
        productId: String? = null
    ): Result<List<WarehouseStock>> {
        // Only non-null filters become parameters, each URL-encoded; for example warehouseId "a b"
        // with productId null gives "warehouseId=a+b".
        val query = buildList {
            warehouseId?.let { add("warehouseId=${URLEncoder.encode(it, "UTF-8")}") }
            productId?.let { add("productId=${URLEncoder.encode(it, "UTF-8")}") }
        }.joinToString("&")
        // With both filters null the query is empty and no "?" is added, so the path stays
        // "/warehouses/stocks".
        return request("/warehouses/stocks${if (query.isBlank()) "" else "?$query"}") { body ->
            parseStocks(JSONArray(body))
        }
    }

    suspend fun create(name: String, address: String?, remark: String?): Result<Warehouse> =
        request("/warehouses", "POST", warehouseBody(name, address, remark)) { parseWarehouse(JSONObject(it)) }

    /**
     * The id goes only in the path, while enabled is added to the trimmed name, address and remark
     * fields.
     */
    suspend fun update(warehouse: Warehouse): Result<Warehouse> =
        request(
            path = "/warehouses/${warehouse.id}",
            method = "PUT",
            body = warehouseBody(warehouse.name, warehouse.address, warehouse.remark)
                .put("enabled", warehouse.enabled)
        ) { parseWarehouse(JSONObject(it)) }

    /**
     * The reply is parsed as the full warehouse array, not a single warehouse.
     */
    suspend fun setDefault(id: String): Result<List<Warehouse>> =
        request("/warehouses/$id/default", "POST", JSONObject()) { parseWarehouses(JSONArray(it)) }

    suspend fun reorder(ids: List<String>): Result<List<Warehouse>> =
        request(
            "/warehouses/reorder",
            "PUT",
            JSONObject().put("warehouseIds", JSONArray(ids))
        ) { parseWarehouses(JSONArray(it)) }

    /**
     * The parser ignores the body, so any successful status yields Unit; delete differs only by
     * the "/permanent" suffix.
     */
    suspend fun disable(id: String): Result<Unit> =
        request("/warehouses/$id", "DELETE") {}

    suspend fun delete(id: String): Result<Unit> =
        request("/warehouses/$id/permanent", "DELETE") {}

    suspend fun transfer(
        operationId: String,
        fromWarehouseId: String,
        toWarehouseId: String,
        items: List<WarehouseTransferItem>,
        reason: String?,
        note: String?,
        confirmNegativeStock: Boolean
    ): Result<List<WarehouseStock>> {
        // Item fields expectedFromStock and expectedToStock, and the top-level reason and note,
        // are sent only when non-null. The operator name and confirmNegativeStock are always sent.
        val body = JSONObject()
            .put("operationId", operationId)
            .put("fromWarehouseId", fromWarehouseId)
            .put("toWarehouseId", toWarehouseId)
            .put(
                "items",
                JSONArray(
                    items.map { item ->
                        JSONObject()
                            .put("productId", item.productId)
                            .put("quantity", item.quantity)
                            .apply {
                                item.expectedFromStock?.let { put("expectedFromStock", it) }
                                item.expectedToStock?.let { put("expectedToStock", it) }
                            }
                    }
                )
            )
            .apply {
                reason?.let { put("reason", it) }
                note?.let { put("note", it) }
                put("operatedBy", MerchantApplication.getCurrentUserDisplayName())
                put("confirmNegativeStock", confirmNegativeStock)
            }
        // The reply is an object, and only its "stocks" array is parsed; if that key is missing, a
        // JSONException makes the Result a failure.
        return request("/warehouses/transfers", "POST", body) {
            parseStocks(JSONObject(it).getJSONArray("stocks"))
        }
    }

    /**
     * Re-serialising through JSONObject makes a reply that is not a JSON object a failure instead
     * of passing it through.
     */
    suspend fun exportBackup(): Result<String> =
        request("/warehouses/backup") { JSONObject(it).toString() }

    /**
     * A malformed snapshot gives a failed Result without sending a request.
     */
    suspend fun restoreBackup(snapshot: String): Result<String> =
        runCatching { JSONObject(snapshot) }.fold(
            { body -> request("/warehouses/backup/restore", "POST", body) { JSONObject(it).toString() } },
            { Result.failure<String>(it) }
        )

    /**
     * Single path for all calls; the parser runs inside runCatching, so its exceptions also become
     * failures.
     */
    private suspend fun <T> request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        parser: (String) -> T
    ): Result<T> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url("https://merchant-backend.example/api$path")
                .apply {
                    // POST or PUT with a null body sends "{}"; any method string other than POST,
                    // PUT or DELETE falls back to GET.
                    when (method) {
                        "POST" -> post((body ?: JSONObject()).toString().toRequestBody(jsonMediaType))
                        "PUT" -> put((body ?: JSONObject()).toString().toRequestBody(jsonMediaType))
                        "DELETE" -> delete()
                        else -> get()
                    }
                }
                .build()
            // execute blocks the thread, hence the IO dispatcher; use closes the response after
            // the body is read.
            ApiConfig.httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // Prefer the server's error message, otherwise report the HTTP status
                    val message = runCatching { JSONObject(responseBody).optString("error") }.getOrNull()
                        ?.takeIf { it.isNotBlank() }
                        ?: "库房请求失败（${response.code}）"
                    // error throws IllegalStateException, which runCatching turns into the failed
                    // Result carrying this message.
                    error(message)
                }
                parser(responseBody)
            }
        }
    }

    /**
     * The name is always trimmed and sent; address and remark are trimmed and left out when blank,
     * so "  " is omitted rather than sent empty.
     */
    private fun warehouseBody(name: String, address: String?, remark: String?): JSONObject =
        JSONObject().put("name", name.trim()).apply {
            address?.trim()?.takeIf { it.isNotBlank() }?.let { put("address", it) }
            remark?.trim()?.takeIf { it.isNotBlank() }?.let { put("remark", it) }
        }

    private fun parseWarehouses(array: JSONArray): List<Warehouse> =
        (0 until array.length()).map { parseWarehouse(array.getJSONObject(it)) }

    /**
     * A missing id, shopId or name throws. optString returns "" for an absent key, which becomes
     * null here. enabled defaults to true, while the other optional fields default to false or 0.
     */
    private fun parseWarehouse(obj: JSONObject): Warehouse = Warehouse(
        id = obj.getString("id"),
        shopId = obj.getString("shopId"),
        name = obj.getString("name"),
        address = obj.optString("address").takeIf { it.isNotBlank() },
        remark = obj.optString("remark").takeIf { it.isNotBlank() },
        isDefault = obj.optBoolean("isDefault"),
        sortOrder = obj.optInt("sortOrder"),
        enabled = obj.optBoolean("enabled", true),
        createdAt = obj.optLong("createdAt"),
        updatedAt = obj.optLong("updatedAt")
    )

    /**
     * One entry missing a required string key fails the whole list; missing numbers become 0.
     */
    private fun parseStocks(array: JSONArray): List<WarehouseStock> =
        (0 until array.length()).map {
            val obj = array.getJSONObject(it)
            WarehouseStock(
                warehouseId = obj.getString("warehouseId"),
                warehouseName = obj.getString("warehouseName"),
                productId = obj.getString("productId"),
                productName = obj.getString("productName"),
                stock = obj.optInt("stock"),
                reservedStock = obj.optInt("reservedStock"),
                availableStock = obj.optInt("availableStock"),
                updatedAt = obj.optLong("updatedAt")
            )
        }
}
