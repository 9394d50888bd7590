/*
 * Keeps every stock document header in an in-memory list that is saved as one JSON array string in
 * SharedPreferences and loaded once, when the object is first used. Read methods filter by the
 * current shop from MerchantApplication. Every write saves the whole list and then calls the
 * registered observers. The workflow runs as follows: createHead makes a DRAFT, submitForApproval
 * moves it to PENDING, approve checks outbound stock, marks it APPROVED and applies stock changes
 * through StockCalculator with one flow record per item in StockFlowRepository, complete moves
 * APPROVED to COMPLETED, and cancel reverses the recorded flows.
 */
package com.caldaria.merchant.data.repository.erp

import android.content.Context
import android.util.Log
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.model.enums.BillStatus
import com.caldaria.merchant.data.model.enums.BillSubType
import com.caldaria.merchant.data.model.enums.BillType
import com.caldaria.merchant.data.model.erp.DepotHead
import com.caldaria.merchant.data.model.erp.DepotItem
import com.caldaria.merchant.data.model.erp.DepotItemStockFlow
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 单据主表 Repository
 *
 * 使用 SharedPreferences + JSON 持久化
 */
object DepotHeadRepository {

    private const val PREFS_NAME = "erp_depot_head_prefs"
    private const val KEY_HEADS = "depot_heads"

    /**
     * Holds the headers of all shops. Only getAllHeads and generateBillNumber filter by shop,
     * while lookups by id or bill number search every shop.
     */
    private val heads = mutableListOf<DepotHead>()

    // 数据变更观察者
    private val observers = mutableListOf<() -> Unit>()

    /**
     * Runs on the object's first access. If MerchantApplication.instance is still null at that
     * moment, the list stays empty, because loadFromPrefs is not called anywhere else.
     */
    init {
        loadFromPrefs()
    }

    /**
     * 添加数据变更观察者
     */
    fun addObserver(observer: () -> Unit) {
        observers.add(observer)
    }

    /**
     * 移除数据变更观察者
     */
    fun removeObserver(observer: () -> Unit) {
        observers.remove(observer)
    }

    /**
     * 通知数据变更
     */
    private fun notifyDataChanged() {
        // Observers run synchronously on the caller's thread, in the order they were added, after
        // the data has already been saved.
        observers.forEach { it() }
    }

    // ========== 查询方法 ==========

    /**
     * 获取所有单据主表记录（按创建时间倒序）
     * 自动按当前店铺过滤
     */
    fun getAllHeads(): List<DepotHead> {
        // With no current shop, the headers of every shop are returned. Either way the newest
        // createTime comes first.
        val shopId = MerchantApplication.getCurrentShopId()
        return if (shopId != null) {
            heads.filter { it.shopId == shopId }.sortedByDescending { it.createTime }
        } else {
            heads.sortedByDescending { it.createTime }
        }
    }

    /**
     * 根据 ID 获取单据主表
     */
    fun getHeadById(headId: String): DepotHead? {
        return heads.find { it.id == headId }
    }

    /**
     * 根据单号查找
     */
    fun getHeadByBillNumber(billNumber: String): DepotHead? {
        return heads.find { it.billNumber == billNumber }
    }

    /**
     * 按单据类型查询
     */
    fun getHeadsByType(billType: BillType): List<DepotHead> {
        // Builds on getAllHeads, so the shop filter and the newest-first order also apply here,
        // and the same holds for getHeadsByStatus.
        return getAllHeads().filter { it.type == billType }
    }

    /**
     * 按单据状态查询
     */
    fun getHeadsByStatus(status: BillStatus): List<DepotHead> {
        return getAllHeads().filter { it.status == status }
    }

    // ========== 单号生成 ==========

    /**
     * 生成单据号（自动生成下一个序号）
     */
    fun generateBillNumber(billType: BillType): String {
        val today = LocalDate.now()
        val shopId = MerchantApplication.getCurrentShopId()
        // Counts today's headers of the same type in the current shop, where the date is parsed
        // from each bill number and compared with LocalDate.now() in the device's default zone.
        val todayCount = heads.count {
            it.type == billType &&
            BillNumberGenerator.parseDateFromBillNumber(it.billNumber) == today &&
            (shopId == null || it.shopId == shopId)
        }
        // Example: with three inbound bills already made today, sequence 4 is tried first. If a
        // header in any shop already has that number, the sequence keeps going up until the number
        // is unused.
        var sequence = todayCount + 1
        var billNumber = BillNumberGenerator.generate(billType, sequence)
        while (heads.any { it.billNumber == billNumber }) {
            sequence++
            billNumber = BillNumberGenerator.generate(billType, sequence)
        }
        return billNumber
    }

