/*
 * Restores merchant data from a backup archive picked by URI. The archive is unpacked into a cache
 * directory and checked, then each data section is written into its repository in a fixed order,
 * and an optional cloud upload follows. restoreFromBackupBlock owns the temporary directory and
 * restoreFromStagedFiles reads from it, so staged files exist only for the length of one call.
 * Each section comes from its own JSON file in the archive, or else from the matching key of
 * shop_snapshot.json, and is skipped when neither exists. Progress goes to the optional callback
 * by stage name, and every outcome, including thrown errors, ends as a RestoreResult.
 */
package com.caldaria.merchant.utils

import android.net.Uri
import android.util.Log

import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.api.OperationalBackupApiService
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.repository.AgriServiceRepository
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.NoteRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import com.caldaria.merchant.data.repository.RegionRepository
import com.caldaria.merchant.data.repository.StockRepository
import com.caldaria.merchant.data.repository.WarehouseRepository

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "BackupRestoreManager"

/**
 * Runs the whole restore on the IO dispatcher. The extraction directory is wiped before use so
 * files from an earlier run cannot mix in. It is deleted again in finally, whether the restore
 * returns or throws.
 */
internal suspend fun BackupRestoreManager.restoreFromBackupBlock(
    uri: Uri,
    progress: RestoreProgressCallback?
): RestoreResult = withContext(Dispatchers.IO) {
    Log.d(TAG, "开始从备份文件恢复: $uri")

    val tempDir = File(context.cacheDir, "backup_extract_temp")
    if (tempDir.exists()) {
        tempDir.deleteRecursively()
    }
    tempDir.mkdirs()

    try {
        restoreFromStagedFiles(uri, tempDir, progress)
    } finally {
        if (tempDir.exists()) {
            tempDir.deleteRecursively()
        }
    }
}

/**
 * Works in two phases. The first unpacks and validates the archive and stages the warehouse and
 * operational snapshots; any failure there returns a failure result before a repository changes.
 * The second applies the sections, and the final catch turns any exception it raises into a
 * failure result, including those rethrown after a section rollback.
 */
