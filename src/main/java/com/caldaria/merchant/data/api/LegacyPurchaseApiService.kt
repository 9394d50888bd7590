/*
 * Fetches read-only historical purchase documents and turns the JSON reply into model objects.
 * list runs the blocking HTTP call off the main thread and wraps failures in a Result. It hands
 * the "documents" array to parseDocuments, which calls parseItems on each document's "items"
 * array.
 */
package com.caldaria.merchant.data.api

import com.caldaria.merchant.data.model.LegacyPurchaseDocument
import com.caldaria.merchant.data.model.LegacyPurchaseDocumentItem
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 辉太掌迁移的历史采购单据，只读查询。
 */
object LegacyPurchaseApiService {
    private const val BASE_URL = "https://api.merchant.example/api"

    /**
     * Network, HTTP-status and parsing errors all become a failed Result instead of being thrown
     * to the caller.
     */
    suspend fun list(search: String? = null): Result<List<LegacyPurchaseDocument>> = withContext(Dispatchers.IO) {
        runCatching {
            // A null or whitespace-only search counts as no keyword, so "  " sends only the limit
            // parameter.
            val keyword = search?.trim()?.takeIf { it.isNotBlank() }
            // Both branches cap the reply at 500 documents, and the keyword is URL-encoded as
            // UTF-8 so spaces and Chinese characters survive.
            val query = if (keyword == null) "?limit=500" else "?search=${URLEncoder.encode(keyword, "UTF-8")}&limit=500"
            val request = Request.Builder()
                .url("$BASE_URL/inventory/legacy-purchases$query")
                .get()
                .build()
            // use closes the response even when a non-success status throws below.
            ApiConfig.httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // If the error body is not JSON or its "error" is blank, the message falls
                    // back to one carrying the status code, such as 502.
                    val error = runCatching { JSONObject(body).optString("error") }.getOrNull()
                    throw IllegalStateException(error?.ifBlank { null } ?: "历史进货记录加载失败（${response.code}）")
                }
                (JSONObject(body).optJSONArray("documents") ?: JSONArray()).parseDocuments()
            }
        }
    }

    /** 单据连同其明细一起解析。 */
    private fun JSONArray.parseDocuments(): List<LegacyPurchaseDocument> =
        (0 until length()).map { index ->
            val document = getJSONObject(index)
            // Only "id" is required, and a missing id fails the whole list. A missing purchaseDate
            // becomes 0 and a missing totalAmount becomes NaN.
            LegacyPurchaseDocument(
                id = document.getString("id"),
                importBatchId = document.optString("importBatchId"),
                externalOrderNumber = document.optString("externalOrderNumber"),
                supplierName = document.optString("supplierName").takeIf { it.isNotBlank() && it != "null" },
                supplierPhone = document.optString("supplierPhone").takeIf { it.isNotBlank() && it != "null" },
                purchaseDate = document.optLong("purchaseDate"),
                totalAmount = document.optDouble("totalAmount"),
                sourceStatus = document.optString("sourceStatus", "正常"),
                sourceSystem = document.optString("sourceSystem", "HUITAIZHANG"),
                items = (document.optJSONArray("items") ?: JSONArray()).parseItems()
            )
        }

    /**
     * Follows the same rules as documents: "id" is required, missing doubles become NaN and a
     * missing sourceRowNumber becomes 0.
     */
    private fun JSONArray.parseItems(): List<LegacyPurchaseDocumentItem> =
        (0 until length()).map { index ->
            val item = getJSONObject(index)
            LegacyPurchaseDocumentItem(
                id = item.getString("id"),
                productId = item.optString("productId").takeIf { it.isNotBlank() && it != "null" },
                productName = item.optString("productName"),
                productionLicenseNumber = item.optString("productionLicenseNumber").takeIf { it.isNotBlank() && it != "null" },
                manufacturer = item.optString("manufacturer").takeIf { it.isNotBlank() && it != "null" },
                specification = item.optString("specification").takeIf { it.isNotBlank() && it != "null" },
                unitCost = item.optDouble("unitCost"),
                quantity = item.optDouble("quantity"),
                unit = item.optString("unit"),
                subtotal = item.optDouble("subtotal"),
                sourceRowNumber = item.optInt("sourceRowNumber")
            )
        }
}
