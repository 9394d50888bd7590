package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderOperationLog
import com.caldaria.merchant.data.model.OrderPaymentRecord
import com.caldaria.merchant.data.model.OrderSnapshot
import com.caldaria.merchant.data.model.PaperReceipt
import com.caldaria.merchant.data.model.PaymentMethod
import com.caldaria.merchant.data.model.PaymentStatus
import com.caldaria.merchant.data.model.RestockRecord
import com.caldaria.merchant.data.model.ReturnRecord
import com.caldaria.merchant.data.model.withResolvedDeliveryBatchPrices
import com.caldaria.merchant.data.model.withNormalizedPayments
import com.caldaria.merchant.data.model.parseOrderSnapshots
import com.caldaria.merchant.data.model.parseOrderOperationLogs
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.DeliveryRepository
import org.json.JSONArray
import org.json.JSONObject

object ApiSyncService {

    /**
     * Parses the order array from a sync response into Order objects, including each order's
     * details, delivery batches and customer phone fallback. Orders that fail to parse are skipped.
     */
    private fun parseOrders(array: JSONArray): List<Order> {
        val orders: MutableList<Order> = mutableListOf()
        for (i in 0 until array.length()) {
            try {
                val orderObj = array.getJSONObject(i)

                // 解析订单明细
                val parsedItems = parseOrderItems(orderObj.optJSONArray("items") ?: JSONArray())

                // 解析 details 字段（包含 deliveryBatches 等所有扩展数据）
                var deliveryBatches = emptyList<DeliveryBatch>()
                var paperReceipts = emptyList<PaperReceipt>()
                var returnRecords = emptyList<ReturnRecord>()
                var restockRecords = emptyList<RestockRecord>()
                var paymentRecords = emptyList<OrderPaymentRecord>()
                var orderSnapshots = emptyList<OrderSnapshot>()
                var orderOperationLogs = emptyList<OrderOperationLog>()
                val detailsValue = orderObj.opt("details")
                // Falls back to "unknown" only for log output; the Order itself uses
                // getString("orderNumber").
                val orderNumber = orderObj.optString("orderNumber", "unknown")
                android.util.Log.d("ApiSyncService", "★★★ 订单 $orderNumber 的 details 类型: ${detailsValue?.javaClass?.simpleName}, 值长度: ${detailsValue?.toString()?.length ?: 0}")
                
                // opt returns JSONObject.NULL rather than Kotlin null for an explicit JSON null,
                // so that case enters this branch and falls to the else arm below, giving an empty
                // object.
                if (detailsValue != null) {
                    // Assignments below run in order, so a throw part-way keeps the lists already
                    // parsed and leaves the rest empty; the order itself is still built.
                    try {
                        // 兼容处理：可能是 JSONObject 或 String
                        val detailsJson = when (detailsValue) {
                            is JSONObject -> detailsValue
                            is String -> {
                                // A literal "null" string is treated like a blank one, so it
                                // yields empty lists instead of a JSON parse error.
                                if (detailsValue.isNotBlank() && detailsValue != "null") {
                                    JSONObject(detailsValue)
                                } else {
                                    JSONObject()
                                }
                            }
                            else -> JSONObject()
                        }
                        
                        val arr = detailsJson.optJSONArray("deliveryBatches")
                        android.util.Log.d("ApiSyncService", "★★★ 订单 $orderNumber: deliveryBatches 数组长度=${arr?.length() ?: 0}")
                        
                        // Read with optString so a missing id only skips ingestion here; the
                        // getString call when building the Order still rejects it.
                        val orderId = orderObj.optString("id")
                        val deletedBatchIds = mutableListOf<String>()
                        val deletedArray = detailsJson.optJSONArray("deletedDeliveryBatchIds")
                        if (deletedArray != null) {
                            for (index in 0 until deletedArray.length()) {
                                // Blank entries are dropped, so an array of only blanks triggers
                                // no ingestion.
                                val batchId = deletedArray.optString(index).takeIf { it.isNotBlank() }
                                if (batchId != null) {
                                    deletedBatchIds.add(batchId)
                                }
                            }
                        }
                        // Deleted IDs reach DeliveryRepository before the batches below are passed
                        // through it; keep this order.
                        if (orderId.isNotBlank() && deletedBatchIds.isNotEmpty()) {
                            DeliveryRepository.ingestDeletedBatchIds(orderId, deletedBatchIds)
                        }

                        deliveryBatches = DeliveryRepository.withoutDeletedBatches(parseDeliveryBatches(arr))
                        paperReceipts = parsePaperReceipts(detailsJson.optJSONArray("paperReceipts"))
                        returnRecords = parseReturnRecords(detailsJson.optJSONArray("returnRecords"))
                        restockRecords = parseRestockRecords(detailsJson.optJSONArray("restockRecords"))
                        paymentRecords = parsePaymentRecords(detailsJson.optJSONArray("paymentRecords"))
                        orderSnapshots = parseOrderSnapshots(detailsJson.optJSONArray("snapshots"))
                        orderOperationLogs = parseOrderOperationLogs(detailsJson.optJSONArray("operationLogs"))
                        android.util.Log.d("ApiSyncService", "★★★ 解析订单扩展数据: batches=${deliveryBatches.size}, receipts=${paperReceipts.size}")
                    } catch (e: Exception) {
                        android.util.Log.e("ApiSyncService", "解析订单details失败: ${e.message}", e)
                    }
                } else {
                    android.util.Log.d("ApiSyncService", "★★★ 订单 $orderNumber: details 为 null")
                }

                // 尝试从服务器返回的字段中获取电话，如果为空则从本地客户表查找
                var customerId = orderObj.optString("customerId", "")
                var customerPhone = orderObj.optString("customerPhone", "")

                // 如果电话为空且 customerId 不为空，通过 customerId 从本地客户表查找
                if (customerPhone.isBlank() && customerId.isNotBlank()) {
                    try {
                        val customers = CustomerRepository.getAllCustomers()
                        val matchedCustomer = customers.find { it.id == customerId }
                        if (matchedCustomer != null) {
                            customerPhone = matchedCustomer.phone
                            android.util.Log.d("ApiSyncService", "★★★ 从客户表补充电话: customerId=$customerId, phone=$customerPhone")
                        }
                    } catch (e: Exception) {
                        android.util.Log.e("ApiSyncService", "从客户表查找电话失败: ${e.message}")
                    }
                }

                // getString on "id" and "orderNumber" throws when either is absent, so such an
                // order is dropped by the outer catch. Payments are normalized before delivery
                // batch prices are resolved. Unrecognised paymentStatus or paymentMethod names
                // fall back to UNPAID and CASH, because valueOf matches exact constant names. For
                // the four optional source fields, blank or "null" becomes Kotlin null.
                orders.add(withResolvedDeliveryBatchPrices(withNormalizedPayments(Order(
                    id = orderObj.getString("id"),
                    orderNumber = orderObj.getString("orderNumber"),
                    customerId = customerId,
                    customerName = orderObj.optString("customerName", ""),
                    customerPhone = customerPhone,
                    deliveryAddress = orderObj.optString("address", ""),
                    items = parsedItems,
                    totalAmount = orderObj.optDouble("totalAmount", 0.0),
                    status = parseSyncedOrderStatus(orderObj.optString("status", "PENDING")),
                    orderDate = parseOrderDate(orderObj.optString("orderDate")),
                    updatedAt = orderObj.optLong("updatedAt"),
                    notes = orderObj.optString("notes", ""),
                    paymentStatus = runCatching { PaymentStatus.valueOf(orderObj.optString("paymentStatus", "UNPAID")) }.getOrDefault(PaymentStatus.UNPAID),
                    paymentMethod = runCatching { PaymentMethod.valueOf(orderObj.optString("paymentMethod", "CASH")) }.getOrDefault(PaymentMethod.CASH),
                    storeName = orderObj.optString("storeName", ""),
                    payStatus = orderObj.optBoolean("payStatus", false),
                    deliveryBatches = deliveryBatches,
                    paidAmount = orderObj.optDouble("paidAmount", 0.0),
                    paperReceipts = paperReceipts,
                    returnRecords = returnRecords,
                    restockRecords = restockRecords,
                    paymentRecords = paymentRecords,
                    snapshots = orderSnapshots,
                    operationLogs = orderOperationLogs,
                    sourceSystem = orderObj.optString("sourceSystem").takeIf { it.isNotBlank() && it != "null" },
                    externalOrderNumber = orderObj.optString("externalOrderNumber").takeIf { it.isNotBlank() && it != "null" },
                    importBatchId = orderObj.optString("importBatchId").takeIf { it.isNotBlank() && it != "null" },
                    financialVerificationStatus = orderObj.optString("financialVerificationStatus").takeIf { it.isNotBlank() && it != "null" },
                    affectsInventory = orderObj.optBoolean("affectsInventory", true),
                    legacyEmptyDocument = orderObj.optBoolean("legacyEmptyDocument", false),
                    shopId = orderObj.optString("shopId"),
                    userId = orderObj.optString("userId"),
                    isDeleted = orderObj.optBoolean("isDeleted", false)
                ))))
            } catch (e: Exception) {
                // Any order that fails to parse is skipped without a stack trace, and the rest
                // keep their input order.
                android.util.Log.e("ApiSyncService", "解析订单失败: ${e.message}")
            }
        }
        return orders
    }

}