    // ========== 创建单据 ==========

    /**
     * 创建单据（通用，草稿状态）
     */
    fun createHead(
        type: BillType,
        subType: BillSubType,
        operPersonName: String,
        organId: String? = null,
        organName: String? = null,
        remark: String? = null,
        voucherImages: List<String> = emptyList(),
        linkNumber: String? = null,
        linkId: String? = null
    ): DepotHead {
        val shopId = MerchantApplication.getCurrentShopId()
        // A new header always gets a random UUID id, DRAFT status and the current shop id, which
        // may be null.
        val head = DepotHead(
            id = UUID.randomUUID().toString(),
            type = type,
            subType = subType,
            billNumber = generateBillNumber(type),
            operPersonName = operPersonName,
            organId = organId,
            organName = organName,
            remark = remark,
            voucherImages = voucherImages,
            linkNumber = linkNumber,
            linkId = linkId,
            status = BillStatus.DRAFT,
            shopId = shopId
        )
        // The header is added and saved before observers are told, so an observer that reads the
        // repository sees the new header.
        heads.add(head)
        saveToPrefs()
        notifyDataChanged()
        android.util.Log.i("DepotHead", "创建单据: ${head.billNumber}, ${head.getTypeDisplayName()}")
        return head
    }

    // ========== 更新单据 ==========

    /**
     * 更新单据主表
     */
    fun updateHead(head: DepotHead) {
        // The header is matched by id. An unknown id is ignored without saving or notifying, and a
        // match is replaced by a copy stamped with the current time as updatedAt.
        val index = heads.indexOfFirst { it.id == head.id }
        if (index >= 0) {
            heads[index] = head.copy(updatedAt = System.currentTimeMillis())
            saveToPrefs()
            notifyDataChanged()
        }
    }

    // ========== 单据审核流程 ==========

    /**
     * 提交审核（草稿 → 待审核）
     */
    fun submitForApproval(headId: String): Boolean {
        // Returns false when the id is unknown or the header is not a DRAFT. Otherwise it moves
        // the header to PENDING through updateHead.
        val head = getHeadById(headId) ?: return false
        if (head.status != BillStatus.DRAFT) return false
        updateHead(head.copy(status = BillStatus.PENDING))
        android.util.Log.i("DepotHead", "提交审核: ${head.billNumber}")
        return true
    }

    /**
     * 审核通过（→ 已审核）
     * 包含库存校验和库存变动
     */
    fun approve(headId: String, items: List<DepotItem>): Boolean {
        val head = getHeadById(headId) ?: return false
        if (!head.canApprove) return false

        // Tracks whether APPROVED has been written, so that the catch block only undoes work once
        // stock might already have changed.
        var statusChanged = false
        try {
            // 1. 校验库存（出库单需要检查）
            if (head.type == BillType.OUTBOUND) {
                // Only OUTBOUND documents are checked for stock. On a shortage, false is returned
                // and the header's status is left as it was.
                val validation = StockCalculator.validateStockAvailability(items, true)
                if (validation is StockCalculator.ValidationResult.InsufficientStock) {
                    android.util.Log.e("DepotHead", "库存不足: ${validation.items.joinToString()}")
                    return false
                }
            }

            // 2. 更新单据状态
            updateHead(
                head.copy(
                    status = BillStatus.APPROVED,
                    operTime = System.currentTimeMillis()
                )
            )
            // The status is saved before any stock moves. If executeStockChange throws partway,
            // the catch block reverses the flows recorded so far and writes the original header
            // back.
            statusChanged = true

            // 3. 执行库存变动
            executeStockChange(head, items)

            android.util.Log.i("DepotHead", "审核通过: ${head.billNumber}")
            return true
        } catch (e: Exception) {
            android.util.Log.e("DepotHead", "审核失败", e)
            if (statusChanged) {
                try {
                    // Rollback errors are only logged, so the original header is still restored
                    // afterwards.
                    rollbackStockChange(headId)
                } catch (re: Exception) {
                    android.util.Log.e("DepotHead", "回滚库存失败", re)
                }
                // Writes back the copy read before approval, which puts the earlier status and
                // operTime back, although updateHead gives it a new updatedAt.
                updateHead(head)
            }
            return false
        }
    }

