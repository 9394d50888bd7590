/*
 * Keeps stock movement line items in an in-memory list and mirrors that list as one JSON array
 * string in SharedPreferences. The list is loaded once, when the object is first touched. Each
 * add, update or delete rewrites the whole stored array and then calls every registered observer.
 * Only deleteItem reaches other repositories: it reverses the line's stock effect through
 * StockCalculator, drops its flow records and rewrites the header's total.
 */
package com.caldaria.merchant.data.repository.erp

import android.content.Context
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.model.erp.DepotHead
import com.caldaria.merchant.data.model.erp.DepotItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * 出入库明细数据仓库
 * 负责 DepotItem 的本地持久化
 */
object DepotItemRepository {
    private const val PREFS_NAME = "erp_depot_item_prefs"
    private const val KEY_ITEMS = "depot_items"

    /**
     * Shared by all reads and writes; loadFromPrefs clears and refills it, and every other method
     * edits it in place.
     */
    private val _items = mutableListOf<DepotItem>()

    // 数据变更监听
    private val observers = mutableListOf<() -> Unit>()

    /**
     * Observers live in a plain list, so adding the same lambda twice makes it fire twice per
     * change, and removeObserver needs that exact instance.
     */
    fun addObserver(observer: () -> Unit) {
        observers.add(observer)
    }

    fun removeObserver(observer: () -> Unit) {
        observers.remove(observer)
    }

    private fun notifyDataChanged() {
        observers.forEach { it() }
    }

    /**
     * Runs on first access; if MerchantApplication.instance is still null, loading returns early
     * and the list starts empty, so the next save replaces the stored array with only what was
     * added since.
     */
    init {
        loadFromPrefs()
    }

    /**
     * 按单据ID获取明细列表
     */
    fun getItemsByHeaderId(headerId: String): List<DepotItem> {
        return _items.filter { it.headerId == headerId }
    }

    /**
     * 按ID获取明细
     */
    fun getItemById(itemId: String): DepotItem? {
        return _items.find { it.id == itemId }
    }

    /**
     * 新增明细
     */
    fun addItem(
        headerId: String,
        materialId: String,
        materialName: String,
        materialCode: String? = null,
        materialUnit: String = "袋",
        operNumber: Int,
        unitPrice: Double,
        depotId: String,
        remark: String? = null,
        linkId: String? = null
    ): DepotItem {
        // New lines get a random UUID, basicNumber equal to operNumber, and allPrice = operNumber
        // * unitPrice, e.g. 3 bags at 12.5 give 37.5; tax fields and createdAt take DepotItem's
        // defaults.
        val item = DepotItem(
            id = java.util.UUID.randomUUID().toString(),
            headerId = headerId,
            materialId = materialId,
            materialName = materialName,
            materialCode = materialCode,
            materialUnit = materialUnit,
            operNumber = operNumber,
            basicNumber = operNumber,
            unitPrice = unitPrice,
            allPrice = operNumber * unitPrice,
            depotId = depotId,
            remark = remark,
            linkId = linkId
        )
        _items.add(item)
        saveToPrefs()
        notifyDataChanged()
        return item
    }

    /**
     * 批量新增明细
     */
    fun addItems(items: List<DepotItem>) {
        // Items are appended exactly as given, with no ID check or price recalculation, so an ID
        // already present ends up stored twice and getItemById returns the first match.
        _items.addAll(items)
        saveToPrefs()
        notifyDataChanged()
    }

    /**
     * 更新明细
     */
    fun updateItem(item: DepotItem) {
        val index = _items.indexOfFirst { it.id == item.id }
        // An unknown ID changes nothing: no save and no notification.
        if (index >= 0) {
            _items[index] = item
            saveToPrefs()
            notifyDataChanged()
        }
    }

    /**
     * 删除明细
     * 注意：需要回滚库存
     */
    fun deleteItem(itemId: String): Boolean {
        // A missing ID returns false before any stock or header side effect.
        val item = getItemById(itemId) ?: return false

        // 检查是否需要回滚库存
        val header = DepotHeadRepository.getHeadById(item.headerId)
        if (header != null && header.affectsStock) {
            android.util.Log.i("DepotItem", "删除明细前回滚库存: ${item.materialName}, 数量=${item.operNumber}")
            // 计算库存回滚数量
            val stockDelta = when {
                header.isInbound() -> -item.operNumber  // 入库回滚：减少库存
                header.isOutbound() -> item.operNumber  // 出库回滚：增加库存
                else -> 0
            }

            if (stockDelta != 0) {
                StockCalculator.updateCurrentStock(
                    materialId = item.materialId,
                    depotId = item.depotId,
                    delta = stockDelta
                )
                android.util.Log.i("DepotItem", "库存回滚完成: ${item.materialName}, delta=$stockDelta")
            }

            // 删除关联的库存流水
            StockFlowRepository.deleteFlowsByItemId(itemId)
        }

        // Removes every entry with this ID, including duplicates added through addItems.
        val removed = _items.removeAll { it.id == itemId }
        if (removed) {
            // 更新主单总金额
            if (header != null) {
                // Recomputed after removal, so lines of 37.5 and 20 leave a total of 20 once the
                // first is deleted; this runs whether or not the header affects stock.
                val totalPrice = calculateTotalPrice(header.id)
                DepotHeadRepository.updateHead(header.copy(totalPrice = totalPrice))
            }
            saveToPrefs()
            notifyDataChanged()
            android.util.Log.i("DepotItem", "明细删除成功: ${item.materialName}")
        }
        return removed
    }

