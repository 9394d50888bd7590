package com.caldaria.merchant.data.repository

import android.util.Log

import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.TaskDeliveryProof

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * 配送任务仓库
 * 负责从服务器获取配送任务数据
 */
class DeliveryTaskRepository {

    /**
     * 获取商品详细信息（规格、重量、图片）
     */
    private suspend fun fetchProductsInfo(productIds: List<String>): Map<String, ProductInfo> {
        // Runs on the IO dispatcher because execute() blocks the calling thread. It never throws:
        // every failure path returns an empty map, so callers cannot tell an error from an empty
        // result.
        return withContext(Dispatchers.IO) {
            try {
                // An empty productIds list still sends a request, with an empty ids value.
                val url = "https://merchant-api.example/api/products?ids=${productIds.joinToString(",")}"

                Log.d("DeliveryTaskRepository", "★★★ fetchProductsInfo URL: $url")

                val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()

                val response = ApiConfig.httpClient.newCall(request).execute()
                // The body can be read only once, so it is kept here for both logging and parsing.
                val responseBody = response.body?.string()

                Log.d("DeliveryTaskRepository", "★★★ fetchProductsInfo 响应码: ${response.code}")
                Log.d("DeliveryTaskRepository", "★★★ fetchProductsInfo 响应体: ${responseBody?.take(500)}")

                if (response.isSuccessful && responseBody != null) {
                    val productsMap = mutableMapOf<String, ProductInfo>()
                    // A body that is neither an array nor an object with a "products" array yields
                    // an empty array here rather than failing.
                    val productsArray = try {
                        // 兼容两种响应格式：{"products": [...]} 或直接 [...]
                        if (responseBody.trim().startsWith("[")) {
                            JSONArray(responseBody)
                        } else {
                            val responseObject = JSONObject(responseBody)
                            responseObject.optJSONArray("products") ?: JSONArray()
                        }
                    } catch (e: Exception) {
                        Log.e("DeliveryTaskRepository", "解析商品列表异常: ${e.message}")
                        JSONArray()
                    }

                    for (i in 0 until productsArray.length()) {
                        // A non-object element throws here, and the outer catch then discards
                        // every product already parsed.
                        val product = productsArray.getJSONObject(i)
                        val id = product.optString("id", "")
                        // Entries without an id are skipped, and a repeated id overwrites the
                        // earlier entry.
                        if (id.isNotBlank()) {
                            val name = product.optString("specification", "")
                                .ifBlank { product.optString("spec", "") }
                            // A missing weight becomes 0.0.
                            val weight = product.optDouble("weight", 0.0)

                            // 尝试多个可能的字段名
                            val rawImageUrl = product.optString("imageUrl", "")
                                .ifBlank { product.optString("image_url", "") }
                                .ifBlank { product.optString("image", "") }

                            // ★★★ 使用 ApiConfig 统一处理所有图片URL ★★★
                            val imageUrl = if (rawImageUrl.isNotBlank()) {
                                ApiConfig.getImageUrl(rawImageUrl)
                            } else {
                                ""
                            }

                            Log.d("DeliveryTaskRepository", "★★★ 解析产品成功: id=$id, rawImageUrl=$rawImageUrl, finalImageUrl=$imageUrl")

                            productsMap[id] = ProductInfo(
                                name = name,
                                weight = weight,
                                imageUrl = imageUrl
                            )
                        }
                    }

                    Log.d("DeliveryTaskRepository", "★★★ fetchProductsInfo 最终解析数量: ${productsMap.size}")

                    productsMap
                } else {
                    Log.e("DeliveryTaskRepository", "获取商品详情失败: ${response.code}, body=$responseBody")
                    emptyMap()
                }
            } catch (e: Exception) {
                Log.e("DeliveryTaskRepository", "获取商品详情异常", e)
                emptyMap()
            }
        }
    }

    /**
     * 商品信息数据类
     */
    private data class ProductInfo(
        val name: String,
        val weight: Double,
        val imageUrl: String
    )

    /**
     * 获取任务凭证
     */
    suspend fun getDeliveryProofs(taskId: String): Result<List<TaskDeliveryProof>> {
        return withContext(Dispatchers.IO) {
            try {
                Log.d("DeliveryTaskRepository", "获取任务凭证: taskId=$taskId")

                val request = Request.Builder()
                    .url("https://merchant-api.example/api/tasks/$taskId/proofs")
                    .get()
                    .build()

                val response = ApiConfig.httpClient.newCall(request).execute()
                val responseBody = response.body?.string()

                if (response.isSuccessful && responseBody != null) {
                    // Unlike the products endpoint, this expects a bare JSON array, and any other
                    // shape fails the whole call.
                    val jsonArray = JSONArray(responseBody)
                    val proofs = mutableListOf<TaskDeliveryProof>()

                    for (i in 0 until jsonArray.length()) {
                        // One proof that cannot be parsed fails the whole result instead of being
                        // skipped.
                        proofs.add(parseDeliveryProof(jsonArray.getJSONObject(i)))
                    }

                    Log.i("DeliveryTaskRepository", "获取到 ${proofs.size} 个配送凭证")
                    Result.success(proofs)
                } else {
                    Log.e("DeliveryTaskRepository", "获取凭证失败: $responseBody")
                    // Non-2xx responses and missing bodies both end in this generic failure, which
                    // does not carry the status code.
                    Result.failure(Exception("获取凭证失败"))
                }
            } catch (e: Exception) {
                Log.e("DeliveryTaskRepository", "获取配送凭证异常", e)
                Result.failure(e)
            }
        }
    }
}