    /**
     * 执行库存变动
     */
    private fun executeStockChange(head: DepotHead, items: List<DepotItem>) {
        // Items are applied one at a time. Each item's stock update and flow record finish before
        // the next item starts.
        items.forEach { item ->
            // 计算变动数量
            val changeQty = when (head.type) {
                // The sign of the change follows the header type: an operNumber of 5 becomes +5
                // for INBOUND and -5 for OUTBOUND, ADJUSTMENT uses operNumber as given, and any
                // other type yields 0 but still records a flow.
                BillType.INBOUND -> item.operNumber
                BillType.OUTBOUND -> -item.operNumber
                BillType.ADJUSTMENT -> item.operNumber
                else -> 0
            }

            // 记录变动前库存
            val stockBefore = MaterialCurrentStockRepository.getCurrentStock(
                item.materialId, item.depotId
            )

            // 更新库存
            StockCalculator.updateCurrentStock(
                item.materialId, item.depotId, changeQty
            )

            // 记录变动后库存
            val stockAfter = MaterialCurrentStockRepository.getCurrentStock(
                item.materialId, item.depotId
            )

            // 添加流水记录
            val depot = DepotRepository.getDepotById(item.depotId)
            // The signed changeQty is stored as the flow's number, which is the value
            // rollbackStockChange negates later. If the depot is not found, depotName is stored as
            // an empty string.
            val flow = DepotItemStockFlow(
                id = UUID.randomUUID().toString(),
                depotItemId = item.id,
                headerId = head.id,
                billNumber = head.billNumber,
                billType = head.type,
                billSubType = head.subType,
                materialId = item.materialId,
                materialName = item.materialName,
                materialCode = item.materialCode,
                depotId = item.depotId,
                depotName = depot?.name ?: "",
                number = changeQty,
                basicNumber = item.basicNumber,
                unitPrice = item.unitPrice,
                allPrice = item.allPrice,
                beforeStock = stockBefore,
                afterStock = stockAfter,
                operPersonName = head.operPersonName,
                linkNumber = head.linkNumber,
                linkId = head.linkId,
                remark = item.remark
            )
            StockFlowRepository.addFlow(flow)

            // 入库时更新成本价
            if (head.type == BillType.INBOUND) {
                // Material cost is recalculated only for INBOUND, after the stock and the flow for
                // that item are updated.
                StockCalculator.updateMaterialCost(item.materialId)
            }

            android.util.Log.d("DepotHead",
                "库存变动: ${item.materialName}, ${changeQty}, ${stockBefore} → ${stockAfter}")
        }
    }

    /**
     * 完成单据（已审核 → 已完成）
     */
    fun complete(headId: String): Boolean {
        val head = getHeadById(headId) ?: return false
        // Only an APPROVED header can be completed. Completing changes the status and operTime but
        // leaves stock untouched.
        if (head.status != BillStatus.APPROVED) return false

        updateHead(
            head.copy(
                status = BillStatus.COMPLETED,
                operTime = System.currentTimeMillis()
            )
        )
        android.util.Log.i("DepotHead", "完成单据: ${head.billNumber}")
        return true
    }

    /**
     * 取消单据（→ 已取消）
     * 如果已经影响库存，需要回滚
     */
    fun cancel(headId: String): Boolean {
        val head = getHeadById(headId) ?: return false
        // canCancel and affectsStock come from DepotHead, and this method only acts on them.
        if (!head.canCancel) return false

        try {
            // 如果已经影响库存，需要回滚
            if (head.affectsStock) {
                // Stock is reversed before the status changes. If the reversal throws, the header
                // stays in its old status and false is returned.
                rollbackStockChange(headId)
            }

            updateHead(head.copy(status = BillStatus.CANCELLED))
            android.util.Log.i("DepotHead", "取消单据: ${head.billNumber}")
            return true
        } catch (e: Exception) {
            android.util.Log.e("DepotHead", "取消单据失败", e)
            return false
        }
    }

    /**
     * 回滚库存变动
     */
    private fun rollbackStockChange(headId: String) {
        // Each flow recorded for the header is undone by applying its negated number, so a flow of
        // -5 becomes +5. All of the header's flows are then deleted, so a second rollback finds
        // nothing to reverse.
        val flows = StockFlowRepository.getFlowsByHeaderId(headId)
        flows.forEach { flow ->
            // 反向更新库存
            val reverseChange = -flow.number
            StockCalculator.updateCurrentStock(
                flow.materialId, flow.depotId, reverseChange
            )
            android.util.Log.d("DepotHead", "回滚库存: ${flow.materialName}, ${reverseChange}")
        }

        // 删除相关流水
        StockFlowRepository.deleteFlowsByHeaderId(headId)
    }

    /**
     * 删除单据（仅草稿状态可删除）
     */
    fun deleteHead(headId: String): Boolean {
        // Only DRAFT headers can be deleted. The header is removed from the list before its detail
        // items are deleted through DepotItemRepository.
        val head = getHeadById(headId) ?: return false
        if (head.status != BillStatus.DRAFT) return false

        heads.removeAll { it.id == headId }
        // 同时删除关联的明细
        DepotItemRepository.deleteItemsByHeaderId(headId)

        saveToPrefs()
        notifyDataChanged()
        android.util.Log.i("DepotHead", "删除单据: ${head.billNumber}")
        return true
    }

