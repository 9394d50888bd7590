/*
 * Asks the orders endpoint for one shop's orders and maps every returned element to a
 * TaskOrderItem without any further filtering. It runs on the IO dispatcher and returns an empty
 * list for an unsuccessful response, a null body or any exception, including malformed JSON.
 */
package com.caldaria.merchant.data.repository

import android.util.Log

import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.TaskOrderItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

import org.json.JSONArray

/**
 * 根据 shopId 从云端获取店铺订单
 */
internal suspend fun ordersFromCloudByShopId(shopId: String): List<TaskOrderItem> = withContext(Dispatchers.IO) {
    try {
        Log.d("DeliveryTaskRepository", "★★★ 从云端获取店铺订单: shopId=$shopId ★★★")
        
        // addQueryParameter percent-encodes shopId, so characters such as & or spaces cannot break
        // the query string.
        val url = "https://merchant-api.example/api/orders".toHttpUrl()
            .newBuilder()
            .addQueryParameter("shopId", shopId)
            .build()
        
        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        val response = ApiConfig.httpClient.newCall(request).execute()
        val responseBody = response.body?.string()

        Log.d("DeliveryTaskRepository", "★★★ 响应码: ${response.code}, 响应长度: ${responseBody?.length ?: 0} ★★★")

        if (response.isSuccessful && responseBody != null) {
            val jsonArray = JSONArray(responseBody)
            val orders = mutableListOf<TaskOrderItem>()

            for (i in 0 until jsonArray.length()) {
                // getJSONObject and the getString for "id" throw on a malformed element; that
                // discards all orders and returns an empty list.
                val orderObj = jsonArray.getJSONObject(i)
                
                // 创建 TaskOrderItem 对象
                val order = TaskOrderItem(
                    taskId = "",
                    orderId = orderObj.getString("id"),
                    orderNumber = orderObj.optString("order_number", ""),
                    customerName = orderObj.optString("customer_name", ""),
                    customerPhone = orderObj.optString("customer_phone", ""),
                    address = orderObj.optString("address", ""),
                    totalAmount = orderObj.optDouble("total_amount", 0.0),
                    items = emptyList()
                )

                orders.add(order)
            }

            Log.d("DeliveryTaskRepository", "★★★ 从云端获取到 ${orders.size} 个订单 ★★★")
            orders

        } else {
            Log.e("DeliveryTaskRepository", "★★★ 获取店铺订单失败: ${response.code}, $responseBody ★★★")
            emptyList()
        }
    } catch (e: Exception) {
        Log.e("DeliveryTaskRepository", "★★★ 获取店铺订单异常 ★★★", e)
        emptyList()
    }
}
