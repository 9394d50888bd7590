/*
 * Turns every order from OrderRepository into one JSON array string, nesting payment records, line
 * items and delivery batches under each order, and items and proofs under each batch. Enum fields
 * are written by constant name, delivery times as epoch milliseconds, and several nullable text
 * fields as empty strings so that their keys stay present. The JvmName annotation makes Java code
 * see this top-level function as a static method of OrderRepositoryKt.
 */
@file:JvmName("OrderRepositoryKt")

package com.caldaria.merchant.data.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 将订单列表导出为 JSON 字符串
 */
@Throws(JSONException::class)
fun exportOrdersToJson(): String {
    // Builds one JSON array holding every order in OrderRepository.getAllOrders(), with its payment
    // records, items, delivery batches and proofs nested inside.
    val ordersArray = JSONArray()
    for (order in OrderRepository.getAllOrders()) {
        val orderJson = JSONObject()
        orderJson.put("id", order.id)
        orderJson.put("orderNumber", order.orderNumber)
        orderJson.put("customerId", order.customerId)
        orderJson.put("customerName", order.customerName)
        orderJson.put("customerPhone", order.customerPhone)
        orderJson.put("address", order.address)
        orderJson.put("totalAmount", order.totalAmount)
        // Enums are stored by name, so renaming an enum constant changes the exported value.
        orderJson.put("status", order.status.name)
        orderJson.put("createdAt", order.createdAt)
        orderJson.put("paymentMethod", order.paymentMethod.name)
        orderJson.put("paymentStatus", order.paymentStatus.name)
        val paymentRecordsArray = JSONArray()
        for (pr in order.paymentRecords) {
            val prJson = JSONObject()
            prJson.put("id", pr.id)
            prJson.put("orderId", pr.orderId)
            prJson.put("type", pr.type.name)
            prJson.put("amount", pr.amount)
            prJson.put("paymentMethod", pr.paymentMethod.name)
            prJson.put("occurredAt", pr.occurredAt)
            prJson.put("note", pr.note)
            prJson.put("proofUrl", pr.proofUrl)
            prJson.put("operatorId", pr.operatorId)
            prJson.put("operatorName", pr.operatorName)
            prJson.put("createdAt", pr.createdAt)
            prJson.put("updatedAt", pr.updatedAt)
            prJson.put("isDeleted", pr.isDeleted)
            paymentRecordsArray.put(prJson)
        }
        orderJson.put("paymentRecords", paymentRecordsArray)
        // Null remarks become an empty string because org.json's put with a null value removes the
        // key instead of storing a JSON null.
        orderJson.put("remarks", order.remarks ?: "")
        val itemsArray = JSONArray()
        for (item in order.items) {
            val itemJson = JSONObject()
            itemJson.put("id", item.id)
            itemJson.put("productId", item.productId)
            itemJson.put("productName", item.productName)
            itemJson.put("quantity", item.quantity)
            itemJson.put("price", item.price)
            itemJson.put("unit", item.unit)
            itemJson.put("subTotal", item.subTotal)
            itemsArray.put(itemJson)
        }
        orderJson.put("items", itemsArray)
        val batchesArray = JSONArray()
        for (batch in order.deliveryBatches) {
            val batchJson = JSONObject()
            batchJson.put("id", batch.id)
            batchJson.put("batchNumber", batch.batchNumber)
            batchJson.put("orderId", batch.orderId)
            // The batch's deliveryStatus is exported under the key "status", which is the same key
            // the order uses for its own status.
            batchJson.put("status", batch.deliveryStatus.name)
            batchJson.put("deliveryPerson", batch.deliveryPerson ?: "")
            // When a time is absent, ?. yields null and put drops the key, so readers must treat a
            // missing deliveryTime or actualDeliveryTime as unset.
            batchJson.put("deliveryTime", batch.deliveryTime?.toEpochMilli())
            batchJson.put("actualDeliveryTime", batch.actualDeliveryTime?.toEpochMilli())
            batchJson.put("remarks", batch.remarks ?: "")
            val batchItemsArray = JSONArray()
            // Batch items carry only id, product, quantity and unit, while price and subTotal
            // appear on order items only.
            for (item in batch.items) {
                val itemJson = JSONObject()
                itemJson.put("id", item.id)
                itemJson.put("productId", item.productId)
                itemJson.put("productName", item.productName)
                itemJson.put("quantity", item.quantity)
                itemJson.put("unit", item.unit)
                batchItemsArray.put(itemJson)
            }
            batchJson.put("items", batchItemsArray)
            val proofsArray = JSONArray()
            for (proof in batch.deliveryProofs) {
                val proofJson = JSONObject()
                proofJson.put("id", proof.id)
                proofJson.put("batchId", proof.batchId)
                proofJson.put("uploadTime", proof.uploadTime)
                proofJson.put("photoUrl", proof.photoUrl)
                proofJson.put("note", proof.note ?: "")
                proofJson.put("location", proof.location ?: "")
                proofsArray.put(proofJson)
            }
            batchJson.put("deliveryProofs", proofsArray)
            batchesArray.put(batchJson)
        }
        orderJson.put("deliveryBatches", batchesArray)
        ordersArray.put(orderJson)
    }
    // toString() gives compact single-line JSON, and an empty repository gives "[]".
    return ordersArray.toString()
}
