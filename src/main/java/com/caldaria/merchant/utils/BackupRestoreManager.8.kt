package com.caldaria.merchant.utils

import android.content.Context
import android.net.Uri
import android.util.Log
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.ProductRepository
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.data.model.StockRecordItem
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class BackupRestoreManager(
    private val context: Context,
    private val archiveHelper: BackupRestoreArchiveHelper = BackupRestoreArchiveHelper(context)
) {
    companion object {
        private const val TAG = "BackupRestoreManager"

        // 文件名常量
        private const val FILE_PRODUCTS = "products.json"
        private const val FILE_ORDERS = "orders.json"
        private const val FILE_CUSTOMERS = "customers.json"
        private const val FILE_PURCHASE_BATCHES = "purchase_batches.json"
        private const val FILE_STOCK_RECORDS = "stock_records.json"
        private const val FILE_NOTES = "notes.json"
        private const val FILE_REGIONS = "regions.json"
    }

    // 库存多于批次剩余量时，补建一个历史库存批次承接差额（不再改动库存）
    private fun ensureHistoryPurchaseBatchesForRestoredStock() {
        val products = ProductRepository.getAllProducts()
        
        for (product in products) {
            if (product.stock > 0) {
                val totalRemainingQuantity = PurchaseBatchRepository.getBatchesByProductId(product.id)
                    .sumOf { it.remainingQuantity }
                
                // Only a shortfall gets a batch. Batches holding more than the stock are left as
                // they are.
                if (totalRemainingQuantity < product.stock) {
                    // For example, stock 50 with batch remainders 30 and 0 gives missingQuantity
                    // 20, which becomes a batch with quantity and remaining both 20.
                    val missingQuantity = product.stock - totalRemainingQuantity
                    val historyBatch = PurchaseBatch(
                        id = java.util.UUID.randomUUID().toString(),
                        batchNumber = "HISTORY-${product.id.takeLast(6)}",
                        productId = product.id,
                        productName = product.name,
                        productCode = product.productCode,
                        quantity = missingQuantity,
                        purchasePrice = product.costPrice ?: 0.0,
                        totalAmount = (product.costPrice ?: 0.0) * missingQuantity,
                        remainingQuantity = missingQuantity,
                        unit = product.unit,
                        supplierName = "历史库存",
                        purchaseDate = System.currentTimeMillis(),
                        stockInAudited = null,
                        imagePaths = emptyList(),
                        operatedBy = "系统恢复",
                        notes = "完整备份恢复时自动补齐的历史库存批次",
                        shopId = MerchantApplication.currentShopId,
                        createdAt = System.currentTimeMillis(),
                        updatedAt = System.currentTimeMillis()
                    )
                    // This adds the batch without changing stock. A call that also adds stock
                    // would raise the product to 70 in the example, and the shortfall would come
                    // back.
                    PurchaseBatchRepository.addBatchWithoutStockUpdate(historyBatch)
                }
            }
        }
    }

    /**
     * Records that are not JSON objects are dropped instead of failing the restore. Missing
     * numbers become 0, and a missing timestamp becomes the time of restore.
     */
    private fun parseStockRecordsFromJsonArray(recordsArray: JSONArray): List<StockRecord> {
        val shopId = MerchantApplication.currentShopId
        return buildList {
            for (i in 0 until recordsArray.length()) {
                // Here and in the fields below, the literal string "null" counts as absent,
                // because a JSON null read through optString can come back as that text.
                val recordJson = recordsArray.optJSONObject(i) ?: continue
                val itemsJson = recordJson.optJSONArray("items") ?: JSONArray()
                val items = buildList {
                    for (itemIndex in 0 until itemsJson.length()) {
                        val itemJson = itemsJson.optJSONObject(itemIndex) ?: continue
                        add(StockRecordItem(
                            productId = itemJson.optString("productId"),
                            productName = itemJson.optString("productName"),
                            productCode = itemJson.optString("productCode").takeIf { it.isNotBlank() && it != "null" },
                            quantity = itemJson.optInt("quantity", 0),
                            unit = itemJson.optString("unit", "袋"),
                            unitPrice = itemJson.optDoubleValueOrNull("unitPrice")
                        ))
                    }
                }
                // An empty or missing shopId is replaced by the current shop, so imported records
                // attach to the shop that is active now.
                add(StockRecord(
                    id = recordJson.optString("id"),
                    productId = recordJson.optString("productId"),
                    productName = recordJson.optString("productName"),
                    productCode = recordJson.optString("productCode").takeIf { it.isNotBlank() && it != "null" },
                    operationType = runCatching {
                        // An unknown or misspelled operation type falls back to ADJUSTMENT instead
                        // of aborting the whole list.
                        StockOperationType.valueOf(recordJson.optString("operationType", "ADJUSTMENT"))
                    }.getOrDefault(StockOperationType.ADJUSTMENT),
                    quantity = recordJson.optInt("quantity", 0),
                    beforeQuantity = recordJson.optInt("beforeQuantity", 0),
                    afterQuantity = recordJson.optInt("afterQuantity", 0),
                    unit = recordJson.optString("unit", "袋"),
                    unitPrice = recordJson.optDoubleValueOrNull("unitPrice"),
                    totalAmount = recordJson.optDoubleValueOrNull("totalAmount"),
                    operatedBy = recordJson.optString("operatedBy", "恢复导入"),
                    reason = recordJson.optString("reason").takeIf { it.isNotBlank() && it != "null" },
                    batchNumber = recordJson.optString("batchNumber").takeIf { it.isNotBlank() && it != "null" },
                    voucherImages = (recordJson.optJSONArray("voucherImages") ?: JSONArray())
                        .let { array -> List(array.length()) { index -> array.optString(index) } }
                        .filter { it.isNotBlank() },
                    supplierName = recordJson.optString("supplierName").takeIf { it.isNotBlank() && it != "null" },
                    timestamp = Instant.ofEpochMilli(recordJson.optLong("timestamp", System.currentTimeMillis())),
                    note = recordJson.optString("note").takeIf { it.isNotBlank() && it != "null" },
                    shopId = recordJson.optString("shopId").takeIf { it.isNotBlank() } ?: shopId,
                    relatedOrderId = recordJson.optString("relatedOrderId").takeIf { it.isNotBlank() && it != "null" },
                    relatedOrderNumber = recordJson.optString("relatedOrderNumber").takeIf { it.isNotBlank() && it != "null" },
                    relatedBatchId = recordJson.optString("relatedBatchId").takeIf { it.isNotBlank() && it != "null" },
                    relatedBatchNumber = recordJson.optString("relatedBatchNumber").takeIf { it.isNotBlank() && it != "null" },
                    warehouseId = recordJson.optString("warehouseId").takeIf { it.isNotBlank() && it != "null" },
                    warehouseName = recordJson.optString("warehouseName").takeIf { it.isNotBlank() && it != "null" },
                    warehouseBeforeQuantity = if (recordJson.has("warehouseBeforeQuantity") && !recordJson.isNull("warehouseBeforeQuantity")) recordJson.optInt("warehouseBeforeQuantity") else null,
                    warehouseAfterQuantity = if (recordJson.has("warehouseAfterQuantity") && !recordJson.isNull("warehouseAfterQuantity")) recordJson.optInt("warehouseAfterQuantity") else null,
                    transferId = recordJson.optString("transferId").takeIf { it.isNotBlank() && it != "null" },
                    items = items
                ))
            }
        }
    }

    private fun removeAllProducts() {
        try {
            val products = ProductRepository.getAllProducts()
            Log.d(TAG, "开始清除所有商品，总数: ${products.size}")
            
            // If deleteProduct returns false, the failure is only logged and the loop goes on.
            // Only an exception stops the loop and is rethrown wrapped.
            for (product in products) {
                val success = ProductRepository.deleteProduct(product.id)
                Log.d(TAG, "删除商品 ID: ${product.id}, 名称: ${product.name}, 结果: ${if (success) "成功" else "失败"}")
            }
            Log.d(TAG, "所有商品清除完成")
        } catch (e: Exception) {
            val errorMsg = "清除所有商品时出错: ${e.message}"
            Log.e(TAG, errorMsg, e)
            throw RuntimeException(com.caldaria.merchant.R.string.auto_l10n_7b446f64a5ee.appString(), e)
        }
    }

    private fun saveAllData() {
        try {
            val products = ProductRepository.getAllProducts()
            SharedPrefsHelper.saveProducts(products)
            
            val orders = OrderRepository.getAllOrders()
            SharedPrefsHelper.saveOrders(orders)
            
            val customers = CustomerRepository.getAllCustomers()
            SharedPrefsHelper.saveCustomers(customers)
            
            Log.d(TAG, "所有数据已保存到持久化存储")
        } catch (e: Exception) {
            Log.e(TAG, "保存数据时出错", e)
            // This logs and rethrows. Any save that finished before the failure is not rolled
            // back.
            throw e
        }
    }

    private fun createBackupMetadata(): JSONObject {
        return createBackupMetadata(context)
    }

    /**
     * Returns null when the backup passes, or else a user-facing message about the first problem
     * found.
     */
    private fun validateRequiredBackupEntries(metadata: JSONObject, extractDir: File): String? {
        val schemaVersion = metadata.optInt("backup_schema_version", 1)
        // Backups older than schema 3 skip every check here.
        if (schemaVersion < 3) return null
        val requiredEntries = mutableListOf(
            FILE_PRODUCTS,
            FILE_ORDERS,
            FILE_CUSTOMERS,
            FILE_PURCHASE_BATCHES,
            FILE_STOCK_RECORDS,
            FILE_NOTES,
            FILE_REGIONS,
            "shop_snapshot.json"
        )
        // The two cloud snapshot files are required only when the metadata says so.
        if (metadata.optBoolean("cloud_snapshot_required", false)) {
            requiredEntries.add("warehouse_snapshot.json")
            requiredEntries.add("operational_snapshot.json")
        }
        val missingEntries = requiredEntries.filter { fileName -> !File(extractDir, fileName).isFile }
        if (missingEntries.isNotEmpty()) {
            return missingEntries.joinToString(separator = "、", prefix = "备份文件不完整，缺少：")
        }
        // This checks each file's entry count against metadata. An entry-count key missing from
        // metadata defaults to the actual count, so it never mismatches.
        listOf(
            FILE_PRODUCTS to "product_count",
            FILE_ORDERS to "order_count",
            FILE_CUSTOMERS to "customer_count",
            FILE_PURCHASE_BATCHES to "purchase_batch_count",
            FILE_STOCK_RECORDS to "stock_record_count",
            FILE_NOTES to "note_count",
            FILE_REGIONS to "region_count"
        ).forEach { (fileName, metadataKey) ->
            runCatching {
                // The return inside runCatching leaves the whole method, so onFailure only sees
                // parse or read errors. For example, product_count 10 with 9 entries in the file
                // reports a count mismatch, and malformed JSON reports the file as corrupt.
                val actualCount = JSONArray(File(extractDir, fileName).readText()).length()
                val expectedCount = metadata.optInt(metadataKey, actualCount)
                if (actualCount != expectedCount) {
                    return "$fileName 数据条数异常：应为 $expectedCount，实际为 $actualCount"
                }
            }.onFailure {
                return "$fileName 已损坏，无法解析"
            }
        }
        return null
    }

    // ====================== 公开的便捷方法 ======================
    
    /**
     * 获取所有可用的完整备份文件
     */
    fun getAvailableBackups(): List<File> {
        // Only archives in the full_backups subdirectory are listed.
        return archiveHelper.getAvailableBackups("full_backups")
    }

    /**
     * 从备份文件中读取元数据
     */
    suspend fun extractBackupMetadata(backupFile: File): JSONObject? = withContext(Dispatchers.IO) {
        archiveHelper.extractBackupMetadata(backupFile)
    }

    /**
     * 删除备份文件
     */
    fun deleteBackup(backupFile: File): Boolean {
        return archiveHelper.deleteBackup(backupFile)
    }

    /**
     * 获取备份文件的分享 URI
     */
    fun getShareableBackupUri(backupFile: File): android.net.Uri? {
        return archiveHelper.getShareableBackupUri(backupFile)
    }

    /**
     * 导出订单到 JSON 字符串
     */
    fun exportOrdersToJson(): String {
        return OrderRepository.exportOrdersToJson()
    }

}
