/*
 * Fetches order records from a remote service for a list of order ids and turns each one into a
 * TaskOrderItem with its product lines. The work runs on the IO dispatcher. It reads the JSON
 * array response twice. The first pass gathers every product id so that one fetchProductsInfo call
 * can supply specification, weight and image data. The second pass builds the items for each
 * order, using lines from matching delivery batches when there are any and the order's own items
 * otherwise. Every failure path returns an empty list rather than throwing.
 */
package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.OrderProductItem
import com.caldaria.merchant.data.model.TaskOrderItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

private const val TAG = "DeliveryTaskRepository"

/**
 * DeliveryTaskRepository：从云端获取订单/商品数据
 */
internal suspend fun DeliveryTaskRepository.ordersFromCloud(orderIds: List<String>, batchIds: List<String>): List<TaskOrderItem> = withContext(Dispatchers.IO) {
        // An empty id list returns at once, without building a URL or making a network call.
        if (orderIds.isEmpty()) {
            Log.w(TAG, "★★★ getOrdersFromCloud: orderIds 为空！")
            return@withContext emptyList()
        }

        try {
            // Ids are comma-joined into one query parameter, so ["a", "b"] becomes ids=a,b and all
            // orders come back in a single request.
            val url = "https://orders-service.example/api/orders?ids=${orderIds.joinToString(",")}"
            Log.d(TAG, "★★★★★ 从云端获取订单信息 ★★★★★")
            Log.d(TAG, "★★★ orderIds: $orderIds")
            Log.d(TAG, "★★★ URL: $url")

            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            // execute() is a blocking call, which is acceptable here only because the surrounding
            // withContext has moved the work onto Dispatchers.IO.
            val response = ApiConfig.httpClient.newCall(request).execute()
            // The body is read once into a string because both the logging and the JSON parsing
            // below need it.
            val responseBody = response.body?.string()

            Log.d(TAG, "★★★ 响应码: ${response.code}")
            Log.d(TAG, "★★★ 响应体长度: ${responseBody?.length ?: 0}")

            // A non-2xx status or a missing body goes to the else branch and yields an empty list,
            // the same result as an empty response.
            if (response.isSuccessful && responseBody != null) {
                Log.d(TAG, "★★★ 订单API响应: ${responseBody.take(1000)}")
                // The response must be a top-level JSON array; an object or malformed text throws
                // JSONException, which the outer catch turns into an empty list.
                val ordersJson = JSONArray(responseBody)
                val ordersList = mutableListOf<TaskOrderItem>()

                // 收集所有商品ID，用于获取规格和重量
                val allProductIds = mutableSetOf<String>()
                // This first pass only collects product ids, so product details can be fetched in
                // one batch before any items are built.
                for (i in 0 until ordersJson.length()) {
                    val orderObj = ordersJson.getJSONObject(i)
                    // items may arrive as a real array or as a string holding an array; a string
                    // that fails to parse is treated as absent instead of aborting.
                    val itemsArray = orderObj.optJSONArray("items")
                        ?: orderObj.optString("items", "").takeIf { it.startsWith("[") }
                            ?.let { runCatching { JSONArray(it) }.getOrNull() }
                    if (itemsArray != null) {
                        for (j in 0 until itemsArray.length()) {
                            val itemObj = itemsArray.getJSONObject(j)
                            // 兼容两种格式：snake_case (product_id) 和 camelCase (productId)
                            val productId = itemObj.optString("product_id", "").takeIf { it.isNotBlank() }
                                ?: itemObj.optString("productId", "")
                            // The set removes duplicate ids, so a product that appears in several
                            // orders or batches is requested once.
                            if (productId.isNotBlank()) allProductIds.add(productId)
                        }
                    }
                    // Batch items are added to the id set only when batch ids were given, which
                    // matches the condition the second pass uses to read them.
                    if (batchIds.isNotEmpty()) {
                        val deliveryBatchesArray = orderObj.optJSONArray("delivery_batches")
                        if (deliveryBatchesArray != null) {
                            for (j in 0 until deliveryBatchesArray.length()) {
                                val batchObj = deliveryBatchesArray.getJSONObject(j)
                                // Only batches whose id appears in batchIds contribute ids; the
                                // others are skipped entirely.
                                if (!batchIds.contains(batchObj.optString("id", ""))) continue
                                val batchItemsArray = batchObj.optJSONArray("items") ?: continue
                                for (k in 0 until batchItemsArray.length()) {
                                    val itemObj = batchItemsArray.getJSONObject(k)
                                    // Here productId is tried before product_id, which is the
                                    // reverse of the order used for order-level items.
                                    val productId = itemObj.optString("productId", "").takeIf { it.isNotBlank() }
                                        ?: itemObj.optString("product_id", "")
                                    if (productId.isNotBlank()) allProductIds.add(productId)
                                }
                            }
                        }
                    }
                }
                // 获取商品详情
                val productsMap = if (allProductIds.isNotEmpty()) {
                    // The result is looked up by product id string below; ids that are missing
                    // from it fall back to an empty specification, weight 0.0 and an empty image
                    // URL.
                    fetchProductsInfo(allProductIds.toList())
                } else emptyMap()
                Log.d(TAG, "★★★ 获取到 ${productsMap.size} 个商品详情")

                // The second pass rereads the same parsed array, so the index i refers to the same
                // order as in the first pass.
                for (i in 0 until ordersJson.length()) {
                    val orderObj = ordersJson.getJSONObject(i)

                    // 如果订单中包含该批次的商品，使用批次商品数据，否则使用订单items数据
                    val productItems = mutableListOf<OrderProductItem>()
                    // This flag decides between batch lines and order-level items for the current
                    // order; it is reset for each order.
                    var useDeliveryBatchItems = false

                    // 首先尝试从订单的delivery_batches中获取该批次的商品
                    if (batchIds.isNotEmpty()) {
                        val deliveryBatchesArray = orderObj.optJSONArray("delivery_batches")
                        if (deliveryBatchesArray != null) {
                            Log.d(TAG, "★★★ 尝试从批次中获取商品，batchIds: $batchIds")
                            for (j in 0 until deliveryBatchesArray.length()) {
                                val batchObj = deliveryBatchesArray.getJSONObject(j)
                                val batchId = batchObj.optString("id", "")
                                // 如果找到匹配的批次
                                if (batchIds.contains(batchId)) {
                                    Log.d(TAG, "★★★ 找到匹配的批次: $batchId")
                                    val batchItemsArray = batchObj.optJSONArray("items")
                                    if (batchItemsArray != null) {
                                        for (k in 0 until batchItemsArray.length()) {
                                            val itemObj = batchItemsArray.getJSONObject(k)
                                            // 兼容驼峰命名和蛇形命名
                                            val productId = itemObj.optString("productId", "").takeIf { it.isNotBlank() }
                                                ?: itemObj.optString("product_id", "")
                                            val productName = itemObj.optString("productName", "").takeIf { it.isNotBlank() }
                                                ?: itemObj.optString("product_name", "未知商品")
                                            // 从商品详情获取规格信息
                                            val productInfo = productsMap[productId]
                                            Log.d(TAG, "★★★ 批次商品: productId=$productId, productName=$productName")
                                            // subTotal prefers sub_total and falls back to
                                            // subTotal only when the first is 0.0, e.g. sub_total
                                            // missing and subTotal 12.5 gives 12.5.
                                            productItems.add(
                                                OrderProductItem(
                                                    id = itemObj.optString("id", ""),
                                                    productId = productId,
                                                    productName = productName,
                                                    quantity = itemObj.optInt("quantity", 0),
                                                    unit = itemObj.optString("unit", ""),
                                                    price = itemObj.optDouble("price", 0.0),
                                                    subTotal = itemObj.optDouble("sub_total", 0.0).takeIf { it != 0.0 } ?: itemObj.optDouble("subTotal", 0.0),
                                                    specification = productInfo?.specification ?: "",
                                                    weight = productInfo?.weight ?: 0.0,
                                                    imageUrl = productInfo?.imageUrl ?: ""
                                                )
                                            )
                                        }
                                        // This is set whenever a matching batch has an items
                                        // array, even an empty one, so the order's own items are
                                        // then ignored and the order may end up with no lines.
                                        useDeliveryBatchItems = true
                                    }
                                }
                            }
                        }
                    }

                    // 如果没有从批次中获取到商品，使用原始的items数据
                    if (!useDeliveryBatchItems) {
                        // 处理items字段 - 兼容JSONArray和用JSON字符串存储的JSONArray
                        val itemsArray: JSONArray? = run {
                            // The raw value is kept for logging and for the string-parsing
                            // fallback when items is not already a JSONArray.
                            val rawValue = orderObj.opt("items")
                            Log.e(TAG, "★★★ 原始items类型: ${rawValue?.javaClass?.simpleName}, 值: ${rawValue?.toString()?.take(300)}")

                            // 尝试从不同来源获取JSONArray
                            when {
                                // 情况1：已经是JSONArray
                                orderObj.optJSONArray("items") != null -> orderObj.optJSONArray("items")
                                // 情况2：items字段是字符串形式的JSONArray，需要重新解析
                                else -> {
                                    val itemsStr = rawValue?.toString()
                                    // Only strings that begin with "[" are parsed; any other value
                                    // leaves itemsArray null.
                                    if (!itemsStr.isNullOrBlank() && itemsStr.startsWith("[")) {
                                        try {
                                            JSONArray(itemsStr).also {
                                                Log.d(TAG, "★★★ items从字符串解析成功: ${it.length()}个")
                                            }
                                        } catch (e: Exception) {
                                            Log.e(TAG, "★★★ items字符串解析失败: $itemsStr", e)
                                            // A parse failure yields null instead of propagating,
                                            // so this order is still added, with zero items.
                                            null
                                        }
                                    } else null
                                }
                            }
                        }
                        Log.d(TAG, "★★★ 最终items数组: ${itemsArray?.length() ?: 0}个")

                        // When no array is found, productItems stays empty and itemCount becomes
                        // 0, but the order is still returned.
                        if (itemsArray != null) {
                            for (j in 0 until itemsArray.length()) {
                                // getJSONObject throws if an element is not an object, and the
                                // outer catch then discards the results for every order, not just
                                // this one.
                                val itemObj = itemsArray.getJSONObject(j)
                                // 兼容两种格式：snake_case (product_id) 和 camelCase (productId)
                                val productId = itemObj.optString("product_id", "").takeIf { it.isNotBlank() }
                                    ?: itemObj.optString("productId", "")
                                // 从商品详情获取规格信息
                                val productInfo = productsMap[productId]
                                val productName = itemObj.optString("productName", "").takeIf { it.isNotBlank() }
                                    ?: itemObj.optString("product_name", "未知商品")
                                Log.d(TAG, "★★★ 商品: productId=$productId, productName=$productName")
                                productItems.add(
                                    OrderProductItem(
                                        id = itemObj.optString("id", ""),
                                        productId = productId,
                                        productName = productName,
                                        quantity = itemObj.optInt("quantity", 0),
                                        unit = itemObj.optString("unit", ""),
                                        price = itemObj.optDouble("price", 0.0),
                                        subTotal = itemObj.optDouble("sub_total", 0.0).takeIf { it != 0.0 } ?: itemObj.optDouble("subTotal", 0.0),
                                        specification = productInfo?.specification ?: "",
                                        weight = productInfo?.weight ?: 0.0,
                                        imageUrl = productInfo?.imageUrl ?: ""
                                    )
                                )
                            }
                        }
                    }

                    // 构造TaskOrderItem - 兼容两种字段命名格式
                    val customerName = orderObj.optString("customerName", "").takeIf { it.isNotBlank() }
                        ?: orderObj.optString("customer_name", "未知客户")
                    // Each header field tries the camelCase key first and uses the snake_case key
                    // only when the first is blank.
                    val phone = orderObj.optString("customerPhone", "").takeIf { it.isNotBlank() }
                        ?: orderObj.optString("customer_phone", "")
                    val orderNumber = orderObj.optString("orderNumber", "").takeIf { it.isNotBlank() }
                        ?: orderObj.optString("order_number", "")
                    // totalAmount uses total_amount only when totalAmount is 0.0 or missing, so a
                    // real zero total in both keys stays 0.0.
                    val totalAmount = orderObj.optDouble("totalAmount", 0.0).takeIf { it != 0.0 }
                        ?: orderObj.optDouble("total_amount", 0.0)
                    Log.d(TAG, "★★★ 解析订单: customerName=$customerName, orderNumber=$orderNumber, 商品数=${productItems.size}")

                    // getString("id") throws when an order has no id, which also empties the whole
                    // result. The order id fills both id and orderId, and taskId stays
                    // empty.
                    ordersList.add(
                        TaskOrderItem(
                            id = orderObj.getString("id"),
                            taskId = "",
                            orderId = orderObj.getString("id"),
                            orderNumber = orderNumber,
                            customerName = customerName,
                            customerPhone = phone,
                            address = orderObj.optString("address", ""),
                            itemCount = productItems.size,
                            totalAmount = totalAmount,
                            items = productItems
                        )
                    )
                    // This log reads only the snake_case order_number key, so it can show a blank
                    // value even when orderNumber was filled from the camelCase key.
                    Log.d(TAG, "★★★ 订单 ${orderObj.optString("order_number")}: ${productItems.size} 个商品 (批次商品: $useDeliveryBatchItems)")
                }

                Log.i(TAG, "从云端获取到 ${ordersList.size} 个订单信息")
                // Orders come back in the response's order, not in the order of the orderIds
                // argument.
                return@withContext ordersList
            } else {
                Log.e(TAG, "从云端获取订单失败: $responseBody")
                return@withContext emptyList()
            }
        } catch (e: Exception) {
            // Network errors, JSON errors and anything else thrown inside the block all end here,
            // so callers cannot tell a failure apart from a request that had no orders.
            Log.e(TAG, "从云端获取订单异常", e)
            return@withContext emptyList()
        }
    }
