package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.CaldaRiaApp
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryItem
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.utils.SharedPrefsHelper
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object DeliveryRepository {
    // 简单的内存存储
    private val deliveryBatches = ConcurrentHashMap<String, DeliveryBatch>()
    /**
     * This is a plain list, unlike the concurrent maps beside it.
     */
    private val deliveryProofs = mutableListOf<DeliveryProof>()
    private val deliveredQuantities = ConcurrentHashMap<String, Int>()
    private val totalOrderQuantities = ConcurrentHashMap<String, Int>()
    private val allocatedQuantities = ConcurrentHashMap<String, Int>() // 已分配数量

    // 记录已删除的配送批次ID
    private val deletedBatchIds: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    // 记录已删除批次原关联订单ID
    private val deletedBatchOrderIds = ConcurrentHashMap<String, String>()

    
    // 根据批次ID获取商品列表
    fun getItemsByBatchId(batchId: String): List<DeliveryItem> {
        val batch = getDeliveryBatchById(batchId)
        return batch?.items?.map { orderItem ->
            ProductRepository.getProductById(orderItem.productId)
            DeliveryItem(
                id = "di_${UUID.randomUUID()}",
                orderDeliveryId = batchId,
                productId = orderItem.productId,
                quantity = orderItem.quantity.toInt(),
                unit = orderItem.unit,
                productName = orderItem.productName,
                price = orderItem.price
            )
        } ?: emptyList()
    }
    
    // 更新已配送数量
    fun updateDeliveredQuantities(items: Map<String, Int>): Boolean {
        try {
            // 逐项验证并更新配送数量
            items.forEach { (itemId, quantity) ->
                val currentQuantity = deliveredQuantities.getOrDefault(itemId, 0)
                val newQuantity = currentQuantity + quantity
                // An item with no recorded total makes the whole call return false. Items handled
                // earlier in the same map keep their new counts, because each one is written as
                // soon as it passes its own check.
                val totalQuantity = totalOrderQuantities[itemId] ?: return false
                
                // 检查配送数量是否超过订单总数量
                if (newQuantity > totalQuantity) {
                    return false
                }

                // For example, with a total of 10 and 6 already delivered, adding 3 stores 9,
                // while adding 5 would give 11 and return false.
                deliveredQuantities[itemId] = newQuantity
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }
    
    // 添加配送证明
    fun addDeliveryProof(proof: DeliveryProof) {
        // 检查是否已存在相同ID的配送证明，避免重复添加
        val existingProofIndex = deliveryProofs.indexOfFirst { it.id == proof.id }
        // Replacing in place keeps the proof's position, and the same id never appears twice in
        // the flat list.
        if (existingProofIndex >= 0) {
            deliveryProofs[existingProofIndex] = proof
            println("DeliveryRepository: 更新已存在的配送凭证 ${proof.id}")
        } else {
            deliveryProofs.add(proof)
            println("DeliveryRepository: 添加新的配送凭证 ${proof.id}")
        }

        // 更新对应批次的deliveryProofs字段
        val batch = deliveryBatches[proof.batchId]
        if (batch != null) {
            // 检查批次中是否已存在此配送证明
            val proofExistsInBatch = batch.deliveryProofs.any { it.id == proof.id }
            if (proofExistsInBatch) {
                // 更新批次中的配送证明
                val updatedProofs = batch.deliveryProofs.map { 
                    if (it.id == proof.id) proof else it 
                }
                deliveryBatches[batch.id] = batch.copy(deliveryProofs = updatedProofs)
                println("DeliveryRepository: 已更新批次 ${batch.id} 中的配送凭证 ${proof.id}")
            } else {
                // 添加到批次列表
                deliveryBatches[batch.id] = batch.copy(deliveryProofs = batch.deliveryProofs + proof)
                println("DeliveryRepository: 已将配送凭证 ${proof.id} 关联到批次 ${batch.id}")
            }

            // 关键步骤：同步到OrderRepository中的对应订单
            try {
                val order = OrderRepository.getOrderById(batch.orderId)
                // 仅当订单中包含该批次时才同步
                if (order != null && order.deliveryBatches.any { it.id == batch.id }) {
                    // 更新订单中的配送批次信息
                    val updatedOrder = order.copy(
                        deliveryBatches = order.deliveryBatches.map { b ->
                            if (b.id == batch.id) {
                                // Takes the batch just stored above, so the order gets the updated
                                // proof list. It falls back to the order's own copy if the entry
                                // is gone.
                                deliveryBatches[batch.id] ?: b
                            } else b
                        }
                    )

                    // 更新订单仓库中的订单
                    OrderRepository.updateOrder(updatedOrder)
                    println("DeliveryRepository: 已同步订单 ${order.id} 中的批次 ${batch.id} 的配送凭证")
                }
            } catch (e: Exception) {
                println("DeliveryRepository: 同步配送凭证到订单时出错: ${e.message}")
                e.printStackTrace()
            }
        } else {
            // The proof stays in the flat list and is still saved even though no batch holds it.
            println("DeliveryRepository: 警告 - 配送凭证 ${proof.id} 对应的批次 ${proof.batchId} 不存在")
        }
        
        // 立即保存数据
        saveData()
    }
    
    // 删除配送证明
    fun removeDeliveryProof(proofId: String) {
        // Only the flat list changes. A batch's own deliveryProofs, the order copy and the stored
        // data keep the proof.
        deliveryProofs.removeIf { it.id == proofId }
    }
    
    // 回滚配送数量
    fun rollbackDeliveredQuantity(itemId: String, quantity: Int): Boolean {
        // Only negative amounts are rejected. A zero rollback still saves and returns true.
        if (quantity < 0) return false
        
        val currentQuantity = deliveredQuantities.getOrDefault(itemId, 0)
        // A rollback larger than what was delivered stops at zero. For example, 3 delivered minus
        // 5 gives 0, not -2.
        val newQuantity = (currentQuantity - quantity).coerceAtLeast(0)
        
        deliveredQuantities[itemId] = newQuantity
        println("DeliveryRepository: 回滚商品 $itemId 已配送数量 $quantity，从 $currentQuantity 变为 $newQuantity")
        
        // 立即保存数据
        saveData()
        return true
    }
    
    // 强制设置已配送数量（谨慎使用）
    fun setDeliveredQuantity(itemId: String, quantity: Int) {
        // Negative values are silently ignored. No check against the order total is made here.
        if (quantity >= 0) {
            deliveredQuantities[itemId] = quantity
        }
    }
    
    // 获取订单商品总数量
    fun getTotalOrderQuantity(itemId: String): Int? {
        // Returns null when no total has been recorded for the item.
        return totalOrderQuantities[itemId]
    }

    // 数据持久化方法
    fun saveData() {
        try {
            // With no app instance, nothing is written and no error is reported.
            val context = CaldaRiaApp.getInstance() ?: return

            // 保存配送批次数据
            val batchesJson = org.json.JSONArray()
            deliveryBatches.values.forEach { batch ->
                val batchObj = org.json.JSONObject().apply {
                    put("id", batch.id)
                    put("batchNumber", batch.batchNumber)
                    put("orderId", batch.orderId)
                    put("remarks", batch.remarks)
                    put("deliveryRemarks", batch.deliveryRemarks)

                    // 添加批次项目
                    val itemsArray = org.json.JSONArray()
                    batch.items.forEach { item ->
                        val itemObj = org.json.JSONObject().apply {
                            put("id", item.id)
                            put("productId", item.productId)
                            put("productName", item.productName)
                            put("quantity", item.quantity)
                            put("unit", item.unit)
                            put("price", item.price)
                        }
                        itemsArray.put(itemObj)
                    }
                    put("items", itemsArray)

                    put("deliveryStatus", batch.deliveryStatus.name)
                    // A null delivery person is stored as an empty string, while the warehouse
                    // fields below keep JSON null.
                    put("deliveryPerson", batch.deliveryPerson ?: "")
                    // Times are stored as epoch milliseconds, with JSON null when not set.
                    put("deliveryTime", batch.deliveryTime?.toEpochMilli() ?: org.json.JSONObject.NULL)
                    put("actualDeliveryTime", batch.actualDeliveryTime?.toEpochMilli() ?: org.json.JSONObject.NULL)
                    put("warehouseId", batch.warehouseId ?: org.json.JSONObject.NULL)
                    put("warehouseName", batch.warehouseName ?: org.json.JSONObject.NULL)
                    put("vehicleNumber", batch.vehicleNumber)
                    put("creationTime", batch.creationTime.toEpochMilli())
                    put("destinationAddress", batch.destinationAddress)
                    put("customerName", batch.customerName)
                    put("customerPhone", batch.customerPhone)

                    // 添加配送证明
                    val proofsArray = org.json.JSONArray()
                    batch.deliveryProofs.forEach { proof ->
                        val proofObj = org.json.JSONObject().apply {
                            put("id", proof.id)
                            put("batchId", proof.batchId)
                            put("photoUrl", proof.photoUrl)
                            // Each proof is written twice, once inside its batch and once in the
                            // flat list below.
                            put("uploadTime", proof.uploadTime)
                            put("location", proof.location)
                            put("note", proof.note ?: "")
                            put("type", proof.type ?: "")
                        }
                        proofsArray.put(proofObj)
                    }
                    put("deliveryProofs", proofsArray)
                }
                batchesJson.put(batchObj)
            }

            // 保存配送证明数据
            val proofsJson = org.json.JSONArray()
            deliveryProofs.forEach { proof ->
                val proofObj = org.json.JSONObject().apply {
                    put("id", proof.id)
                    put("batchId", proof.batchId)
                    put("photoUrl", proof.photoUrl)
                    put("uploadTime", proof.uploadTime)
                    put("location", proof.location)
                    put("note", proof.note ?: "")
                    put("type", proof.type ?: "")
                }
                proofsJson.put(proofObj)
            }

            // 保存已配送数量
            val deliveredQuantitiesJson = org.json.JSONObject()
            deliveredQuantities.forEach { (key, value) ->
                deliveredQuantitiesJson.put(key, value)
            }
            
            // 保存已分配数量
            val allocatedQuantitiesJson = org.json.JSONObject()
            allocatedQuantities.forEach { (key, value) ->
                allocatedQuantitiesJson.put(key, value)
            }
            
            // 保存订单商品总数量
            val totalOrderQuantitiesJson = org.json.JSONObject()
            totalOrderQuantities.forEach { (key, value) ->
                totalOrderQuantitiesJson.put(key, value)
            }

            // 保存到SharedPreferences
            context.getSharedPreferences("delivery_data", android.content.Context.MODE_PRIVATE)
                .edit()
                .putString("delivery_batches_data", batchesJson.toString())
                .putString("delivery_proofs_data", proofsJson.toString())
                .putString("delivered_quantities_data", deliveredQuantitiesJson.toString())
                .putString("allocated_quantities_data", allocatedQuantitiesJson.toString())
                .putString("total_order_quantities_data", totalOrderQuantitiesJson.toString())
                .putString("deleted_delivery_batch_ids", org.json.JSONArray(deletedBatchIds.toList()).toString())
                .putString(
                    "deleted_delivery_batch_order_ids",
                    org.json.JSONObject().apply {
                        deletedBatchOrderIds.forEach { (batchId, orderId) -> put(batchId, orderId) }
                    }.toString()
                )
                .commit() // 使用commit确保立即写入磁盘

            println("DeliveryRepository: 数据已保存到持久化存储")

            // 关键步骤：确保订单数据也被持久化
            // 不直接操作OrderRepository的内部变量，而是使用公共方法
            try {
                // 获取当前的订单列表并强制保存
                val orders = OrderRepository.getAllOrders()
                // The delivery data above is already committed here, so a failure while saving
                // orders is only logged and does not undo it.
                SharedPrefsHelper.saveOrders(orders)
                println("DeliveryRepository: 已强制持久化所有订单数据")
            } catch (e: Exception) {
                Log.e("DeliveryRepository", "同步更新订单数据失败", e)
            }

        } catch (e: Exception) {
            println("DeliveryRepository: 保存数据失败: ${e.message}")
            e.printStackTrace()
        }
    }


}
