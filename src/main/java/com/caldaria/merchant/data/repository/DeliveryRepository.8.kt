package com.caldaria.merchant.data.repository

import android.content.Context
import android.util.Log
import com.caldaria.merchant.CaldaRiaApp
import com.caldaria.merchant.data.local.LocalPersistence
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderRepository
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object DeliveryRepository {
    private val deliveryBatches = ConcurrentHashMap<String, DeliveryBatch>()
    private val deliveryProofs = mutableListOf<DeliveryProof>()

    /**
     * 已发货数量映射（itemId -> 已发货数量）
     * 用于跟踪每个商品在所有批次中的已发货总数
     **/
    private val deliveredQuantities = ConcurrentHashMap<String, Int>()

    /**
     * 订单商品的原始总数量（itemId -> 原始订单数量）
     * 记录订单中商品的原始数量
     */
    private val totalOrderQuantities = ConcurrentHashMap<String, Int>()

    /**
     * 已分配数量映射（itemId -> 已分配到批次的数量）
     * 记录每个商品在所有配送批次中的总分配数量，只记录分配情况
     **/
    private val allocatedQuantities = ConcurrentHashMap<String, Int>()

    /**
     * 全量读取入口：已迁移到 Room 时从订单聚合恢复，否则读取 SharedPreferences。
     */
    fun loadData() {
        // Any exception below is logged and swallowed, so the maps can stay half-filled when a
        // record fails to parse: they are cleared first and filled entry by entry.
        try {
            // Loads the deleted-batch IDs before the Room read, so stripDeletedBatchesFromRuntime
            // can drop those batches on the migrated path.
            loadDeletedBatchIds()
            val sqlOrderData = LocalPersistence.readOrderData()
            // Once migrated, the order aggregates in Room are the only source and the
            // SharedPreferences keys below are never read.
            if (sqlOrderData.migrated) {
                restoreRuntimeIndexFromOrders(sqlOrderData.orders)
                stripDeletedBatchesFromRuntime()
                Log.i("DeliveryRepository", "已从 Room 订单聚合恢复配送索引: ${deliveryBatches.size} 个批次")
                return
            }
            // Without an application instance nothing is cleared and the in-memory state stays as
            // it was.
            val context = CaldaRiaApp.instance ?: return
            val sharedPreferences = context.getSharedPreferences("delivery_data", Context.MODE_PRIVATE)
            loadDeletedBatchIds(sharedPreferences)
            // 加载前清空缓存
            deliveryBatches.clear()
            deliveryProofs.clear()
            deliveredQuantities.clear()
            totalOrderQuantities.clear()

            // 加载配送批次数据
            val deliveryBatchesData = sharedPreferences.getString("delivery_batches_data", null)
            if (!deliveryBatchesData.isNullOrEmpty()) {
                val jsonArray = JSONArray(deliveryBatchesData)
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    val itemsArray = obj.getJSONArray("items")
                    val itemsList = mutableListOf<OrderItem>()
                    for (j in 0 until itemsArray.length()) {
                        val itemObj = itemsArray.getJSONObject(j)
                        itemsList.add(
                            OrderItem(
                                id = itemObj.getString("id"),
                                productId = itemObj.getString("productId"),
                                productName = itemObj.getString("productName"),
                                quantity = itemObj.getDouble("quantity"),
                                unit = itemObj.getString("unit"),
                                price = itemObj.getDouble("price")
                            )
                        )
                    }

                    // Both checks are needed because getLong throws on an explicit JSON null, not
                    // only on a missing key.
                    val deliveryTime = if (obj.has("deliveryTime") && !obj.isNull("deliveryTime")) {
                        Instant.ofEpochMilli(obj.getLong("deliveryTime"))
                    } else null

                    val actualDeliveryTime =
                        if (obj.has("actualDeliveryTime") && !obj.isNull("actualDeliveryTime")) {
                            Instant.ofEpochMilli(obj.getLong("actualDeliveryTime"))
                        } else null

                    val remarks = if (obj.has("remarks") && !obj.isNull("remarks")) {
                        obj.getString("remarks")
                    } else ""
                    val deliveryRemarks =
                        if (obj.has("deliveryRemarks") && !obj.isNull("deliveryRemarks")) {
                            obj.getString("deliveryRemarks")
                        } else ""

                    // 恢复deliveryProofs字段
                    val deliveryProofs = mutableListOf<DeliveryProof>()
                    if (obj.has("deliveryProofs") && !obj.isNull("deliveryProofs")) {
                        val proofsArray = obj.getJSONArray("deliveryProofs")
                        for (j in 0 until proofsArray.length()) {
                            val proofObj = proofsArray.getJSONObject(j)
                            deliveryProofs.add(
                                DeliveryProof(
                                    id = proofObj.getString("id"),
                                    batchId = proofObj.getString("batchId"),
                                    photoUrl = proofObj.getString("photoUrl"),
                                    uploadTime = proofObj.getLong("uploadTime"),
                                    location = proofObj.getString("location"),
                                    note = if (proofObj.has("note")) proofObj.getString("note") else "",
                                    type = if (proofObj.has("type")) proofObj.getString("type") else ""
                                )
                            )
                        }
                    }

                    // DeliveryStatus.valueOf throws on an unknown status name, which aborts the
                    // rest of the load through the outer catch.
                    val batch = DeliveryBatch(
                        id = obj.getString("id"),
                        // 恢复batchNumber字段
                        batchNumber = obj.getInt("batchNumber"),
                        orderId = obj.getString("orderId"),
                        items = itemsList,
                        deliveryStatus = DeliveryStatus.valueOf(obj.getString("deliveryStatus")),
                        deliveryPerson = obj.getString("deliveryPerson"),
                        deliveryTime = deliveryTime,
                        actualDeliveryTime = actualDeliveryTime,
                        deliveryProofs = deliveryProofs,
                        remarks = remarks,
                        deliveryRemarks = deliveryRemarks,
                        // 恢复warehouseId字段
                        warehouseId = obj.optString("warehouseId").takeIf { it.isNotBlank() && it != "null" },
                        // 恢复warehouseName字段
                        warehouseName = obj.optString("warehouseName")
                            .takeIf { it.isNotBlank() && it != "null" },
                        vehicleNumber = obj.getString("vehicleNumber"),
                        // 恢复creationTime字段
                        creationTime = Instant.ofEpochMilli(obj.getLong("creationTime")),
                        // 恢复destinationAddress字段
                        destinationAddress = obj.getString("destinationAddress"),
                        // 恢复customerName字段
                        customerName = obj.getString("customerName"),
                        // 恢复customerPhone字段
                        customerPhone = obj.getString("customerPhone")
                    )
                    deliveryBatches[batch.id] = batch
                }
            }

            // Proofs saved under their own key replace a batch's embedded proofs, but only for
            // batches that have at least one entry here. Other batches keep what was embedded.
            val deliveryProofsData = sharedPreferences.getString("delivery_proofs_data", null)
            if (!deliveryProofsData.isNullOrEmpty()) {
                val jsonArray = JSONArray(deliveryProofsData)
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    // Unlike embedded proofs, note and type are required here, and a record
                    // without them throws.
                    val proof = DeliveryProof(
                        id = obj.getString("id"),
                        batchId = obj.getString("batchId"),
                        photoUrl = obj.getString("photoUrl"),
                        uploadTime = obj.getLong("uploadTime"),
                        location = obj.getString("location"),
                        note = obj.getString("note"),
                        type = obj.getString("type")
                    )
                    // This is the repository-wide list, not the per-batch local used above.
                    deliveryProofs.add(proof)
                }

                // 将deliveryProofs整合进对应的批次数据
                val proofsByBatchId = deliveryProofs.groupBy { it.batchId }
                deliveryBatches.forEach { (batchId, batch) ->
                    val batchProofs = proofsByBatchId[batchId] ?: emptyList()
                    if (batchProofs.isNotEmpty()) {
                        // 使用copy方法创建新的DeliveryBatch实例并更新到Map中
                        deliveryBatches[batchId] = batch.copy(deliveryProofs = batchProofs)
                    }
                }
            }

            // 加载已发货数量映射
            val deliveredQuantitiesData =
                sharedPreferences.getString("delivered_quantities_data", null)
            if (!deliveredQuantitiesData.isNullOrEmpty()) {
                val jsonObject = org.json.JSONObject(deliveredQuantitiesData)
                jsonObject.keys().forEach { key ->
                    deliveredQuantities[key] = jsonObject.getInt(key)
                }
            }

            // 加载订单原始总数量映射
            val totalOrderQuantitiesData =
                sharedPreferences.getString("total_order_quantities_data", null)
            if (!totalOrderQuantitiesData.isNullOrEmpty()) {
                val jsonObject = org.json.JSONObject(totalOrderQuantitiesData)
                jsonObject.keys().forEach { key ->
                    totalOrderQuantities[key] = jsonObject.getInt(key)
                }
            }

            // 加载已分配数量映射
            val allocatedQuantitiesData =
                sharedPreferences.getString("allocated_quantities_data", null)

            // This runs after batches are loaded, so a missing allocation map is rebuilt from
            // those batches.
            if (!allocatedQuantitiesData.isNullOrEmpty()) {
                val jsonObject = org.json.JSONObject(allocatedQuantitiesData)
                jsonObject.keys().forEach { key ->
                    allocatedQuantities[key] = jsonObject.getInt(key)
                }
            } else {
                // 没有保存的分配数据时重新计算
                recalculateAllocatedQuantities()
            }

            // 如果没有找到任何批次数据，尝试从订单中恢复
            if (deliveryBatches.isEmpty()) {
                try {
                    var restoredCount = 0
                    // Batches of soft-deleted orders are not restored.
                    val allOrdersForRestore = OrderRepository.getAllOrdersUnfiltered()
                        .filter { !it.isDeleted }
                    for (order in allOrdersForRestore) {
                        // 使用 withoutDeletedBatches 过滤已删除的批次
                        val nonDeletedBatches = withoutDeletedBatches(order.deliveryBatches)
                        for (batch in nonDeletedBatches) {
                            deliveryBatches[batch.id] = batch
                            // 恢复配送照片
                            for (proof in batch.deliveryProofs) {
                                // Proofs are de-duplicated by id, because the same proof can be
                                // reached through more than one batch.
                                if (deliveryProofs.none { it.id == proof.id }) {
                                    deliveryProofs.add(proof)
                                }
                            }
                            // 重建发货数量统计
                            if (batch.deliveryStatus == DeliveryStatus.DELIVERED) {
                                for (item in batch.items) {
                                    val currentDelivered = deliveredQuantities[item.id] ?: 0
                                    deliveredQuantities[item.id] =
                                        currentDelivered + item.quantity.toInt()
                                }
                            }
                            // 重建已分配数量统计
                            for (item in batch.items) {
                                val currentQty = allocatedQuantities[item.id] ?: 0
                                allocatedQuantities[item.id] = currentQty + item.quantity.toInt()
                            }
                            restoredCount++
                        }
                        // 恢复订单原始数量
                        for (item in order.items) {
                            // This overwrites rather than sums, so when the same item id appears
                            // in several orders, the last one read wins.
                            totalOrderQuantities[item.id] = item.quantity.toInt()
                        }
                    }
                    // Writes back only when something was restored, so an empty store does not
                    // trigger a save on every load.
                    if (restoredCount > 0) {
                        println("DeliveryRepository: ★★★ 从订单中恢复了 $restoredCount 个配送批次 ★★★")
                        saveData() // 保存恢复的数据
                    }
                } catch (e: Exception) {
                    println("DeliveryRepository: 从订单恢复批次数据失败: ${e.message}")
                    e.printStackTrace()
                }
            } else {
                // 每次加载时都同步deliveryBatches到OrderRepository
                // 确保订单系统与配送模块的数据保持一致
                // 同时移除订单中不存在于deliveryBatches的陈旧批次
                try {
                    var hasUpdate = false
                    // The batches loaded above are treated as authoritative. Order batches missing
                    // from them are dropped, and the remaining ones are replaced with the loaded
                    // version.
                    OrderRepository.getAllOrdersUnfiltered().forEach { order ->
                        // 获取该订单在配送系统中的所有批次ID（作为权威数据源）
                        val deliveryBatchIds = getDeliveryBatchesByOrderId(order.id).map { batch -> batch.id }.toSet()

                        // 从订单的deliveryBatches中只保留仍然存在于deliveryBatches中的批次
                        val syncedOrderBatches = order.deliveryBatches
                            .filter { it.id in deliveryBatchIds }
                            .map { deliveryBatches[it.id] ?: it } // 使用deliveryBatches中的最新版本
                            .sortedBy { it.batchNumber } // 按批次号升序排列

                        // 比较：如果订单系统中的批次ID集合与配送系统中不同，或有陈旧批次需要清理
                        val orderBatchIds = order.deliveryBatches.map { deliveryBatch -> deliveryBatch.id }.toSet()
                        // A size difference means stale batches were filtered out. The id-set
                        // comparison also catches a batch that exists only in this repository.
                        if (syncedOrderBatches.size != order.deliveryBatches.size || orderBatchIds != deliveryBatchIds) {
                            // 直接更新订单中的批次数据（使用完整同步，包括移除删除的批次）
                            OrderRepository.updateOrder(order.copy(
                                deliveryBatches = syncedOrderBatches
                            ))
                            println("DeliveryRepository: 同步订单 ${order.orderNumber} 的批次: ${order.deliveryBatches.size} -> ${syncedOrderBatches.size}")
                            hasUpdate = true
                        }
                    }
                    if (hasUpdate) {
                        println("DeliveryRepository: 已同步批次信息到订单系统")
                    }
                } catch (e: Exception) {
                    println("DeliveryRepository: 同步批次信息到订单系统失败: ${e.message}")
                    e.printStackTrace()
                }

            }

            println("DeliveryRepository: 已从持久化存储加载数据")
        } catch (e: Exception) {
            println("DeliveryRepository: 加载数据失败: ${e.message}")
            e.printStackTrace()
        }
    }
}
