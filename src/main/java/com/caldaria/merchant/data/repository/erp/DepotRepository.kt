/*
 * Keeps the ERP depots of every shop in one in-memory list, loaded from SharedPreferences and
 * written back to it in full as a JSON array. Loading runs once, when the object is first
 * accessed, and is followed by a check that the current shop has a default depot. Reads filter the
 * list by the current shop id and the enabled flag. Each write replaces a Depot with a copy, saves
 * the whole list, then runs the observers. Deleting only clears enabled, so no record ever leaves
 * the list.
 */
package com.caldaria.merchant.data.repository.erp

import android.content.Context
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.model.erp.Depot
import org.json.JSONArray
import org.json.JSONObject

/**
 * 仓库数据仓库
 * 
 * 管理仓库数据的存储和访问
 */
object DepotRepository {
    private const val PREFS_NAME = "erp_depot_prefs"
    private const val KEY_DEPOTS = "depots"
    
    /**
     * Holds the depots of all shops, enabled or not; the getters apply the shop filter.
     */
    private val depots = mutableListOf<Depot>()
    
    // 数据变化监听器
    private val observers = mutableListOf<() -> Unit>()
    
    /**
     * Loading must come first, because loadFromPrefs clears the list before parsing and would wipe
     * a default added earlier. With no application instance, nothing is loaded and the default
     * added here is not saved.
     */
    init {
        // 从持久化存储加载仓库
        loadFromPrefs()
        // 确保至少有一个默认仓库
        ensureDefaultDepot()
    }
    
    fun addObserver(observer: () -> Unit) {
        observers.add(observer)
    }
    
    /**
     * Removal matches by equality, so the same lambda instance given to addObserver must be passed
     * here.
     */
    fun removeObserver(observer: () -> Unit) {
        observers.remove(observer)
    }
    
    private fun notifyDataChanged() {
        // Observers run synchronously on the caller's thread, in registration order, after the
        // save.
        observers.forEach { it.invoke() }
    }
    
    private fun ensureDefaultDepot() {
        val currentShopId = MerchantApplication.getCurrentShopId()
        // The check ignores enabled, so a disabled default still counts. It only covers the shop
        // that is current at first access.
        if (!depots.any { it.isDefault && it.shopId == currentShopId }) {
            val default = Depot.createDefault(currentShopId)
            depots.add(default)
            saveToPrefs()
        }
    }
    
    /**
     * 获取所有仓库列表（按当前店铺过滤）
     */
    fun getAllDepots(): List<Depot> {
        val currentShopId = MerchantApplication.getCurrentShopId()
        // With no current shop, enabled depots of every shop are returned. sortedBy is stable, so
        // depots with equal sort values keep insertion order.
        return if (currentShopId != null) {
            depots.filter { it.shopId == currentShopId && it.enabled }.sortedBy { it.sort }
        } else {
            depots.filter { it.enabled }.sortedBy { it.sort }
        }
    }
    
    /**
     * 获取默认仓库
     */
    fun getDefaultDepot(): Depot? {
        val currentShopId = MerchantApplication.getCurrentShopId()
        // A null shop id matches only depots whose shopId is also null.
        return depots.find { it.isDefault && it.shopId == currentShopId && it.enabled }
    }
    
    /**
     * 根据ID获取仓库
     */
    fun getDepotById(depotId: String): Depot? {
        // Searches across shops and also finds soft-deleted depots.
        return depots.find { it.id == depotId }
    }
    
    /**
     * 添加仓库
     */
    fun addDepot(depot: Depot): Depot {
        val currentShopId = MerchantApplication.getCurrentShopId()
        // The caller's id is kept and not checked for duplicates. shopId and both timestamps are
        // overwritten.
        val newDepot = depot.copy(
            shopId = currentShopId,
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis()
        )
        depots.add(newDepot)
        saveToPrefs()
        notifyDataChanged()
        return newDepot
    }
    
    /**
     * 更新仓库
     */
    fun updateDepot(depot: Depot) {
        val index = depots.indexOfFirst { it.id == depot.id }
        // An unknown id is ignored: nothing is saved and no observer runs.
        if (index >= 0) {
            depots[index] = depot.copy(updatedAt = System.currentTimeMillis())
            saveToPrefs()
            notifyDataChanged()
        }
    }
    
    /**
     * 删除仓库（软删除：设置为不启用）
     */
    fun deleteDepot(depotId: String): Boolean {
        val depot = getDepotById(depotId)
        // The default depot cannot be deleted. An already disabled depot is still found and still
        // returns true.
        if (depot != null && !depot.isDefault) {
            updateDepot(depot.copy(enabled = false))
            return true
        }
        return false
    }
    
    /**
     * 设置默认仓库
     */
    fun setDefaultDepot(depotId: String) {
        val currentShopId = MerchantApplication.getCurrentShopId()
        // 取消其他仓库的默认状态
        depots.forEachIndexed { index, depot ->
            if (depot.shopId == currentShopId) {
                // Every depot of the current shop is rewritten and gets a new updatedAt. If
                // depotId is not in this shop, no depot stays default. Replacing by index inside
                // the loop works because the size never changes.
                depots[index] = depot.copy(
                    isDefault = depot.id == depotId,
                    updatedAt = System.currentTimeMillis()
                )
            }
        }
        saveToPrefs()
        notifyDataChanged()
    }
    
    /**
     * 保存到持久化存储
     */
    private fun saveToPrefs() {
        try {
            val context = MerchantApplication.instance ?: return
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            
            val jsonArray = JSONArray()
            // org.json drops a key whose value is null, which is why loading checks has() for
            // address, remark and shopId.
            depots.forEach { depot ->
                val json = JSONObject().apply {
                    put("id", depot.id)
                    put("name", depot.name)
                    put("address", depot.address)
                    put("warehousing", depot.warehousing)
                    put("truckage", depot.truckage)
                    put("type", depot.type)
                    put("isDefault", depot.isDefault)
                    put("sort", depot.sort)
                    put("enabled", depot.enabled)
                    put("remark", depot.remark)
                    put("shopId", depot.shopId)
                    put("createdAt", depot.createdAt)
                    put("updatedAt", depot.updatedAt)
                }
                jsonArray.put(json)
            }
            
            prefs.edit().putString(KEY_DEPOTS, jsonArray.toString()).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * 从持久化存储加载
     */
    private fun loadFromPrefs() {
        try {
            val context = MerchantApplication.instance ?: return
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val depotsJson = prefs.getString(KEY_DEPOTS, null) ?: return
            
            val jsonArray = JSONArray(depotsJson)
            // Cleared only after the array parses. If a later record lacks a required key, the
            // records before it stay loaded and the rest are dropped.
            depots.clear()
            
            for (i in 0 until jsonArray.length()) {
                val json = jsonArray.getJSONObject(i)
                val depot = Depot(
                    id = json.getString("id"),
                    name = json.getString("name"),
                    address = json.optString("address", null).takeIf { json.has("address") },
                    warehousing = json.getBoolean("warehousing"),
                    truckage = json.getDouble("truckage"),
                    type = json.getInt("type"),
                    isDefault = json.getBoolean("isDefault"),
                    sort = json.getInt("sort"),
                    enabled = json.getBoolean("enabled"),
                    remark = json.optString("remark", null).takeIf { json.has("remark") },
                    shopId = json.optString("shopId", null).takeIf { json.has("shopId") },
                    createdAt = json.getLong("createdAt"),
                    updatedAt = json.getLong("updatedAt")
                )
                depots.add(depot)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
