/*
 * Turns existing product stock into opening purchase batches, guarded by a boolean in its own
 * SharedPreferences. migrateInventoryData reads every product without filtering and writes one
 * batch for each product that has stock straight into the batch store's JSON array. Only after
 * that does it set the flag. needsMigration reads that flag, and resetMigrationStatus clears it so
 * the migration can run again. Product stock is never changed; the batches only record quantities
 * already counted.
 */
package com.caldaria.merchant.data.repository

import android.content.Context
import android.util.Log
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.model.PurchaseBatch
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/** 将现有商品库存迁移为初始进货批次。 */
object DataMigrationHelper {
    private const val PREFS_NAME = "data_migration_prefs"
    private const val KEY_INVENTORY_MIGRATED = "inventory_migrated_v1"

    /**
     * success is false when no context exists or an exception is thrown. migratedCount counts only
     * products with positive stock.
     */
    data class MigrationResult(val success: Boolean, val message: String, val migratedCount: Int)

    fun needsMigration(): Boolean {
        /**
         * Without an application instance this reports false, so callers skip migration rather
         * than fail.
         */
        val app = MerchantApplication.instance ?: return false
        val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return !prefs.getBoolean(KEY_INVENTORY_MIGRATED, false)
    }

    fun migrateInventoryData(): MigrationResult {
        val app = MerchantApplication.instance
            ?: return MigrationResult(false, "应用上下文不可用", 0)
        // An earlier completed migration is reported as a success with a count of zero.
        if (!needsMigration()) {
            return MigrationResult(true, "已完成迁移，无需重复执行", 0)
        }
        return try {
            var migratedCount = 0
            for (product in ProductRepository.getAllProductsUnfiltered()) {
                // Products with zero or negative stock get no batch.
                if (product.stock > 0) {
                    // A missing cost price is recorded as 0.0, which makes totalCost 0 too.
                    // Otherwise, stock 10 at 2.5 gives a total of 25.0.
                    val costPrice = product.costPrice ?: 0.0
                    // INIT plus the id's last eight characters in upper case: id "p-0000abcd1234"
                    // gives "INITABCD1234". Ids shorter than eight characters are used whole.
                    val batchNumber = "INIT" + product.id.takeLast(8).uppercase(Locale.ROOT)
                    // The empty id here is not stored, because addBatchWithoutStockUpdate writes a
                    // fresh UUID instead. Remaining quantity starts equal to the full stock.
                    addBatchWithoutStockUpdate(
                        PurchaseBatch(
                            id = "",
                            batchNumber = batchNumber,
                            productId = product.id,
                            productName = product.name,
                            quantity = product.stock,
                            unitCost = costPrice,
                            totalCost = costPrice * product.stock,
                            remainingQuantity = product.stock,
                            unit = product.unit,
                            supplierName = null,
                            purchaseDate = System.currentTimeMillis(),
                            expiryDate = null,
                            voucherImages = emptyList(),
                            operatedBy = "系统迁移",
                            note = "历史库存数据迁移",
                            shopId = product.shopId
                        )
                    )
                    migratedCount++
                    Log.d("DataMigration", "迁移商品: ${product.name}, 库存: ${product.stock}, 成本: $costPrice")
                }
            }
            // The flag is set only after the loop finishes. An exception skips it, and the result
            // then reports zero migrated.
            app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_INVENTORY_MIGRATED, true)
                .apply()
            Log.i("DataMigration", "★★★ 库存数据迁移完成，共迁移 $migratedCount 个商品 ★★★")
            MigrationResult(true, "迁移成功", migratedCount)
        } catch (e: Exception) {
            Log.e("DataMigration", "库存数据迁移失败", e)
            MigrationResult(false, "迁移失败: ${e.message}", 0)
        }
    }

    /** 直接写入批次记录，不改动商品库存。 */
    private fun addBatchWithoutStockUpdate(batch: PurchaseBatch) {
        // Without an application instance this returns without writing anything.
        val app = MerchantApplication.instance ?: return
        val prefs = app.getSharedPreferences("purchase_batch_prefs", Context.MODE_PRIVATE)
        // The whole stored array is read, appended to and written back, so existing batches are
        // kept. A missing or null stored string counts as an empty array.
        val array = JSONArray(prefs.getString("purchase_batches", "[]") ?: "[]")
        val batchId = UUID.randomUUID().toString()
        val json = JSONObject().apply {
            put("id", batchId)
            put("batchNumber", batch.batchNumber)
            put("productId", batch.productId)
            put("productName", batch.productName)
            put("quantity", batch.quantity)
            put("unitCost", batch.unitCost)
            put("totalCost", batch.totalCost)
            put("remainingQuantity", batch.remainingQuantity)
            put("unit", batch.unit)
            // Null optional fields are left out of the JSON rather than stored as null.
            batch.supplierName?.let { put("supplierName", it) }
            put("purchaseDate", batch.purchaseDate)
            batch.expiryDate?.let { put("expiryDate", it) }
            put("voucherImages", JSONArray(batch.voucherImages))
            put("operatedBy", batch.operatedBy)
            batch.note?.let { put("note", it) }
            batch.shopId?.let { put("shopId", it) }
            // Both timestamps are taken from the clock at write time, independent of purchaseDate.
            put("createdAt", System.currentTimeMillis())
            put("updatedAt", System.currentTimeMillis())
        }
        array.put(json)
        prefs.edit().putString("purchase_batches", array.toString()).apply()
    }

    /**
     * Removing the key makes needsMigration true again, so the next migrateInventoryData run
     * appends another set of batches for every stocked product.
     */
    fun resetMigrationStatus() {
        val app = MerchantApplication.instance ?: return
        app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove(KEY_INVENTORY_MIGRATED)
            .apply()
    }
}
