package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.Note
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.data.model.StockOutRecord
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.data.model.WarehouseStock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each public suspend entry point moves its work onto Dispatchers.IO, so callers may invoke them
 * from the main thread; the private *OnIo helpers assume they are already on IO.
 */
object ApiSyncService {

    private const val TAG = "ApiSyncService"


    // ========== Product/Inventory API Sync ==========

    /**
     * 发货更新结果
     */
    data class DeliveryStatusUpdateResult(
        val success: Boolean,
        val message: String,
        val requiresNegativeConfirmation: Boolean = false
    )

    data class AtomicStockAdjustmentResult(
        val success: Boolean,
        val message: String,
        val product: Product? = null,
        val record: StockRecord? = null,
        val currentStock: Int? = null,
        val warehouseStock: WarehouseStock? = null
    )

    /**
     * ========== 删除同步 API ==========
     */
    suspend fun syncDeleteOrder(orderId: String): SyncResult = syncDeleteOrders(listOf(orderId))

    suspend fun syncDeleteOrders(orderIds: Collection<String>): SyncResult = withContext(Dispatchers.IO) {
        syncDeleteOrdersOnIo(orderIds)
    }

    suspend fun syncDeleteProduct(productId: String): SyncResult = withContext(Dispatchers.IO) {
        syncDeleteProductOnIo(productId)
    }

    suspend fun syncDeleteCustomer(customerId: String): SyncResult = withContext(Dispatchers.IO) {
        syncDeleteCustomerOnIo(customerId)
    }

    /**
     * 同步单条备注到在线后端
     */
    suspend fun syncSingleNote(note: Note): SyncResult = withContext(Dispatchers.IO) {
        syncSingleNoteOnIo(note)
    }

    /**
     * 同步单条农事服务工单到在线后端
     */
    suspend fun syncSingleAgriServiceCase(asc: AgriServiceCase): SyncResult = withContext(Dispatchers.IO) {
        syncSingleAgriServiceCaseOnIo(asc)
    }

    /**
     * 同步单条出入库记录到在线后端
     */
    suspend fun syncSingleStockRecord(record: StockRecord): SyncResult = withContext(Dispatchers.IO) {
        syncSingleStockRecordOnIo(record)
    }

    /**
     * 从在线后端刷新单个商品库存
     */
    suspend fun refreshSingleProductFromCloud(productId: String): SyncResult = withContext(Dispatchers.IO) {
        refreshSingleProductFromCloudOnIo(productId)
    }

    /**
     * 更新单条出入库记录
     */
    suspend fun updateSingleStockRecord(record: StockRecord): SyncResult = withContext(Dispatchers.IO) {
        updateSingleStockRecordOnIo()
    }

    /**
     * 删除单条出入库记录
     */
    suspend fun deleteSingleStockRecord(recordId: String): SyncResult = withContext(Dispatchers.IO) {
        deleteSingleStockRecordOnIo()
    }

    /**
     * 同步出入库记录（上传到后端）
     */
    internal suspend fun syncStockRecords(records: List<StockRecord>): Int = withContext(Dispatchers.IO) {
        syncStockRecordsOnIo(records)
    }

    /**
     * 从服务器拉取出入库记录到本地
     */
    internal suspend fun pullStockRecordsFromCloud(shopId: String): List<StockRecord> = withContext(Dispatchers.IO) {
        pullStockRecordsFromCloudOnIo(shopId)
    }

    /**
     * 同步进货批次到后端（先登记到统一同步发件箱）
     */
    suspend fun syncPurchaseBatch(batch: PurchaseBatch): SyncResult {
        // The outbox entry is requested before the push starts, so it is made whatever the push
        // below returns or throws.
        UnifiedSyncOutbox.enqueueAsync(
            "PURCHASE_BATCH",
            batch.id,
            batch.batchNumber,
            batch.updatedAt,
            batch.shopId
        )
        // The outbox call runs on the caller's dispatcher; only the network push is moved to IO.
        return withContext(Dispatchers.IO) {
            syncPurchaseBatchOnIo(batch)
        }
    }

    /**
     * 同步出库记录到后端
     */
    suspend fun syncStockOutRecord(record: StockOutRecord): SyncResult = withContext(Dispatchers.IO) {
        syncStockOutRecordOnIo(record)
    }

    /**
     * 同步库存数据（从本地到云端）
     */
    suspend fun syncInventoryData(): SyncResult = withContext(Dispatchers.IO) {
        syncInventoryDataOnIo()
    }

    /**
     * 清空当前店铺在服务器端的业务数据。
     */
    suspend fun clearShopOperationalData(): SyncResult = withContext(Dispatchers.IO) {
        clearShopOperationalDataOnIo()
    }

    // ========== 本地已删除订单ID读取辅助 ==========
    private fun getDeletedOrderIds(): Set<String> {
        // Returns an empty set when the application instance is missing, the key is absent
        // (default "[]"), or the JSON cannot be parsed. Errors are logged, never thrown.
        return try {
            val prefs = com.caldaria.merchant.MerchantApplication.getInstance()
                ?.getSharedPreferences("deleted_order_ids", android.content.Context.MODE_PRIVATE)
                ?: return emptySet()
            val json = prefs.getString("deleted_ids", "[]") ?: "[]"
            val arr = org.json.JSONArray(json)
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        } catch (e: Exception) {
            Log.e(TAG, "读取已删除订单ID失败", e)
            emptySet()
        }
    }

    /**
     * Migrated data merges two sources: unified tombstones and legacy products still flagged
     * isDeleted. The set union drops ids present in both.
     */
    private fun getDeletedProductIds(): Set<String> {
        return try {
            val data = com.caldaria.merchant.data.local.LocalPersistence.readProductData()
            if (data.migrated) {
                val unified = data.deletedProductIds.map { it.productId }.toSet()
                val legacy = data.products.filter { it.isDeleted }.map { it.id }.toSet()
                return unified + legacy
            }
            // Without migration, ids come from a JSON array in shared preferences instead.
            val prefs = com.caldaria.merchant.MerchantApplication.getInstance()
                ?.getSharedPreferences("deleted_product_ids", android.content.Context.MODE_PRIVATE)
                ?: return emptySet()
            val json = prefs.getString("deleted_ids", "[]") ?: "[]"
            val arr = org.json.JSONArray(json)
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        } catch (e: Exception) {
            Log.e(TAG, "读取已删除商品ID失败", e)
            emptySet()
        }
    }


    // ========== 同步结果数据类 ==========

    data class SyncResult(
        val success: Boolean,
        val message: String,
        val count: Int = 0
    )

}
