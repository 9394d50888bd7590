/*
 * Pushes a chosen set of locally stored orders to the sync backend in one JSON POST. It takes the
 * orders from OrderRepository by id and nests each order's items and delivery batches under it,
 * with each batch carrying its own items. It posts {"orders": [...]} through ApiConfig.httpClient.
 * The result is true only for a successful HTTP status; no matching orders, a non-success code or
 * any exception all give false.
 */
package com.caldaria.merchant.data.repository

import android.util.Log

import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.OrderRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs on Dispatchers.IO because the OkHttp call below uses the blocking execute(). The caller
 * only gets a Boolean, so the reason for a false result appears only in the log.
 */
suspend fun DeliveryTaskRepository.syncOrdersToCloud(orderIds: List<String>, shopId: String): Boolean = withContext(Dispatchers.IO) {
    try {
        Log.d("DeliveryTaskRepository", "★★★ 开始同步订单到云端: orderIds=$orderIds, shopId=$shopId ★★★")

        // Keeps every stored order whose id appears in orderIds, in the repository's order. Ids
        // with no match are dropped without notice, and repeating an id in orderIds does not send
        // that order twice.
        val orders = OrderRepository.getAllOrdersUnfiltered().filter { orderIds.contains(it.id) }
        Log.d("DeliveryTaskRepository", "★★★ 找到 ${orders.size} 个本地订单需要同步 ★★★")

        // An empty orderIds list, or ids that match nothing, end here with false before any
        // network request is made.
        if (orders.isEmpty()) {
            Log.w("DeliveryTaskRepository", "★★★ 没有找到需要同步的本地订单 ★★★")
            return@withContext false
        }

        val ordersArray = JSONArray()
        orders.forEach { order ->
            val orderJson = JSONObject().apply {
                put("id", order.id)
                put("order_number", order.orderNumber)
                put("customer_id", order.customerId)
                put("customer_name", order.customerName)
                put("customer_phone", order.customerPhone)
                put("address", order.address)
                put("total_amount", order.totalAmount)
                // Enum constant names are sent lowercased, so a constant named ABC_DEF goes out as
                // abc_def; the batch status below follows the same rule.
                put("status", order.status.name.lowercase())
                // shop_id comes from the parameter, not from the order, so every order in one call
                // is tagged with the same shop.
                put("shop_id", shopId)
                put("remarks", order.remarks)

                val itemsArray = JSONArray()
                order.items.forEach { item ->
                    val itemJson = JSONObject().apply {
                        put("id", item.id)
                        put("product_id", item.productId)
                        put("product_name", item.productName)
                        put("price", item.price)
                        put("quantity", item.quantity)
                        put("unit", item.unit)
                        put("sub_total", item.subTotal)
                    }
                    itemsArray.put(itemJson)
                }
                put("items", itemsArray)

                val batchesArray = JSONArray()
                order.deliveryBatches.forEach { batch ->
                    val batchJson = JSONObject().apply {
                        put("id", batch.id)
                        put("batch_number", batch.batchNumber)
                        put("order_id", batch.orderId)
                        put("status", batch.deliveryStatus.name.lowercase())
                        // A null delivery person is sent as an empty string.
                        put("delivery_person", batch.deliveryPerson ?: "")
                        put("customer_name", batch.customerName)
                        put("customer_phone", batch.customerPhone)
                        put("destination_address", batch.destinationAddress)
                        put("remarks", batch.remarks)

                        // Batch items carry no sub_total field, unlike the order-level items
                        // above.
                        val batchItemsArray = JSONArray()
                        batch.items.forEach { item ->
                            val itemJson = JSONObject().apply {
                                put("id", item.id)
                                put("product_id", item.productId)
                                put("product_name", item.productName)
                                put("price", item.price)
                                put("quantity", item.quantity)
                                put("unit", item.unit)
                            }
                            batchItemsArray.put(itemJson)
                        }
                        put("items", batchItemsArray)
                    }
                    batchesArray.put(batchJson)
                }
                put("delivery_batches", batchesArray)
            }
            ordersArray.put(orderJson)
        }

        // Only the first 500 characters of the serialized array are logged, and "..." is appended
        // whether or not anything was cut.
        Log.d("DeliveryTaskRepository", "★★★ 同步订单 JSON: ${ordersArray.toString().take(500)}... ★★★")

        val request = Request.Builder()
            .url("https://sync-backend.example/api/sync/push")
            .post(JSONObject().put("orders", ordersArray).toString().toRequestBody("application/json".toMediaType()))
            .build()

        val response = ApiConfig.httpClient.newCall(request).execute()
        val responseBody = response.body?.string()

        // Any 2xx code counts as success. Otherwise the code and the body read above are logged
        // and false is returned.
        if (response.isSuccessful) {
            Log.i("DeliveryTaskRepository", "★★★ 订单同步成功: ${orders.size} 个 ★★★")
            true
        } else {
            Log.e("DeliveryTaskRepository", "★★★ 订单同步失败: ${response.code}, $responseBody ★★★")
            false
        }
    } catch (e: Exception) {
        // Network, I/O and JSON errors all end up here and are reported as false, the same as a
        // rejected request.
        Log.e("DeliveryTaskRepository", "★★★ 订单同步异常 ★★★", e)
        false
    }
}
