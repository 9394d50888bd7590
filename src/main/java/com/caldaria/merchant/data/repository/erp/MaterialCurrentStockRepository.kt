/*
 * Keeps a table of stock counts per material and depot in memory, saves it to shared preferences
 * as a JSON array, and loads it back once when the object is first used. Reads filter by the
 * current shop id when one is set; with no shop set they see every record. Each write changes the
 * list, saves the whole list, and then calls every registered observer. updateStock also copies
 * the summed stock back onto the product record. Neither list has any locking.
 */
package com.caldaria.merchant.data.repository.erp

import android.content.Context
import android.util.Log
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.model.erp.MaterialCurrentStock
import com.caldaria.merchant.data.repository.ProductRepository
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object MaterialCurrentStockRepository {
    
    private const val PREFS_NAME = "erp_current_stock_prefs"
    private const val KEY_STOCKS = "current_stocks"
    
    // 当前库存表
    private val _stocks = mutableListOf<MaterialCurrentStock>()
    
    /**
     * Callbacks take no arguments and run after each saved change. removeObserver only drops a
     * callback equal to the one passed in, so callers must keep the same lambda reference they
     * added.
     */
    private val observers = mutableListOf<() -> Unit>()
    
    /**
     * Runs on first access to the object. If MerchantApplication.instance is null at that moment,
     * loadFromPrefs returns early and the table stays empty, because nothing in this object
     * reloads it later.
     */
    init {
        loadFromPrefs()
    }
    
    fun addObserver(observer: () -> Unit) {
        observers.add(observer)
    }
    
    fun removeObserver(observer: () -> Unit) {
        observers.remove(observer)
    }
    
    private fun notifyDataChanged() {
        // Observers run synchronously in the order they were added, over the live list, so an
        // observer must not add or remove observers while it is being called.
        observers.forEach { it.invoke() }
    }
    
    // ========== 查询方法 ==========
    
    fun getCurrentStock(materialId: String, depotId: String): Int {
        // Returns 0 when no record exists, and takes the current shop's record when a shop is set.
        val shopId = MerchantApplication.getCurrentShopId()
        // find returns the first match. With no shop set, the first record for the material and
        // depot pair from any shop wins.
        return _stocks.find {
            it.materialId == materialId && it.depotId == depotId && (shopId == null || it.shopId == shopId)
        }?.currentNumber ?: 0
    }
    
    fun getTotalStock(materialId: String): Int {
        val shopId = MerchantApplication.getCurrentShopId()
        // Sums across every depot: for example, 5 in one depot and 3 in another gives 8.
        return _stocks
            .filter { it.materialId == materialId && (shopId == null || it.shopId == shopId) }
            .sumOf { it.currentNumber }
    }
    
    fun getAllStocks(): List<MaterialCurrentStock> {
        val shopId = MerchantApplication.getCurrentShopId()
        return if (shopId != null) {
            _stocks.filter { it.shopId == shopId }
        } else {
            // With no shop set, this returns the backing list itself rather than a filtered copy.
            _stocks
        }
    }
    
    /**
     * The threshold test belongs to MaterialCurrentStock; this method only applies it to the
     * shop-filtered list.
     */
    fun getLowStockItems(): List<MaterialCurrentStock> {
        return getAllStocks().filter { it.isBelowSafeStock() }
    }
    
    fun getOutOfStockItems(): List<MaterialCurrentStock> {
        return getAllStocks().filter { it.isOutOfStock() }
    }
    
    // ========== 库存操作 ==========
    
    /**
     * 同步商品库存到 ERP
     */
    fun syncProductStock(productId: String, productName: String, currentStock: Int, depotId: String) {
        // Unlike updateStock, which stores a null shop, this stores "default" when no shop is set.
        // The lookup below compares shop ids exactly.
        val shopId = MerchantApplication.getCurrentShopId() ?: "default"
        
        val existing = _stocks.find { 
            it.materialId == productId && it.depotId == depotId && it.shopId == shopId 
        }
        
        // Keeps the id, depot name, safe-stock limits and updatedAt of the existing record,
        // replacing only the name and count.
        if (existing != null) {
            // 更新
            _stocks[_stocks.indexOf(existing)] = existing.copy(
                materialName = productName,
                currentNumber = currentStock
            )
        } else {
            // 新建
            val depot = DepotRepository.getDepotById(depotId)
            // New records here get a random UUID id, while updateStock and rebuildFromFlows build
            // ids as materialId_depotId.
            _stocks.add(MaterialCurrentStock(
                id = UUID.randomUUID().toString(),
                materialId = productId,
                materialName = productName,
                depotId = depotId,
                depotName = depot?.name ?: "默认仓库",
                currentNumber = currentStock,
                shopId = shopId
            ))
        }
        
        saveToPrefs()
        notifyDataChanged()
    }
    
    fun updateStock(materialId: String, depotId: String, delta: Int) {
        val shopId = MerchantApplication.getCurrentShopId()
        // Matches on material, depot and the current shop when a shop is set.
        val existing = _stocks.find {
            it.materialId == materialId && it.depotId == depotId && (shopId == null || it.shopId == shopId)
        }
        
        if (existing != null) {
            val index = _stocks.indexOf(existing)
            // Clamps at zero: a count of 3 with a delta of -5 gives -2, which is stored as 0.
            val newStock = (existing.currentNumber + delta).coerceAtLeast(0)
            _stocks[index] = existing.copy(
                currentNumber = newStock,
                updatedAt = System.currentTimeMillis()
            )
            Log.d("MaterialCurrentStock", "更新库存: ${existing.materialName}, ${delta}, 新库存=${newStock}")
        } else {
            // A record is created only when both the product and the depot resolve; otherwise the
            // list is unchanged but is still saved and observers are still notified. A negative
            // delta creates the record with a count of 0.
            val product = ProductRepository.getProductById(materialId)
            val depot = DepotRepository.getDepotById(depotId)
            if (product != null && depot != null) {
                val newStock = MaterialCurrentStock(
                    id = "${materialId}_${depotId}",
                    materialId = materialId,
                    materialName = product.name,
                    depotId = depotId,
                    depotName = depot.name,
                    currentNumber = delta.coerceAtLeast(0),
                    shopId = shopId
                )
                _stocks.add(newStock)
                Log.d("MaterialCurrentStock", "创建库存记录: ${product.name}, 库存=${delta}")
            }
        }
        saveToPrefs()
        notifyDataChanged()
        
        // 同步更新商品库存
        syncToProductStock(materialId)
    }
    
    /**
     * The total uses the current shop filter and sums every depot. The product is rewritten only
     * when its stock differs from that total, so an unchanged total causes no product update.
     */
    private fun syncToProductStock(materialId: String) {
        val totalStock = getTotalStock(materialId)
        val product = ProductRepository.getProductById(materialId)
        if (product != null && product.stock != totalStock) {
            ProductRepository.updateProduct(product.copy(
                stock = totalStock,
                updatedAt = System.currentTimeMillis()
            ))
            Log.d("MaterialCurrentStock", "同步商品库存: ${product.name}, ${totalStock}")
        }
    }
    
    fun setSafeStock(materialId: String, depotId: String, lowSafe: Int, highSafe: Int) {
        val shopId = MerchantApplication.getCurrentShopId()
        val existing = _stocks.find {
            it.materialId == materialId && it.depotId == depotId && (shopId == null || it.shopId == shopId)
        }
        // When no record matches, nothing is saved and no observer is notified.
        if (existing != null) {
            val index = _stocks.indexOf(existing)
            _stocks[index] = existing.copy(
                lowSafeStock = lowSafe,
                highSafeStock = highSafe,
                updatedAt = System.currentTimeMillis()
            )
            saveToPrefs()
            notifyDataChanged()
        }
    }
    
    /**
     * 从流水重建当前库存表
     */
    fun rebuildFromFlows() {
        Log.i("MaterialCurrentStock", "开始重建当前库存表...")
        // Every record is dropped before the flows are read, including other shops' records and
        // any safe-stock limits set through setSafeStock.
        _stocks.clear()
        
        val flows = StockFlowRepository.getAllFlows()
        val stockMap = mutableMapOf<Pair<String, String>, Int>() // (materialId, depotId) -> stock
        
        for (flow in flows) {
            val key = Pair(flow.materialId, flow.depotId)
            val current = stockMap[key] ?: 0
            // For example, flows of +10, -3 and -2 for the same pair sum to 5.
            stockMap[key] = current + flow.number // number 已经是带符号的
        }
        
        for ((key, stock) in stockMap) {
            val (materialId, depotId) = key
            val product = ProductRepository.getProductById(materialId)
            val depot = DepotRepository.getDepotById(depotId)
            // Pairs whose product or depot no longer resolves are left out of the rebuilt table.
            if (product != null && depot != null) {
                val shopId = MerchantApplication.getCurrentShopId()
                // Every rebuilt record takes the current shop id, or null when none is set. A
                // negative sum such as -4 is stored as 0.
                _stocks.add(MaterialCurrentStock(
                    id = "${materialId}_${depotId}",
                    materialId = materialId,
                    materialName = product.name,
                    depotId = depotId,
                    depotName = depot.name,
                    currentNumber = stock.coerceAtLeast(0),
                    shopId = shopId
                ))
            }
        }
        saveToPrefs()
        notifyDataChanged()
        Log.i("MaterialCurrentStock", "重建完成，共 ${_stocks.size} 条库存记录")
    }
    
    private fun saveToPrefs() {
        try {
            // Returns silently when there is no application instance, so the in-memory change
            // stands but is not persisted.
            val context = MerchantApplication.instance ?: return
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val jsonArray = JSONArray()
            
            for (stock in _stocks) {
                val obj = JSONObject()
                obj.put("id", stock.id)
                obj.put("materialId", stock.materialId)
                obj.put("materialName", stock.materialName)
                obj.put("depotId", stock.depotId)
                obj.put("depotName", stock.depotName)
                obj.put("currentNumber", stock.currentNumber)
                obj.put("lowSafeStock", stock.lowSafeStock)
                obj.put("highSafeStock", stock.highSafeStock)
                // The key is omitted when the shop id is null, and loadFromPrefs turns a missing
                // key back into null.
                stock.shopId?.let { obj.put("shopId", it) }
                obj.put("updatedAt", stock.updatedAt)
                jsonArray.put(obj)
            }
            
            // The whole list is rewritten under one key on every save; apply writes to disk in the
            // background.
            prefs.edit().putString(KEY_STOCKS, jsonArray.toString()).apply()
        } catch (e: Exception) {
            // Errors are printed and swallowed, so callers never learn that a save failed.
            e.printStackTrace()
        }
    }
    
    private fun loadFromPrefs() {
        try {
            val context = MerchantApplication.instance ?: return
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val jsonString = prefs.getString(KEY_STOCKS, null) ?: return
            
            val jsonArray = JSONArray(jsonString)
            // The list is cleared only after the stored string parses as an array. If a later
            // element fails to parse, the records already added stay in the list and the rest are
            // lost.
            _stocks.clear()
            
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                val stock = MaterialCurrentStock(
                    id = obj.getString("id"),
                    materialId = obj.getString("materialId"),
                    materialName = obj.getString("materialName"),
                    depotId = obj.getString("depotId"),
                    depotName = obj.getString("depotName"),
                    currentNumber = obj.getInt("currentNumber"),
                    lowSafeStock = obj.getInt("lowSafeStock"),
                    highSafeStock = obj.getInt("highSafeStock"),
                    shopId = if (obj.has("shopId")) obj.getString("shopId") else null,
                    updatedAt = obj.getLong("updatedAt")
                )
                _stocks.add(stock)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
