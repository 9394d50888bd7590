/*
 * Keeps stock movement records in one in-memory list, stores the whole list in SharedPreferences
 * as a JSON array, and reads it back once when the object is first used. Reads are filtered by the
 * current shop id and sorted newest first. Each write stamps the current shop id, rewrites the
 * stored copy and then calls every registered observer.
 */
package com.caldaria.merchant.data.repository.erp

import android.content.Context
import android.util.Log
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.model.enums.BillSubType
import com.caldaria.merchant.data.model.enums.BillType
import com.caldaria.merchant.data.model.erp.DepotItemStockFlow
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * The init block runs on first access to the object; if MerchantApplication.instance is null then,
 * nothing is loaded and the list starts empty.
 */
object StockFlowRepository {

    private const val PREFS_NAME = "erp_stock_flow_prefs"
    private const val KEY_FLOWS = "stock_flows"

    /**
     * Holds flows of every shop; the shop filter is applied only when reading.
     */
    private val _flows = mutableListOf<DepotItemStockFlow>()

    // ========== 数据变化观察者 ==========
    private val observers = mutableListOf<() -> Unit>()

    /**
     * The same lambda added twice is called twice per change; removeObserver drops only the first
     * match.
     */
    fun addObserver(observer: () -> Unit) {
        observers.add(observer)
    }

    fun removeObserver(observer: () -> Unit) {
        observers.remove(observer)
    }

    private fun notifyDataChanged() {
        // Observers run synchronously on the thread that made the change, after the save has been
        // started.
        observers.forEach { it() }
    }

    // 初始化时加载
    init {
        loadFromPrefs()
    }

    /**
     * When there is no current shop, flows of all shops are returned, still newest first.
     */
    fun getAllFlows(): List<DepotItemStockFlow> {
        val shopId = MerchantApplication.getCurrentShopId()
        return if (shopId != null) {
            _flows.filter { it.shopId == shopId }.sortedByDescending { it.createTime }
        } else {
            _flows.sortedByDescending { it.createTime }
        }
    }

    fun getFlowsByMaterialId(materialId: String): List<DepotItemStockFlow> =
        getAllFlows().filter { it.materialId == materialId }

    /**
     * Unlike the material lookup, this is not limited to the current shop and keeps insertion
     * order.
     */
    fun getFlowsByHeaderId(headerId: String): List<DepotItemStockFlow> =
        _flows.filter { it.headerId == headerId }

    fun getTodayInboundCount(): Int {
        val today = LocalDate.now()
        return getAllFlows()
            .filter {
                // The day is taken in the device time zone, so a flow created at 23:30 yesterday
                // is not counted even if less than an hour old.
                it.isInbound() && Instant.ofEpochMilli(it.createTime).atZone(ZoneId.systemDefault()).toLocalDate().let { d -> d == today }
            }
            .sumOf { it.getAbsNumber() }
    }

    fun getTodayOutboundCount(): Int {
        val today = LocalDate.now()
        return getAllFlows()
            .filter {
                it.isOutbound() && Instant.ofEpochMilli(it.createTime).atZone(ZoneId.systemDefault()).toLocalDate().let { d -> d == today }
            }
            .sumOf { it.getAbsNumber() }
    }

    fun addFlow(flow: DepotItemStockFlow): DepotItemStockFlow {
        val shopId = MerchantApplication.getCurrentShopId()
        // Any shopId already on the flow is replaced, and becomes null when no shop is selected;
        // callers should keep the returned copy.
        val saved = flow.copy(shopId = shopId)  // 自动设置当前门店
        _flows.add(saved)
        saveToPrefs()
        notifyDataChanged()
        return saved
    }

    /**
     * The whole batch costs one save and one notification; an empty list still saves and notifies.
     */
    fun addFlows(flows: List<DepotItemStockFlow>) {
        val shopId = MerchantApplication.getCurrentShopId()
        flows.forEach { flow ->
            _flows.add(flow.copy(shopId = shopId))
        }
        saveToPrefs()
        notifyDataChanged()
    }

