/*
 * Downloads the whole order list from the orders endpoint on the IO dispatcher and keeps only the
 * orders whose delivery_batches field refers to at least one of the given batch IDs. Each match
 * becomes a TaskOrderItem. An empty ID list, a failed response, a null body or any thrown
 * exception all return an empty list, so callers cannot tell "no matches" apart from a failure.
 */
package com.caldaria.merchant.data.repository

import android.util.Log

import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.TaskOrderItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONArray

/**
 * 通过批次ID列表从云端查找关联的订单
 */
internal suspend fun ordersFromCloudByBatchIds(batchIds: List<String>): List<TaskOrderItem> = withContext(Dispatchers.IO) {
    // Returns before any network call, since an empty set could never match an order.
    if (batchIds.isEmpty()) return@withContext emptyList()

    try {
        Log.d("DeliveryTaskRepository", "通过批次ID获取订单: ${batchIds.size} 个批次")

        // 获取所有订单然后客户端过滤
        val request = Request.Builder()
            .url("https://merchant-api.example/api/orders")
            .get()
            .build()

        // The blocking execute() is acceptable because the block runs on Dispatchers.IO; network
        // errors thrown here end in the outer catch.
        val response = ApiConfig.httpClient.newCall(request).execute()
        val responseBody = response.body?.string()

        Log.d("DeliveryTaskRepository", "批次关联订单响应: code=${response.code}")

        if (response.isSuccessful && responseBody != null) {
            // If the body is not a JSON array, this throws and the outer catch returns an empty
            // list.
            val jsonArray = JSONArray(responseBody)
            val orders = mutableListOf<TaskOrderItem>()

            // 只保留有批次关联的订单
            val batchIdsSet = batchIds.toSet()

            for (i in 0 until jsonArray.length()) {
                val orderObj = jsonArray.getJSONObject(i)
                // A missing key gives "[]", and a JSON null comes back as the text "null", which
                // the check below treats as no batches.
                val orderBatchIds = orderObj.optString("delivery_batches", "[]")
                
                // 检查是否有任一批次关联
                val hasMatchingBatch = try {
                    if (orderBatchIds.isNotBlank() && orderBatchIds != "null") {
                        // The field text is parsed again as an array; a non-array value throws and
                        // falls through to the comma/whitespace match below.
                        val batches = org.json.JSONArray(orderBatchIds)
                        (0 until batches.length()).any { idx ->
                            val batch = batches.optJSONObject(idx)
                            // Accepts either objects carrying an "id" or plain strings: for
                            // [{"id":"b1"}] or ["b1"], the ID read is "b1".
                            val batchId = batch?.optString("id") ?: batches.optString(idx)
                            batchIdsSet.contains(batchId)
                        }
                    } else {
                        false
                    }
                } catch (e: Exception) {
                    // If the text is not a JSON array, this falls back to an exact match on the
                    // IDs separated by commas or whitespace in the raw text.
                    orderBatchIds.split(Regex("[,\\s]+")).any { batchIdsSet.contains(it) }
                }

                if (hasMatchingBatch) {
                    // getString throws when "id" is absent, which aborts the whole call and
                    // returns an empty list.
                    val orderId = orderObj.getString("id")
                    // The order is not bound to a task yet, so taskId is blank and both id and
                    // orderId carry the order's own ID.
                    val order = TaskOrderItem(
                        id = orderId,
                        taskId = "",
                        orderId = orderId,
                        orderNumber = orderObj.optString("order_number", ""),
                        customerName = orderObj.optString("customer_name", "未知客户"),
                        customerPhone = orderObj.optString("customer_phone", ""),
                        address = orderObj.optString("address", ""),
                        totalAmount = orderObj.optDouble("total_amount", 0.0)
                    )

                    orders.add(order)
                    Log.d("DeliveryTaskRepository", "找到匹配订单: ${orderObj.optString("customer_name")}")
                }
            }

            Log.i("DeliveryTaskRepository", "通过批次ID从云端获取到 ${orders.size} 个订单信息")
            orders
        } else {
            Log.e("DeliveryTaskRepository", "通过批次ID获取订单失败: $responseBody")
            emptyList()
        }
    } catch (e: Exception) {
        Log.e("DeliveryTaskRepository", "通过批次ID获取订单异常", e)
        emptyList()
    }
}
