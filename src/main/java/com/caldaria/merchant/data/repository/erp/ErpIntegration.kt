/*
 * Links orders to ERP stock bills: a delivery creates and completes a sales outbound bill, a
 * return creates an inbound bill, and a cancellation cancels every bill linked to the order. Both
 * bill-creating methods follow one sequence: create the head, find the current shop's default
 * depot, add lines through DepotItemRepository, approve, then complete. A missing depot or a
 * failed approval deletes the head and returns false. Stock figures come from
 * MaterialCurrentStockRepository, and exceptions are logged and turned into false or 0.
 */
package com.caldaria.merchant.data.repository.erp

import android.util.Log
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.enums.BillSubType
import com.caldaria.merchant.data.model.enums.BillType
import com.caldaria.merchant.data.model.erp.DepotHead
import com.caldaria.merchant.data.model.erp.DepotItem

/**
 * ERP集成服务
 * 
 * 提供订单与ERP系统的集成功能：
 * - 订单配送时自动创建销售出库单
 * - 订单取消时冲销出库单
 * - 入库退货时创建退货入库单
 * - 库存查询
 */
object ErpIntegration {
    private const val TAG = "ErpIntegration"
    
    /**
     * 订单配送时创建销售出库单
     * 
     * @param order 订单信息
     * @param deliveryBatchId 配送批次号（可选）
     * @return 是否成功创建
     */
    fun createOutboundBillForDelivery(order: Order, deliveryBatchId: String? = null): Boolean {
        return try {
            Log.i(TAG, "开始为订单创建销售出库单: ${order.orderNumber}")
            
            // 1. 过滤掉临时非库存商品
            val items = order.items.filter { !it.isTemporaryNonStock && !it.productId.startsWith("receipt-temp:") }
            // Lines flagged isTemporaryNonStock or with a receipt-temp: product id are left out.
            // If none remain, the method returns true and creates no bill.
            if (items.isEmpty()) {
                Log.i(TAG, "订单 ${order.orderNumber} 全为临时非库存商品，无需创建 ERP 出库单")
                return true
            }

            // 2. 创建出库单（使用 createHead 方法）
            val head = DepotHeadRepository.createHead(
                type = BillType.OUTBOUND,
                subType = BillSubType.SALES_OUTBOUND,
                operPersonName = MerchantApplication.getCurrentUserDisplayName(),
                organName = order.customerName,
                remark = "订单配送出库",
                linkNumber = order.orderNumber, // 关联订单号
                linkId = order.id // 关联订单ID
            )
            
            // 3. 获取默认仓库
            val defaultDepot = DepotRepository.getDefaultDepot()
            // The head already exists at this point, so it is deleted before false is returned.
            if (defaultDepot == null) {
                Log.e(TAG, "默认仓库不存在")
                DepotHeadRepository.deleteHead(head.id)
                return false
            }
            
            // 4. 添加出库明细（使用订单商品，按数量减库存）
            val depotItems = mutableListOf<DepotItem>()
            // Quantity is cut down by toInt, so 2.7 becomes 2 and 0.5 becomes 0. Every line goes
            // to the default depot and keeps the order item id as linkId.
            items.forEach { orderItem ->
                val depotItem = DepotItemRepository.addItem(
                    headerId = head.id,
                    materialId = orderItem.productId,
                    materialName = orderItem.productName,
                    materialCode = null,
                    materialUnit = orderItem.unit,
                    operNumber = orderItem.quantity.toInt(), // Double 转 Int
                    unitPrice = orderItem.price,
                    depotId = defaultDepot.id,
                    remark = "订单商品出库",
                    linkId = orderItem.id
                )
                depotItems.add(depotItem)
            }
            
            // 5. 审核通过（减少库存）
            val approveSuccess = DepotHeadRepository.approve(head.id, depotItems)
            
            // approve receives the lines collected above. On false the head is deleted so that no
            // unapproved bill stays linked to the order.
            if (approveSuccess) {
                // 6. 完成出库单
                DepotHeadRepository.complete(head.id)
                Log.i(TAG, "销售出库单创建成功: ${head.billNumber}")
                true
            } else {
                Log.e(TAG, "出库单审核失败，可能库存不足")
                // 删除无效的出库单
                DepotHeadRepository.deleteHead(head.id)
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "创建销售出库单失败", e)
            false
        }
    }
    
    /**
     * 订单取消时冲销出库单
     * 
     * @param orderId 订单ID
     * @param orderNumber 订单编号
     * @return 冲销的出库单数量
     */
    fun cancelOutboundBillsForOrder(orderId: String, orderNumber: String?): Int {
        return try {
            Log.i(TAG, "开始取消订单关联的出库单: $orderNumber")
            
            // 1. 查找与该订单关联的出库单
            val relatedBills = DepotHeadRepository.getAllHeads().filter { head ->
                head.linkId == orderId || head.linkNumber == orderNumber
            }
            
            // A head matches on either linkId or linkNumber and its type is not checked, so
            // inbound return bills linked to the order are included.
            if (relatedBills.isEmpty()) {
                Log.w(TAG, "未找到订单关联的出库单")
                return 0
            }
            
            // 2. 取消每个出库单（恢复库存）
            var cancelCount = 0
            // Each bill is cancelled separately and only successes are counted, so 3 matches with
            // one failed cancel return 2.
            relatedBills.forEach { bill ->
                val success = DepotHeadRepository.cancel(bill.id)
                if (success) {
                    cancelCount++
                    Log.i(TAG, "已取消出库单: ${bill.billNumber}")
                }
            }
            
            Log.i(TAG, "共取消 $cancelCount 个出库单")
            cancelCount
        } catch (e: Exception) {
            Log.e(TAG, "取消出库单失败", e)
            0
        }
    }
    