private suspend fun BackupRestoreManager.restoreFromStagedFiles(
    uri: Uri,
    tempDir: File,
    progress: RestoreProgressCallback?
): RestoreResult {
    // These counts feed the summary and the result; they stay 0 for sections that are absent.
    var productsRestored = 0
    var ordersRestored = 0
    var customersRestored = 0
    // These three are declared without a value and assigned inside the first try. Because that
    // try's catch returns, all three count as assigned when the second phase reads them.
    val shopSnapshot: JSONObject?
    val stagedWarehouseSnapshot: String?
    val stagedOperationalSnapshot: String?

    try {
        // If the content resolver gives a null stream, the restore ends with a localized failure
        // message.
        val inputStream = context.contentResolver.openInputStream(uri)
            ?: return RestoreResult(false, appString(R.string.auto_l10n_702c1b0b0cc0))

        progress?.onProgress("解压", 0, 100, "正在解压备份文件...")
        archiveHelper.unzipFile(inputStream, tempDir)
        progress?.onProgress("解压", 100, 100, "备份文件解压完成")
        progress?.onStageComplete("解压", 1)

        Log.d(TAG, "备份文件解压完成")

        val metadataFile = File(tempDir, "metadata.json")
        // An archive without metadata.json is rejected before any other entry is inspected.
        if (!metadataFile.exists()) {
            return RestoreResult(false, appString(R.string.auto_l10n_e7d0aa59b701))
        }

        val metadata = JSONObject(metadataFile.readText())
        Log.d(TAG, "读取到备份元数据: $metadata")
        // A non-null return is the error text for the archive, and it is passed on unchanged as
        // the failure message.
        val preflightError = validateRequiredBackupEntries(metadata, tempDir)
        if (preflightError != null) {
            return RestoreResult(false, preflightError)
        }

        val shopSnapshotFile = File(tempDir, "shop_snapshot.json")
        shopSnapshot = if (shopSnapshotFile.exists()) {
            // An unparsable shop snapshot is treated like a missing one, so each section then
            // depends only on its own file.
            runCatching { JSONObject(shopSnapshotFile.readText()) }.getOrNull()
        } else null
        // A separate warehouse_snapshot.json wins over the warehouseSnapshot object inside the
        // shop snapshot. The text is held until the cloud step and is used only when the cloud API
        // is configured.
        stagedWarehouseSnapshot = File(tempDir, "warehouse_snapshot.json")
            .takeIf { it.exists() }
            ?.readText()
            ?: shopSnapshot?.optJSONObject("warehouseSnapshot")?.toString()
        stagedOperationalSnapshot = File(tempDir, "operational_snapshot.json")
            .takeIf { it.exists() }
            ?.readText()
            ?: shopSnapshot?.optJSONObject("operationalSnapshot")?.toString()
    } catch (e: Exception) {
        Log.e(TAG, "解压备份文件失败", e)
        return RestoreResult(false, appString(R.string.auto_l10n_bef4abdf8ca4, e.message))
    }

    try {
        val productsFile = File(tempDir, "products.json")
        // This source order is used for every section: the dedicated file first, then the shop
        // snapshot key, else null. Null skips the section and leaves the current products
        // untouched.
        val productsArray = when {
            productsFile.exists() -> JSONArray(productsFile.readText())
            shopSnapshot != null -> shopSnapshot.optJSONArray("products")
            else -> null
        }
        if (productsArray != null) {
            val totalProducts = productsArray.length()
            progress?.onProgress("商品", 0, totalProducts, "正在准备恢复商品数据...")
            // The full unfiltered list is captured before parsing, so a failed parse or write can
            // be undone with replaceAllProducts.
            val previousProducts = ProductRepository.getAllProductsUnfiltered()
            try {
                val products = parseProductsFromJsonArray(productsArray)
                ProductRepository.replaceProductsForShop(MerchantApplication.getCurrentShopId(), products)
                productsRestored = products.size
                // Products are already stored at this point. This loop only emits one progress
                // event per product; 3 products give 1/3, 2/3, 3/3.
                products.forEachIndexed { index, product ->
                    progress?.onProgress("商品", index + 1, totalProducts, "正在恢复: ${product.name} (${index + 1}/$totalProducts)")
                }

                val productImagesDir = File(tempDir, "product_images")
                if (productImagesDir.exists()) {
                    progress?.onProgress("商品", productsRestored, totalProducts, "正在恢复商品图片...")
                    mediaHelper.restoreProductImages(productImagesDir)
                }

                progress?.onStageComplete("商品", productsRestored)
                Log.d(TAG, "已恢复 $productsRestored 个商品")
            } catch (e: Exception) {
                Log.e(TAG, "恢复商品数据时出错，正在回滚", e)
                // The rollback covers this section only. The exception is rethrown so the outer
                // catch reports the failure and no later section runs.
                ProductRepository.replaceAllProducts(previousProducts)
                throw e
            }
        }

        val purchaseBatchesFile = File(tempDir, "purchase_batches.json")
        val purchaseBatchesArray = when {
            purchaseBatchesFile.exists() -> JSONArray(purchaseBatchesFile.readText())
            shopSnapshot != null -> shopSnapshot.optJSONArray("purchaseBatches")
            else -> null
        }
        if (purchaseBatchesArray != null) {
            val currentShopId = MerchantApplication.getCurrentShopId()
            val previousBatches = PurchaseBatchRepository.getAllBatchesUnfiltered()
            try {
                val batches = parsePurchaseBatchesFromJsonArray(purchaseBatchesArray)
                // Batches are replaced after products are in place.
                // ensureHistoryPurchaseBatchesForRestoredStock runs right after, inside the same
                // rollback scope.
                PurchaseBatchRepository.replaceBatchesForShop(currentShopId, batches)
                ensureHistoryPurchaseBatchesForRestoredStock()

                val purchaseBatchVouchersDir = File(tempDir, "purchase_batch_vouchers")
                if (purchaseBatchVouchersDir.exists()) {
                    mediaHelper.restorePurchaseBatchVoucherImages(purchaseBatchVouchersDir)
                }
            } catch (e: Exception) {
                Log.e(TAG, "恢复入库批次数据时出错，正在回滚", e)
                // With no current shop, the whole previous list is written back. Otherwise only
                // batches of the current shop or with a blank shop id are kept; batches from shops
                // A, B and blank, with current shop A, restore the A and blank ones.
                val rollbackData = if (currentShopId.isNullOrBlank()) {
                    previousBatches
                } else {
                    previousBatches.filter { it.shopId == currentShopId || it.shopId.isNullOrBlank() }
                }
                PurchaseBatchRepository.replaceBatchesForShop(currentShopId, rollbackData)
                throw e
            }
        }

        val ordersFile = File(tempDir, "orders.json")
        // Orders are handed over as raw JSON text, and blank text skips the section just like a
        // missing source.
        val ordersJson = when {
            ordersFile.exists() -> ordersFile.readText()
            shopSnapshot != null -> shopSnapshot.optJSONArray("orders")?.toString()
            else -> null
        }
        if (!ordersJson.isNullOrBlank()) {
            progress?.onProgress("订单", 0, 100, "正在准备恢复订单数据...")
            val previousOrders = OrderRepository.getAllOrdersUnfiltered()
            try {
                progress?.onProgress("订单", 0, 100, "正在解析订单数据...")
                // The returned count drives both the progress events and the summary. Progress
                // uses it as both current and total, so the stage shows as full.
                ordersRestored = OrderRepository.importOrdersFromJson(
                    ordersJson,
                    MerchantApplication.getCurrentShopId(),
                    true
                )

                progress?.onProgress("订单", ordersRestored, ordersRestored, "已恢复 $ordersRestored 个订单")
                progress?.onProgress("订单", ordersRestored, ordersRestored, "正在同步配送数据...")
                // Delivery data is synced before any order media is restored.
                syncDeliveryData()

                val deliveryProofImagesDir = File(tempDir, "delivery_proofs")
                if (deliveryProofImagesDir.exists()) {
                    progress?.onProgress("订单", ordersRestored, ordersRestored, "正在恢复配送凭证照片...")
                    mediaHelper.restoreDeliveryProofImages(deliveryProofImagesDir)
                }

                val returnProofImagesDir = File(tempDir, "return_proofs")
                if (returnProofImagesDir.exists()) {
                    progress?.onProgress("订单", ordersRestored, ordersRestored, "正在恢复退货凭证照片...")
                    mediaHelper.restoreReturnProofImages(returnProofImagesDir)
                }

                val deliverySignaturesDir = File(tempDir, "delivery_signatures")
                if (deliverySignaturesDir.exists()) {
                    progress?.onProgress("订单", ordersRestored, ordersRestored, "正在恢复客户签字...")
                    mediaHelper.restoreDeliverySignatureImages(deliverySignaturesDir)
                }

                val paperReceiptImagesDir = File(tempDir, "paper_receipts")
                if (paperReceiptImagesDir.exists()) {
                    progress?.onProgress("订单", ordersRestored, ordersRestored, "正在恢复纸质票据照片...")
                    Log.d(TAG, "开始恢复纸质票据照片，目录有子目录: ${paperReceiptImagesDir.listFiles()?.count { it.isDirectory } ?: 0} 个")

                    // If the paper_receipts folder holds any subdirectory, the per-subdirectory
                    // restore is used. A flat folder of files, or an empty one, goes to the flat
                    // restore.
                    val hasSubdirectories = paperReceiptImagesDir.listFiles()?.any { it.isDirectory } == true
                    if (hasSubdirectories) {
                        Log.d(TAG, "检测到新的票据目录结构，使用子目录方式恢复")
                        restorePaperReceiptImagesWithSubdirs(paperReceiptImagesDir)
                    } else {
                        Log.d(TAG, "检测到旧的票据目录结构，使用平面方式恢复")
                        restorePaperReceiptImages(paperReceiptImagesDir)
                    }
                }

                // Data is saved here once orders and their media are in place, and again after all
                // sections.
                saveAllData()
                progress?.onStageComplete("订单", ordersRestored)
                Log.d(TAG, "已恢复 $ordersRestored 个订单")
            } catch (e: Exception) {
                Log.e(TAG, "恢复订单数据时出错，正在回滚", e)
                // Orders are rolled back with a null shop id and the full unfiltered list captured
                // above.
                OrderRepository.replaceOrdersForShop(null, previousOrders)
                throw e
            }
        }

        val customersFile = File(tempDir, "customers.json")
        val customersJson = when {
            customersFile.exists() -> customersFile.readText()
            shopSnapshot != null -> shopSnapshot.optJSONArray("customers")?.toString()
            else -> null
        }
        if (!customersJson.isNullOrBlank()) {
            progress?.onProgress("客户", 0, 100, "正在准备恢复客户数据...")
            val previousCustomers = CustomerRepository.getAllCustomersUnfiltered()
            try {
                val customersArray = JSONArray(customersJson)
                val total = customersArray.length()
                progress?.onProgress("客户", 0, total, "正在解析客户数据...")

                // The loop only counts entries for progress. The count is then overwritten with
                // the size of the parsed list.
                customersRestored = 0
                for (i in 0 until customersArray.length()) {
                    customersRestored++
                    progress?.onProgress("客户", i + 1, total, "正在恢复客户 (${i + 1}/$total)")
                }

                val customers = parseCustomersFromJsonArray(customersArray)
                CustomerRepository.replaceCustomersForShop(MerchantApplication.getCurrentShopId(), customers)
                customersRestored = customers.size

                val customerAvatarsDir = File(tempDir, "customer_avatars")
                if (customerAvatarsDir.exists()) {
                    progress?.onProgress("客户", customersRestored, total, "正在恢复客户头像...")
                    mediaHelper.restoreCustomerAvatars(customerAvatarsDir)
                }

                progress?.onStageComplete("客户", customersRestored)
                Log.d(TAG, "已恢复 $customersRestored 个客户")
            } catch (e: Exception) {
                Log.e(TAG, "恢复客户数据时出错，正在回滚", e)
                CustomerRepository.replaceAllCustomers(previousCustomers)
                throw e
            }
        }

        // AgriService cases come only from the shop snapshot and have no separate file. They are
        // merged into existing cases rather than replacing them, and the log counts only cases not
        // marked deleted.
        shopSnapshot?.optJSONArray("agriServiceCases")?.let { agriServiceCasesArray ->
            val restoredCases = parseAgriServiceCases(agriServiceCasesArray)
            AgriServiceRepository.mergeCloudCases(restoredCases)
            Log.d(TAG, "已恢复 ${restoredCases.count { !it.isDeleted }} 条农技服务档案")
        }

        val notesFile = File(tempDir, "notes.json")
        val notesArray = when {
            notesFile.exists() -> JSONArray(notesFile.readText())
            shopSnapshot != null -> shopSnapshot.optJSONArray("notes")
            else -> null
        }
        if (notesArray != null) {
            val notes = parseNotesFromJsonArray(notesArray)
            // Notes have no rollback of their own; a failure here reaches the outer catch after
            // earlier sections are already stored.
            NoteRepository.restoreNotesForShop(
                shopId = MerchantApplication.getCurrentShopId(),
                restoredNotes = notes
            )
            Log.d(TAG, "已恢复 ${notes.count { !it.isDeleted }} 条记事本记录")
        }

        val stockRecordsFile = File(tempDir, "stock_records.json")
        val stockArray = when {
            stockRecordsFile.exists() -> JSONArray(stockRecordsFile.readText())
            shopSnapshot != null -> shopSnapshot.optJSONArray("stockRecords")
            else -> null
        }
        if (stockArray != null) {
            val stockRecords = parseStockRecordsFromJsonArray(stockArray)
            // Stock records replace those of the current shop, and voucher images are restored
            // only if their folder exists.
            StockRepository.replaceRecordsForShop(MerchantApplication.getCurrentShopId(), stockRecords)

            val stockVouchersDir = File(tempDir, "stock_vouchers")
            if (stockVouchersDir.exists()) {
                mediaHelper.restoreStockVoucherImages(stockVouchersDir)
            }
        }

        val regionsFile = File(tempDir, "regions.json")
        val regionsArray = when {
            regionsFile.exists() -> JSONArray(regionsFile.readText())
            shopSnapshot != null -> shopSnapshot.optJSONArray("regions")
            else -> null
        }
        if (regionsArray != null) {
            val regions = mutableListOf<String>()
            for (i in 0 until regionsArray.length()) {
                // optString stores each entry as text, so entries that are not strings are
                // converted rather than rejected, and array order is kept.
                regions.add(regionsArray.optString(i))
            }
            RegionRepository.replaceRegions(context, regions)
        }

        progress?.onProgress("完成", 80, 100, "正在保存数据...")
        // Local data is saved before any cloud step, so a cloud failure below still leaves the
        // restored data on the device.
        saveAllData()

        if (ApiConfig.isConfigured()) {
            progress?.onProgress("完成", 90, 100, "正在同步数据到云端...")
            Log.d(TAG, "★★★ 恢复后开始将数据上传到云端...")
            // This runs only when the cloud API is configured. A failed sync throws IOException,
            // which the outer catch turns into a failure result carrying the sync message.
            val syncResult = ApiSyncService.syncAllData()
            if (!syncResult.success) {
                throw IOException(
                    appString(R.string.backup_restore_cloud_sync_failed, syncResult.message)
                )
            }
            // The staged warehouse snapshot is restored when present; otherwise the warehouse is
            // only refreshed. getOrThrow turns a failed Result into an exception for the outer
            // catch.
            if (!stagedWarehouseSnapshot.isNullOrBlank()) {
                WarehouseRepository.restoreBackup(stagedWarehouseSnapshot).getOrThrow()
            } else {
                WarehouseRepository.refresh().getOrThrow()
            }
            if (!stagedOperationalSnapshot.isNullOrBlank()) {
                // The operational snapshot is sent only if one was staged.
                OperationalBackupApiService.restoreBackup(stagedOperationalSnapshot).getOrThrow()
            }
            Log.d(TAG, "★★★ 云端同步成功，共 ${syncResult.count} 条数据")
            progress?.onProgress("完成", 100, 100, "数据恢复并同步到云端完成")
        } else {
            Log.d(TAG, "★★★ 未配置云端，数据仅保存到本地")
            progress?.onProgress("完成", 100, 100, "数据恢复完成（未连接云端）")
        }

        // Separators go only between parts that are present. With 0 products, 5 orders and 3
        // customers, the text is the heading, the orders phrase, then a comma and the customer
        // phrase.
        val summary = buildString {
            append(appString(R.string.auto_l10n_de22cff6dd82))
            if (productsRestored > 0) append(appString(R.string.auto_l10n_1ae088bb6c23, productsRestored))
            if (ordersRestored > 0) append(if (productsRestored > 0) ", " else "").append(appString(R.string.auto_l10n_399b2f369aef, ordersRestored))
            if (customersRestored > 0) append(if (productsRestored > 0 || ordersRestored > 0) ", " else "").append("${customersRestored} 个客户")
            if (ApiConfig.isConfigured()) append("\n数据已同步到云端")
        }

        Log.d(TAG, "恢复完成: $summary")
        // A success result carries the three counts, while the failure results above carry only a
        // message.
        return RestoreResult(true, summary, productsRestored, ordersRestored, customersRestored)

    } catch (e: Exception) {
        Log.e(TAG, "恢复数据时出错", e)
        // e.message may be null, and it is passed to the format string as is.
        return RestoreResult(false, appString(R.string.auto_l10n_8fc8683cfb02, e.message))
    }

}