    /**
     * 按单据删除明细
     */
    fun deleteItemsByHeaderId(headerId: String): Int {
        // Counted before removal and returned as the number removed. Unlike deleteItem, this edits
        // only this list, and it saves and notifies only when count > 0.
        val count = _items.count { it.headerId == headerId }
        _items.removeAll { it.headerId == headerId }
        if (count > 0) {
            saveToPrefs()
            notifyDataChanged()
        }
        return count
    }

    /**
     * 计算单据总金额
     */
    fun calculateTotalPrice(headerId: String): Double {
        // Sums the stored allPrice values without recomputing them; an unknown header gives 0.0.
        return getItemsByHeaderId(headerId).sumOf { it.allPrice }
    }

    private fun saveToPrefs() {
        try {
            // With no application context the save is skipped silently, and any exception is
            // printed and swallowed, so memory and storage can differ afterwards.
            val context = MerchantApplication.instance ?: return
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val jsonArray = JSONArray()

            _items.forEach { item ->
                val obj = JSONObject().apply {
                    put("id", item.id)
                    put("headerId", item.headerId)
                    put("materialId", item.materialId)
                    put("materialName", item.materialName)
                    // Null optional fields are left out instead of written as JSON null;
                    // loadFromPrefs relies on this through its has() checks.
                    item.materialCode?.let { put("materialCode", it) }
                    put("materialUnit", item.materialUnit)
                    put("operNumber", item.operNumber)
                    put("basicNumber", item.basicNumber)
                    put("unitPrice", item.unitPrice)
                    item.taxUnitPrice?.let { put("taxUnitPrice", it) }
                    put("allPrice", item.allPrice)
                    put("depotId", item.depotId)
                    item.anotherDepotId?.let { put("anotherDepotId", it) }
                    put("taxRate", item.taxRate)
                    put("taxMoney", item.taxMoney)
                    put("taxLastMoney", item.taxLastMoney)
                    item.linkId?.let { put("linkId", it) }
                    item.remark?.let { put("remark", it) }
                    put("createdAt", item.createdAt)
                }
                jsonArray.put(obj)
            }

            // apply() commits to disk asynchronously, so this returns before the write finishes.
            prefs.edit().putString(KEY_ITEMS, jsonArray.toString()).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadFromPrefs() {
        try {
            val context = MerchantApplication.instance ?: return
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A missing key, as on first run, leaves the list empty.
            val jsonStr = prefs.getString(KEY_ITEMS, null) ?: return
            val jsonArray = JSONArray(jsonStr)

            // Cleared only after the text parses as an array; an element that fails in the loop
            // then stops loading, keeping the items read so far and dropping the rest.
            _items.clear()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                val item = DepotItem(
                    id = obj.getString("id"),
                    headerId = obj.getString("headerId"),
                    materialId = obj.getString("materialId"),
                    materialName = obj.getString("materialName"),
                    materialCode = if (obj.has("materialCode")) obj.getString("materialCode") else null,
                    materialUnit = obj.getString("materialUnit"),
                    operNumber = obj.getInt("operNumber"),
                    basicNumber = obj.getInt("basicNumber"),
                    unitPrice = obj.getDouble("unitPrice"),
                    taxUnitPrice = if (obj.has("taxUnitPrice")) obj.getDouble("taxUnitPrice") else null,
                    allPrice = obj.getDouble("allPrice"),
                    depotId = obj.getString("depotId"),
                    anotherDepotId = if (obj.has("anotherDepotId")) obj.getString("anotherDepotId") else null,
                    taxRate = obj.getDouble("taxRate"),
                    taxMoney = obj.getDouble("taxMoney"),
                    taxLastMoney = obj.getDouble("taxLastMoney"),
                    linkId = if (obj.has("linkId")) obj.getString("linkId") else null,
                    remark = if (obj.has("remark")) obj.getString("remark") else null,
                    createdAt = obj.getLong("createdAt")
                )
                _items.add(item)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