    /**
     * 入库退货时创建退货入库单
     * 
     * @param order 原订单信息
     * @param returnItems 退货商品列表（商品ID -> 数量）
     * @return 是否成功创建
     */
    fun createReturnInboundBill(
        order: Order,
        returnItems: List<Pair<String, Int>>
    ): Boolean {
        return try {
            Log.i(TAG, "开始创建退货入库单: ${order.orderNumber}")
            
            // 1. 创建入库单（使用 createHead 方法）
            val head = DepotHeadRepository.createHead(
                type = BillType.INBOUND,
                subType = BillSubType.RETURN_INBOUND,
                operPersonName = MerchantApplication.getCurrentUserDisplayName(),
                organName = order.customerName,
                remark = "订单退货入库",
                linkNumber = order.orderNumber,
                linkId = order.id
            )
            
            // 2. 获取默认仓库
            val defaultDepot = DepotRepository.getDefaultDepot()
            if (defaultDepot == null) {
                Log.e(TAG, "默认仓库不存在")
                DepotHeadRepository.deleteHead(head.id)
                return false
            }
            
            // 3. 添加入库明细（退货商品）
            val depotItems = mutableListOf<DepotItem>()
            // Each pair is matched by product id against the order, and the first match supplies
            // name, unit and price. Pairs whose product is not in the order, or is temporary
            // non-stock, are skipped, so approve may receive an empty list. returnQuantity is used
            // unchanged, and unlike outbound lines no linkId is set.
            returnItems.forEach { (productId, returnQuantity) ->
                // 查找原订单中的商品信息
                val orderItem = order.items.find { it.productId == productId }
                if (orderItem != null && !orderItem.isTemporaryNonStock && !productId.startsWith("receipt-temp:")) {
                    val depotItem = DepotItemRepository.addItem(
                        headerId = head.id,
                        materialId = productId,
                        materialName = orderItem.productName,
                        materialCode = null,
                        materialUnit = orderItem.unit,
                        operNumber = returnQuantity,
                        unitPrice = orderItem.price,
                        depotId = defaultDepot.id,
                        remark = "退货入库"
                    )
                    depotItems.add(depotItem)
                }
            }
            
            // 4. 审核通过（增加库存）
            val approveSuccess = DepotHeadRepository.approve(head.id, depotItems)
            
            if (approveSuccess) {
                // 5. 完成入库单
                DepotHeadRepository.complete(head.id)
                Log.i(TAG, "退货入库单创建成功: ${head.billNumber}")
                true
            } else {
                Log.e(TAG, "退货入库单审核失败")
                DepotHeadRepository.deleteHead(head.id)
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "创建退货入库单失败", e)
            false
        }
    }
    
    /**
     * 检查订单商品的库存是否充足
     * 
     * @param order 订单信息
     * @return 库存检查结果，Pair<是否充足, 不足的商品列表>
     */
    fun checkOrderStockAvailability(order: Order): Pair<Boolean, List<String>> {
        val defaultDepot = DepotRepository.getDefaultDepot()
        if (defaultDepot == null) {
            // Without a default depot the result is false with that single message.
            return Pair(false, listOf("默认仓库不存在"))
        }
        
        val insufficientItems = mutableListOf<String>()
        
        // Every order item is checked, against the default depot only.
        order.items.forEach { item ->
            val currentStock = MaterialCurrentStockRepository.getCurrentStock(
                materialId = item.productId,
                depotId = defaultDepot.id
            )
            
            // A line that needs 3.0 with 2 in stock is listed. The Boolean in the result is true
            // only when the list is empty.
            if (currentStock < item.quantity) {
                insufficientItems.add("${item.productName}: 需要${item.quantity}，可用$currentStock")
            }
        }
        
        return Pair(insufficientItems.isEmpty(), insufficientItems)
    }
    
    /**
     * 获取商品的当前库存
     * 
     * @param productId 商品ID
     * @return 总库存数量
     */
    fun getProductStock(productId: String): Int {
        return MaterialCurrentStockRepository.getTotalStock(productId)
    }
    
    /**
     * 获取订单关联的出库单
     * 
     * @param orderId 订单ID
     * @return 出库单列表
     */
    fun getOutboundBillsForOrder(orderId: String): List<DepotHead> {
        // Only linkId is compared, so a return bill that createReturnInboundBill made for the same
        // order is returned as well.
        return DepotHeadRepository.getAllHeads().filter { head ->
            head.linkId == orderId
        }
    }
    
    /**
     * 启用商家的ERP系统
     * 
     * @return 是否成功启用
     */
    fun enableErpSystem(): Boolean {
        return try {
            Log.i(TAG, "启用 ERP 系统...")
            
            // 检查默认仓库是否存在
            val defaultDepot = DepotRepository.getDefaultDepot()
            // No state changes here; the result only reports whether the current shop has an
            // enabled default depot.
            if (defaultDepot == null) {
                Log.e(TAG, "默认仓库不存在，ERP 系统启用失败")
                return false
            }
            
            Log.i(TAG, "ERP 系统已启用，默认仓库: ${defaultDepot.name}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "启用 ERP 系统失败", e)
            false
        }
    }
}