    // ========== 持久化 ==========

    private fun saveToPrefs() {
        // Writes the whole list, every shop included, on each call. With no application instance,
        // nothing is written.
        try {
            val context = MerchantApplication.instance ?: return
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            val jsonArray = JSONArray()
            heads.forEach { head ->
                val obj = JSONObject().apply {
                    put("id", head.id)
                    put("type", head.type.name)
                    put("subType", head.subType.name)
                    put("billNumber", head.billNumber)
                    put("operPersonName", head.operPersonName)
                    put("createTime", head.createTime)
                    // Optional fields are left out when they are null, and loadFromPrefs turns a
                    // missing key back into null.
                    head.operTime?.let { put("operTime", it) }
                    head.organId?.let { put("organId", it) }
                    head.organName?.let { put("organName", it) }
                    head.accountId?.let { put("accountId", it) }
                    put("changeAmount", head.changeAmount)
                    put("totalPrice", head.totalPrice)
                    head.payType?.let { put("payType", it) }
                    // Status is stored as its numeric code rather than its name. The loader maps
                    // an unknown code to DRAFT.
                    put("status", head.status.code)
                    head.linkNumber?.let { put("linkNumber", it) }
                    head.linkId?.let { put("linkId", it) }
                    head.remark?.let { put("remark", it) }
                    // An empty image list is not written at all, and the loader rebuilds it as an
                    // empty list.
                    if (head.voucherImages.isNotEmpty()) {
                        put("voucherImages", JSONArray(head.voucherImages))
                    }
                    head.shopId?.let { put("shopId", it) }
                    put("createdAt", head.createdAt)
                    put("updatedAt", head.updatedAt)
                }
                jsonArray.put(obj)
            }

            // apply() updates the preferences in memory right away and writes to disk in the
            // background. Any exception above is printed and swallowed, so the in-memory list and
            // stored data can then differ.
            prefs.edit().putString(KEY_HEADS, jsonArray.toString()).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadFromPrefs() {
        try {
            val context = MerchantApplication.instance ?: return
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // When nothing has been saved yet, the method returns and the in-memory list is left
            // unchanged.
            val jsonStr = prefs.getString(KEY_HEADS, null) ?: return

            // The whole string is parsed before the list is cleared. If the JSON cannot be read,
            // the outer catch runs and the existing list is kept.
            val jsonArray = JSONArray(jsonStr)
            heads.clear()

            // A record that fails to parse is skipped, and the records after it are still loaded.
            repeat(jsonArray.length()) { i ->
                try {
                val obj = jsonArray.getJSONObject(i)

                // 凭证图片
                val voucherImagesList = mutableListOf<String>()
                if (obj.has("voucherImages")) {
                    val voucherArray = obj.getJSONArray("voucherImages")
                    repeat(voucherArray.length()) { idx ->
                        voucherImagesList.add(voucherArray.getString(idx))
                    }
                }

                val head = DepotHead(
                    id = obj.getString("id"),
                    type = BillType.valueOf(obj.getString("type")),
                    subType = BillSubType.valueOf(obj.getString("subType")),
                    billNumber = obj.getString("billNumber"),
                    operPersonName = obj.getString("operPersonName"),
                    createTime = obj.getLong("createTime"),
                    operTime = if (obj.has("operTime")) obj.getLong("operTime") else null,
                    organId = if (obj.has("organId")) obj.getString("organId") else null,
                    organName = if (obj.has("organName")) obj.getString("organName") else null,
                    accountId = if (obj.has("accountId")) obj.getString("accountId") else null,
                    changeAmount = obj.getDouble("changeAmount"),
                    totalPrice = obj.getDouble("totalPrice"),
                    payType = if (obj.has("payType")) obj.getString("payType") else null,
                    status = BillStatus.fromCode(obj.getInt("status")) ?: BillStatus.DRAFT,
                    linkNumber = if (obj.has("linkNumber")) obj.getString("linkNumber") else null,
                    linkId = if (obj.has("linkId")) obj.getString("linkId") else null,
                    remark = if (obj.has("remark")) obj.getString("remark") else null,
                    voucherImages = voucherImagesList,
                    shopId = if (obj.has("shopId")) obj.getString("shopId") else null,
                    createdAt = obj.getLong("createdAt"),
                    updatedAt = obj.getLong("updatedAt")
                )
                heads.add(head)
                } catch (e: Exception) {
                    // Only the index of a skipped record is logged, and loading continues with the
                    // next record.
                    Log.w("DepotHead", "解析单据失败: $i", e)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
