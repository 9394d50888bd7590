package com.caldaria.merchant.data.model

import com.caldaria.merchant.MerchantApplication
import java.time.Instant
import org.json.JSONArray

// Reads a JSON array of orders, together with their items, delivery batches, paper receipts,
// return and restock records, payment records and snapshots, and stores the parsed orders.
object OrderRepository {
    /**
     * In-memory store that every successful import replaces, either wholly or, with a target shop,
     * through replaceOrdersForShop.
     */
    private val _orders = mutableListOf<Order>()

    /**
     * Parses every order before touching the stored list, so any exception leaves the stored
     * orders unchanged. It returns 0 unless strict is set, in which case it throws
     * IllegalArgumentException wrapping the cause. On success it returns the number of orders
     * parsed.
     */
    fun importOrdersFromJson(
        jsonString: String,
        targetShopId: String? = null,
        strict: Boolean = false
    ): Int {
        // One catch covers malformed JSON, missing required keys, unknown enum names and failures
        // inside replaceOrdersForShop. A single bad order aborts the import of all of them.
        try {
            val jsonArray = JSONArray(jsonString)
            val ordersList = mutableListOf<Order>()

            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                
                // 解析订单项列表
                val itemsJsonArray = obj.getJSONArray("items")
                val itemsList = mutableListOf<OrderItem>()
                for (j in 0 until itemsJsonArray.length()) {
                    val itemObj = itemsJsonArray.getJSONObject(j)
                    // sourceRowNumber keeps only positive values, so 0, negatives and JSON null
                    // all become null.
                    itemsList.add(
                        OrderItem(
                            id = itemObj.getString("id"),
                            productId = itemObj.getString("productId"),
                            productName = itemObj.getString("productName"),
                            price = itemObj.getDouble("price"),
                            quantity = itemObj.getDouble("quantity"),
                            unit = itemObj.getString("unit"),
                            subTotal = itemObj.getDouble("subTotal"),
                            isTemporaryNonStock = itemObj.optBoolean("isTemporaryNonStock", false),
                            specification = itemObj.optString("specification").takeIf { it.isNotBlank() && it != "null" },
                            manufacturer = itemObj.optString("manufacturer").takeIf { it.isNotBlank() && it != "null" },
                            applicationScope = itemObj.optString("applicationScope").takeIf { it.isNotBlank() && it != "null" },
                            sourceRowNumber = if (itemObj.has("sourceRowNumber") && !itemObj.isNull("sourceRowNumber")) itemObj.optInt("sourceRowNumber").takeIf { it > 0 } else null
                        )
                    )
                }

                // Orders without deliveryBatches get an empty list. Inside a batch, items is
                // required while deliveryProofs is optional.
                val deliveryBatchesJsonArray = if (obj.has("deliveryBatches")) {
                    obj.getJSONArray("deliveryBatches")
                } else {
                    JSONArray()
                }
                val batchesList = mutableListOf<DeliveryBatch>()
                for (k in 0 until deliveryBatchesJsonArray.length()) {
                    val batchObj = deliveryBatchesJsonArray.getJSONObject(k)
                    
                    val batchItemsJsonArray = batchObj.getJSONArray("items")
                    val batchItemsList = mutableListOf<OrderItem>()
                    for (l in 0 until batchItemsJsonArray.length()) {
                        val itemObj = batchItemsJsonArray.getJSONObject(l)
                        batchItemsList.add(
                            OrderItem(
                                id = itemObj.getString("id"),
                                productId = itemObj.getString("productId"),
                                productName = itemObj.getString("productName"),
                                price = itemObj.getDouble("price"),
                                quantity = itemObj.getDouble("quantity"),
                                unit = itemObj.getString("unit"),
                                subTotal = itemObj.getDouble("subTotal"),
                                isTemporaryNonStock = itemObj.optBoolean("isTemporaryNonStock", false),
                                specification = itemObj.optString("specification").takeIf { it.isNotBlank() && it != "null" },
                                manufacturer = itemObj.optString("manufacturer").takeIf { it.isNotBlank() && it != "null" },
                                applicationScope = itemObj.optString("applicationScope").takeIf { it.isNotBlank() && it != "null" },
                                sourceRowNumber = if (itemObj.has("sourceRowNumber") && !itemObj.isNull("sourceRowNumber")) itemObj.optInt("sourceRowNumber").takeIf { it > 0 } else null
                            )
                        )
                    }

                    // 解析配货单中的回单列表
                    val proofsJsonArray = batchObj.optJSONArray("deliveryProofs") ?: JSONArray()
                    val proofsList = mutableListOf<DeliveryProof>()
                    for (m in 0 until proofsJsonArray.length()) {
                        val proofObj = proofsJsonArray.getJSONObject(m)
                        proofsList.add(
                            DeliveryProof(
                                id = proofObj.getString("id"),
                                batchId = proofObj.getString("batchId"),
                                photoUrl = proofObj.getString("photoUrl"),
                                uploadTime = proofObj.getLong("uploadTime"),
                                location = proofObj.optString("location", ""),
                                note = proofObj.optString("note", ""),
                                type = proofObj.optString("type").takeIf { it.isNotBlank() && it != "null" }
                            )
                        )
                    }

                    // Unlike the payment fields, deliveryStatus uses valueOf without a fallback,
                    // so an unknown name aborts the whole import. A signedAt of 0 or less becomes
                    // null. assignedDriver falls back to deliveryPerson. creationTime falls back
                    // to deliveryTime and then to the current time.
                    batchesList.add(
                        DeliveryBatch(
                            id = batchObj.getString("id"),
                            batchNumber = batchObj.getInt("batchNumber"),
                            orderId = batchObj.getString("orderId"),
                            items = batchItemsList,
                            deliveryStatus = DeliveryStatus.valueOf(batchObj.getString("deliveryStatus")),
                            deliveryPerson = batchObj.optString("deliveryPerson"),
                            deliveryTime = if (batchObj.has("deliveryTime") && !batchObj.isNull("deliveryTime")) Instant.ofEpochMilli(batchObj.getLong("deliveryTime")) else null,
                            actualDeliveryTime = if (batchObj.has("actualDeliveryTime") && !batchObj.isNull("actualDeliveryTime")) Instant.ofEpochMilli(batchObj.getLong("actualDeliveryTime")) else null,
                            deliveryProofs = proofsList,
                            remarks = batchObj.optString("remarks", ""),
                            deliveryRemarks = batchObj.optString("deliveryRemarks", ""),
                            taskId = batchObj.optString("taskId").takeIf { it.isNotBlank() && it != "null" },
                            signatureImageUrl = batchObj.optString("signatureImageUrl", "").takeIf { it.isNotBlank() && it != "null" },
                            signatureSignedAt = batchObj.optLong("signatureSignedAt", 0L).takeIf { it > 0L },
                            signatureSignerName = batchObj.optString("signatureSignerName", "").takeIf { it.isNotBlank() && it != "null" },
                            signaturePhoneSuffix = batchObj.optString("signaturePhoneSuffix", "").takeIf { it.isNotBlank() && it != "null" },
                            signatureSource = batchObj.optString("signatureSource", "").takeIf { it.isNotBlank() && it != "null" },
                            warehouseId = batchObj.optString("warehouseId").takeIf { it.isNotBlank() && it != "null" },
                            warehouseName = batchObj.optString("warehouseName").takeIf { it.isNotBlank() && it != "null" },
                            assignedDriver = batchObj.optString("assignedDriver", batchObj.optString("deliveryPerson", "")),
                            vehicleNumber = batchObj.optString("vehicleNumber", ""),
                            creationTime = java.time.Instant.ofEpochMilli(batchObj.optLong("creationTime", batchObj.optLong("deliveryTime", System.currentTimeMillis()))),
                            destinationAddress = batchObj.optString("destinationAddress", ""),
                            customerName = batchObj.optString("customerName", ""),
                            customerPhone = batchObj.optString("customerPhone", "")
                        )
                    )
                }

                // 解析纸质回单列表
                val paperReceiptsList = mutableListOf<PaperReceipt>()
                // A receipt without its own orderId is tied to the enclosing order. A missing
                // description becomes an empty string.
                if (obj.has("paperReceipts")) {
                    val paperReceiptsArray = obj.getJSONArray("paperReceipts")
                    for (x in 0 until paperReceiptsArray.length()) {
                        val receiptObj = paperReceiptsArray.getJSONObject(x)
                        paperReceiptsList.add(
                            PaperReceipt(
                                id = receiptObj.getString("id"),
                                photoUri = receiptObj.getString("photoUri"),
                                uploadDate = receiptObj.getLong("uploadDate"),
                                description = if (receiptObj.has("description")) receiptObj.getString("description") else "",
                                orderId = if (receiptObj.has("orderId")) receiptObj.getString("orderId") else obj.getString("id")
                            )
                        )
                    }
                }

                // When returnRecords is present it must be an array, and each record must hold an
                // items array. Missing ids, orderId and createdAt are filled from a random UUID,
                // the enclosing order id and the current time.
                val returnRecords = if (obj.has("returnRecords")) {
                    val records = obj.getJSONArray("returnRecords")
                    (0 until records.length()).map { r ->
                        val record = records.getJSONObject(r)
                        val items = record.getJSONArray("items")
                        ReturnRecord(
                            id = record.optString("id", java.util.UUID.randomUUID().toString()),
                            orderId = record.optString("orderId", obj.getString("id")),
                            items = (0 until items.length()).map { k ->
                                val item = items.getJSONObject(k)
                                ReturnItem(item.getString("orderItemId"), item.getString("productName"), item.getDouble("quantity"), item.getString("unit"))
                            },
                            createdAt = record.optLong("createdAt", System.currentTimeMillis()),
                            remark = record.optString("remark", ""),
                            proofs = (record.optJSONArray("proofs") ?: JSONArray()).let { values ->
                                (0 until values.length()).map { k ->
                                    val proof = values.getJSONObject(k)
                                    ReturnProof(
                                        id = proof.optString("id", java.util.UUID.randomUUID().toString()),
                                        photoUrl = proof.getString("photoUrl"),
                                        uploadTime = proof.optLong("uploadTime", System.currentTimeMillis()),
                                        note = proof.optString("note", "")
                                    )
                                }
                            }
                        )
                    }
                } else emptyList()

                // Same defaults as the return records, but each restock item also requires a
                // price.
                val restockRecords = if (obj.has("restockRecords")) {
                    val records = obj.getJSONArray("restockRecords")
                    (0 until records.length()).map { r ->
                        val record = records.getJSONObject(r)
                        val items = record.getJSONArray("items")
                        RestockRecord(
                            id = record.optString("id", java.util.UUID.randomUUID().toString()),
                            orderId = record.optString("orderId", obj.getString("id")),
                            items = (0 until items.length()).map { k ->
                                val item = items.getJSONObject(k)
                                RestockItem(item.getString("orderItemId"), item.getString("productName"), item.getDouble("quantity"), item.getString("unit"), item.getDouble("price"))
                            },
                            createdAt = record.optLong("createdAt", System.currentTimeMillis())
                        )
                    }
                } else emptyList()

                // Unknown type or paymentMethod names fall back to RECEIPT and CASH instead of
                // aborting. Missing ids get a random UUID, so importing the same data twice yields
                // different payment record ids. The remark field is read from the "note" key.
                val paymentRecords = obj.optJSONArray("paymentRecords")?.let { values ->
                    (0 until values.length()).map { k ->
                        val record = values.getJSONObject(k)
                        OrderPaymentRecord(
                            id = record.optString("id", java.util.UUID.randomUUID().toString()),
                            orderId = record.optString("orderId", obj.getString("id")),
                            type = runCatching { OrderPaymentType.valueOf(record.optString("type", OrderPaymentType.RECEIPT.name)) }.getOrDefault(OrderPaymentType.RECEIPT),
                            amount = record.optDouble("amount", 0.0),
                            paymentMethod = runCatching { PaymentMethod.valueOf(record.optString("paymentMethod", PaymentMethod.CASH.name)) }.getOrDefault(PaymentMethod.CASH),
                            occurredAt = record.optLong("occurredAt", obj.optLong("createdAt", System.currentTimeMillis())),
                            remark = record.optString("note", ""),
                            proofUrl = record.optString("proofUrl").takeIf { it.isNotBlank() && it != "null" },
                            operatorId = record.optString("operatorId", "").takeIf { it.isNotBlank() && it != "null" },
                            operatorName = record.optString("operatorName", ""),
                            createdAt = record.optLong("createdAt", System.currentTimeMillis()),
                            updatedAt = record.optLong("updatedAt", record.optLong("createdAt", System.currentTimeMillis())),
                            isDeleted = record.optBoolean("isDeleted", false)
                        )
                    }
                } ?: emptyList()

                // Each snapshot is parsed inside runCatching, so one entry missing id,
                // frozenOrderJson or checksum is dropped instead of failing the import. A missing
                // version defaults to the 1-based position, e.g. the third entry becomes version
                // 3.
                val snapshots = obj.optJSONArray("snapshots")?.let { values ->
                    (0 until values.length()).mapNotNull { k ->
                        runCatching {
                            val record = values.getJSONObject(k)
                            OrderSnapshot(
                                id = record.getString("id"),
                                version = record.optInt("version", k + 1),
                                createdAt = record.optLong("createdAt", System.currentTimeMillis()),
                                reason = record.optString("reason", "手动存档"),
                                operatorName = record.optString("operatorName", ""),
                                frozenOrderJson = record.getString("frozenOrderJson"),
                                checksum = record.getString("checksum")
                            )
                        }.getOrNull()
                    }
                } ?: emptyList()

                // 优先使用订单自带的 userId；缺失时回退当前用户。
                val currentUserId = MerchantApplication.currentUserId
                // A blank or missing userId falls back to the current user.
                val importedUserId = obj.optString("userId").takeIf { it.isNotBlank() } ?: currentUserId

                val resolvedCustomerId = obj.optString("customerId", "")
                var resolvedCustomerPhone = obj.optString("customerPhone", "")
                
                // 如果电话为空，从客户表查
                if (resolvedCustomerPhone.isBlank()) {
                    if (resolvedCustomerId.isNotBlank()) {
                        try {
                            val customer = com.caldaria.merchant.data.repository.CustomerRepository.getAllCustomers().find { it.id == resolvedCustomerId }
                            resolvedCustomerPhone = customer?.phone ?: ""
                        } catch (e: Exception) {
                            android.util.Log.e("Order", "从客户表查找电话失败: ${e.message}")
                        }
                    }
                }

                val orderId = obj.getString("id")
                // Order status is also parsed with plain valueOf, while paymentStatus and
                // paymentMethod fall back to UNPAID and CASH. A missing or "null" shopId takes the
                // current shop id.
                ordersList.add(
                    withNormalizedPayments(
                        Order(
                            id = orderId,
                            orderNumber = obj.getString("orderNumber"),
                            customerId = resolvedCustomerId, // 填充客户ID
                            customerName = obj.getString("customerName"),
                            customerPhone = resolvedCustomerPhone, // 填充客户电话
                            address = obj.getString("address"),
                            items = itemsList,
                            totalAmount = obj.getDouble("totalAmount"),
                            status = OrderStatus.valueOf(obj.getString("status")),
                            createdAt = obj.getLong("createdAt"),
                            updatedAt = if (obj.has("updatedAt")) obj.getLong("updatedAt") else null,
                            remarks = if (obj.has("remarks")) obj.getString("remarks") else "",
                            paymentStatus = runCatching { PaymentStatus.valueOf(obj.optString("paymentStatus", PaymentStatus.UNPAID.name)) }.getOrDefault(PaymentStatus.UNPAID),
                            paymentMethod = runCatching { PaymentMethod.valueOf(obj.optString("paymentMethod", PaymentMethod.CASH.name)) }.getOrDefault(PaymentMethod.CASH),
                            storeName = obj.optString("storeName", ""),
                            payStatus = obj.getBoolean("payStatus"),
                            deliveryBatches = batchesList,
                            paidAmount = if (obj.has("paidAmount")) obj.getDouble("paidAmount") else 0.0,
                            paperReceipts = paperReceiptsList,
                            returnRecords = returnRecords,
                            restockRecords = restockRecords,
                            paymentRecords = paymentRecords,
                            snapshots = snapshots,
                            operationLogs = parseOrderOperationLogs(obj.optJSONArray("operationLogs")),
                            sourceSystem = obj.optString("sourceSystem").takeIf { it.isNotBlank() && it != "null" },
                            externalOrderNumber = obj.optString("externalOrderNumber").takeIf { it.isNotBlank() && it != "null" },
                            importBatchId = obj.optString("importBatchId").takeIf { it.isNotBlank() && it != "null" },
                            financialVerificationStatus = obj.optString("financialVerificationStatus").takeIf { it.isNotBlank() && it != "null" },
                            affectsInventory = obj.optBoolean("affectsInventory", true),
                            legacyEmptyDocument = obj.optBoolean("legacyEmptyDocument", false),
                            shopId = obj.optString("shopId").takeIf { it.isNotBlank() && it != "null" }
                                ?: MerchantApplication.currentShopId,
                            userId = importedUserId,
                            isDeleted = obj.optBoolean("isDeleted", false)
                        )
                    )
                )
            }

            // A non-blank targetShopId delegates to replaceOrdersForShop with inventory
            // reconciliation turned off. Otherwise the whole list is replaced, so a valid empty
            // array clears every stored order.
            if (!targetShopId.isNullOrBlank()) {
                replaceOrdersForShop(targetShopId, ordersList, reconcileInventory = false)
            } else {
                _orders.clear()
                _orders.addAll(ordersList)
            }
            return ordersList.size
        } catch (e: Exception) {
            e.printStackTrace()
            if (strict) {
                throw IllegalArgumentException("订单备份数据损坏或字段不兼容", e)
            }
            return 0
        }
    }

}