    fun deleteFlowsByHeaderId(headerId: String): Int {
        // Counting first lets save and notify run only when something was removed; the removal is
        // not limited to the current shop.
        val count = _flows.count { it.headerId == headerId }
        _flows.removeAll { it.headerId == headerId }
        if (count > 0) {
            saveToPrefs()
            notifyDataChanged()
        }
        return count
    }

    fun deleteFlowsByItemId(itemId: String): Int {
        val count = _flows.count { it.depotItemId == itemId }
        _flows.removeAll { it.depotItemId == itemId }
        if (count > 0) {
            saveToPrefs()
            notifyDataChanged()
            Log.i("StockFlow", "删除明细流水: itemId=$itemId, count=$count")
        }
        return count
    }

    // ========== 数据持久化 ==========

    private fun saveToPrefs() {
        // Errors are only printed, so the stored copy can fall behind the in-memory list.
        try {
            // Without an application instance the save is skipped silently.
            val app = MerchantApplication.instance ?: return
            val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            val jsonArray = JSONArray()
            _flows.forEach { f ->
                jsonArray.put(JSONObject().apply {
                    put("id", f.id)
                    put("depotItemId", f.depotItemId)
                    put("headerId", f.headerId)
                    put("billNumber", f.billNumber)
                    // Enums are stored by name and read back with valueOf, so renaming a constant
                    // makes loading throw.
                    put("billType", f.billType.name)
                    put("billSubType", f.billSubType.name)
                    put("materialId", f.materialId)
                    put("materialName", f.materialName)
                    // Nullable fields are left out when null, and loading checks has() before
                    // reading them.
                    f.materialCode?.let { put("materialCode", it) }
                    put("depotId", f.depotId)
                    put("depotName", f.depotName)
                    put("number", f.number)
                    put("basicNumber", f.basicNumber)
                    put("unitPrice", f.unitPrice)
                    put("allPrice", f.allPrice)
                    put("beforeStock", f.beforeStock)
                    put("afterStock", f.afterStock)
                    put("operPersonName", f.operPersonName)
                    f.linkNumber?.let { put("linkNumber", it) }
                    f.linkId?.let { put("linkId", it) }
                    f.remark?.let { put("remark", it) }
                    f.shopId?.let { put("shopId", it) }
                    put("createTime", f.createTime)
                })
            }
            // apply() writes in the background; the in-memory list is already updated.
            prefs.edit().putString(KEY_FLOWS, jsonArray.toString()).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadFromPrefs() {
        try {
            val app = MerchantApplication.instance ?: return
            val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A missing key leaves the list as it is.
            val jsonStr = prefs.getString(KEY_FLOWS, null) ?: return

            val jsonArray = JSONArray(jsonStr)
            // Clearing happens after the stored text parses as an array; if a later record fails,
            // the records before it stay loaded, e.g. a bad third record leaves two.
            _flows.clear()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                _flows.add(DepotItemStockFlow(
                    id = obj.getString("id"),
                    depotItemId = obj.getString("depotItemId"),
                    headerId = obj.getString("headerId"),
                    billNumber = obj.getString("billNumber"),
                    billType = BillType.valueOf(obj.getString("billType")),
                    billSubType = BillSubType.valueOf(obj.getString("billSubType")),
                    materialId = obj.getString("materialId"),
                    materialName = obj.getString("materialName"),
                    materialCode = if (obj.has("materialCode")) obj.getString("materialCode") else null,
                    depotId = obj.getString("depotId"),
                    depotName = obj.getString("depotName"),
                    number = obj.getInt("number"),
                    basicNumber = obj.getInt("basicNumber"),
                    unitPrice = obj.getDouble("unitPrice"),
                    allPrice = obj.getDouble("allPrice"),
                    beforeStock = obj.getInt("beforeStock"),
                    afterStock = obj.getInt("afterStock"),
                    operPersonName = obj.getString("operPersonName"),
                    linkNumber = if (obj.has("linkNumber")) obj.getString("linkNumber") else null,
                    linkId = if (obj.has("linkId")) obj.getString("linkId") else null,
                    remark = if (obj.has("remark")) obj.getString("remark") else null,
                    shopId = if (obj.has("shopId")) obj.getString("shopId") else null,
                    createTime = obj.getLong("createTime")
                ))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
