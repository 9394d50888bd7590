/*
 * Builds ZIP backups of the current shop's merchant data and restores paper receipt photos from
 * extracted archives. createFullBackup first calls syncLatestDataIfNeeded, which may pull cloud
 * data and keep a server snapshot in operationalBackupSnapshotJson. It then writes metadata, JSON
 * arrays of scoped products, orders, customers and purchase batches, the media entries, the
 * extended entries from appendExtendedBackupEntries and the receipt photos into one archive. The
 * *ForCurrentScope filters choose records by the shop and user ids from MerchantApplication, and
 * the parse* functions turn the same JSON back into models, filling missing owner ids from that
 * scope. validateRequiredBackupEntries checks an extracted archive against its metadata. The
 * receipt restore functions copy images into app storage, point orders at FileProvider URIs,
 * attach unmatched images to the newest order and end with repairAllPaperReceipts over every
 * order.
 */
package com.caldaria.merchant.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.api.OperationalBackupApiService
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.AgriServicePhoto
import com.caldaria.merchant.data.model.AgriServiceProductUsage
import com.caldaria.merchant.data.model.AgriServiceRecord
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.Note
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.PaperReceipt
import com.caldaria.merchant.data.model.PesticideSubcategory
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.data.model.StockRecordItem
import com.caldaria.merchant.data.repository.AgriServiceRepository
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.data.repository.NoteRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import com.caldaria.merchant.data.repository.RegionRepository
import com.caldaria.merchant.data.repository.StockRepository
import com.caldaria.merchant.data.repository.WarehouseRepository
import com.caldaria.merchant.di.AuthRepositoryEntryPoint
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the Context used for file locations, FileProvider URIs, content resolution and string
 * resources. It is internal, so other code in the module that receives this manager can reach the
 * same context.
 */
class BackupRestoreManager(internal val context: Context) {

    companion object {
        /**
         * TAG labels most log lines. The FILE_ constants below name the archive entries that
         * validateRequiredBackupEntries requires and counts, and they match the literal entry
         * names that createFullBackup and appendExtendedBackupEntries write.
         */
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

    // Server-side operational snapshot fetched before a cloud-backed backup
    private var operationalBackupSnapshotJson: String? = null

    /**
     * Both helpers are built from the same context as the manager and are internal so that other
     * code in the module can share these instances. createFullBackup passes them the open
     * ZipOutputStream with entry names or model lists, and uses the Int returned by each
     * mediaHelper backup call only for its log lines.
     */
    internal val archiveHelper = BackupRestoreArchiveHelper(context)
    internal val mediaHelper = BackupRestoreMediaHelper(context)

    fun getBackupFiles(): List<File> = listBackupFiles(context)

    /**
     * The shop name is the prefix of the ZIP file name in createFullBackup and the shopName field
     * of shop_snapshot.json.
     */
    internal fun getShopName(): String = resolveShopName(context)

    /**
     * 创建全量备份
     */
    suspend fun createFullBackup(): BackupResult = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO. Any exception, including the IOException and Result failures
        // rethrown by syncLatestDataIfNeeded, lands in the catch at the end and becomes a failed
        // BackupResult whose message comes from a string resource. Callers therefore receive a
        // result object rather than an exception.
        try {
            Log.d(TAG, "开始创建全量备份...")
            // This call must come before anything is written. It resets
            // operationalBackupSnapshotJson and, when the cloud is configured, refreshes the
            // repositories and stores the server snapshot that appendExtendedBackupEntries adds
            // later. If it throws, the ZIP file has not been opened yet because the stream is only
            // created further down.
            syncLatestDataIfNeeded()

            // Backups go to the full_backups folder under the app-specific external files
            // directory. mkdirs runs only when that folder does not exist yet.
            val backupDir = File(context.getExternalFilesDir(null), "full_backups").apply {
                if (!exists()) mkdirs()
            }

            // The timestamp uses the yyyyMMdd_HHmmss pattern, so backups of one shop sort by
            // creation time down to the second when they are listed by name.
            val timestamp =
                SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val backupFile = File(backupDir, "${getShopName()}_$timestamp.zip")

            // totalItems counts only products, orders, customers and purchase batches. Images,
            // notes, stock records, regions and agri cases are not added, and this sum is the only
            // number placed in the success message.
            var totalItems = 0

            // use closes the ZipOutputStream, which finishes the archive, before the FileProvider
            // URI is built and the file length is logged. Reading the length inside this block
            // would give an incomplete size.
            ZipOutputStream(FileOutputStream(backupFile)).use { zipOut ->
                // 1. 添加元数据
                val metadata = createBackupMetadata().apply {
                    // cloud_snapshot_required records whether the cloud was configured for this
                    // run. For schema version 3 or later, validateRequiredBackupEntries then also
                    // demands warehouse_snapshot.json and operational_snapshot.json when this flag
                    // is true.
                    put("cloud_snapshot_required", ApiConfig.isConfigured())
                }
                // metadata.json and the JSON arrays built here are pretty-printed with an indent
                // of 2 and encoded as UTF-8 before archiveHelper stores them.
                archiveHelper.addFileToZip(
                    zipOut,
                    "metadata.json",
                    metadata.toString(2).toByteArray(Charsets.UTF_8)
                )

                // 2. 备份商品数据
                val products = productsForCurrentScope()
                // Each scoped product is written with serializeProduct, the same key set that
                // parseProductsFromJsonArray reads back. The same list is passed to
                // backupProductImages, so images are only collected for products that appear in
                // products.json.
                val productsArray = JSONArray().apply {
                    products.forEach { put(serializeProduct(it)) }
                }
                archiveHelper.addFileToZip(
                    zipOut,
                    "products.json",
                    productsArray.toString(2).toByteArray(Charsets.UTF_8)
                )
                // The count is added before the images are written, so a product whose image
                // cannot be stored still counts as a backed-up item.
                totalItems += products.size

                // 3. 备份商品图片
                val productImageCount = mediaHelper.backupProductImages(zipOut, products)
                Log.d(TAG, "已备份 $productImageCount 张商品图片")

                // 4. 备份订单数据
                val orders = ordersForCurrentScope()
                // orders.json is whatever OrderRepository.exportOrdersToJson returns, stored as-is
                // rather than pretty-printed here. The fuller nested form from
                // serializeOrderSnapshot goes only into shop_snapshot.json.
                val ordersJson = OrderRepository.exportOrdersToJson(orders)
                archiveHelper.addFileToZip(
                    zipOut,
                    "orders.json",
                    ordersJson.toByteArray(Charsets.UTF_8)
                )
                totalItems += orders.size

                // customers.json comes from CustomerRepository.exportCustomersToJson. The same
                // scoped list later feeds the avatar backup and the inline customers array of
                // shop_snapshot.json, and parseCustomersFromJsonArray reads the customer keys back
                // on restore.
                val customers = customersForCurrentScope()
                val customersJson = CustomerRepository.exportCustomersToJson(customers)
                archiveHelper.addFileToZip(
                    zipOut,
                    "customers.json",
                    customersJson.toByteArray(Charsets.UTF_8)
                )
                totalItems += customers.size

                // purchaseBatchesForCurrentScope filters on shop id only. With no current shop id
                // every batch the repository returns is included.
                val purchaseBatches = purchaseBatchesForCurrentScope()
                val purchaseBatchesJson = JSONArray().apply {
                    purchaseBatches.forEach { put(serializePurchaseBatch(it)) }
                }
                archiveHelper.addFileToZip(
                    zipOut,
                    "purchase_batches.json",
                    purchaseBatchesJson.toString(2).toByteArray(Charsets.UTF_8)
                )
                totalItems += purchaseBatches.size

                // Avatars, stock vouchers, batch vouchers, return proofs and delivery signatures
                // are each written by mediaHelper into the same open stream. The counts these
                // calls return are used only for the log lines.
                val customerAvatarCount = mediaHelper.backupCustomerAvatars(zipOut, customers)
                Log.d(TAG, "已备份 $customerAvatarCount 张客户头像")

                // The stock voucher images are taken from StockRepository.getAllRecords.
                // stock_records.json is built later from stockRecordsForCurrentScope, which
                // filters by shop id.
                val stockRecords = StockRepository.getAllRecords()
                val stockVoucherCount = mediaHelper.backupStockVoucherImages(zipOut, stockRecords)
                Log.d(TAG, "已备份 $stockVoucherCount 张库存凭证图片")

                val purchaseBatchVoucherCount =
                    mediaHelper.backupPurchaseBatchVoucherImages(zipOut, purchaseBatches)
                Log.d(TAG, "已备份 $purchaseBatchVoucherCount 张入库批次凭证图片")

                val returnProofCount = mediaHelper.backupReturnProofImages(zipOut, orders)
                Log.d(TAG, "已备份 $returnProofCount 张退货凭证图片")

                val deliverySignatureCount = mediaHelper.backupDeliverySignatureImages(zipOut, orders)
                Log.d(TAG, "已备份 $deliverySignatureCount 张配送签字图片")

                // Called after the core entries and media, while the stream is still open. It
                // writes notes, stock records, regions, the optional warehouse and operational
                // snapshots and shop_snapshot.json, and it reads the operationalBackupSnapshotJson
                // that the earlier syncLatestDataIfNeeded call stored.
                appendExtendedBackupEntries(
                    zipOut = zipOut,
                    products = products,
                    orders = orders,
                    customers = customers,
                    purchaseBatches = purchaseBatches
                )

                // 专门备份配送凭证照片
                val cacheDir = context.cacheDir
                val proofImagesDir = File(cacheDir, "temp_delivery_proofs")
                if (proofImagesDir.exists()) {
                    proofImagesDir.deleteRecursively()
                }
                proofImagesDir.mkdirs()
                
                // 临时保存所有配送凭证照片
                mediaHelper.backupDeliveryProofImages(proofImagesDir)
                
                var proofImageCount = 0
                // listFiles returns null when the folder cannot be read, and that skips the loop.
                // An error on one image is logged and the loop goes on. If the error comes after
                // putNextEntry, ZipOutputStream closes the open entry when the next putNextEntry
                // is called.
                proofImagesDir.listFiles()?.forEach { imageFile ->
                    try {
                        val entry = ZipEntry("delivery_proofs/${imageFile.name}")
                        zipOut.putNextEntry(entry)
                        FileInputStream(imageFile).use { input ->
                            input.copyTo(zipOut)
                        }
                        zipOut.closeEntry()
                        proofImageCount++
                    } catch (e: Exception) {
                        Log.e(TAG, "添加配送凭证照片到ZIP时出错: ${imageFile.name}", e)
                    }
                }
                
                Log.d(TAG, "已备份 $proofImageCount 张配送凭证照片")
                
                // 清理临时目录
                try {
                    // Errors while removing the temporary folder are only logged. They do not turn
                    // the backup into a failure.
                    proofImagesDir.deleteRecursively()
                } catch (e: Exception) {
                    Log.e(TAG, "清理临时配送凭证目录时出错", e)
                }

                // 专门备份纸质票据照片
                val paperReceiptsDir = File(context.cacheDir, "temp_paper_receipts")
                if (paperReceiptsDir.exists()) {
                    paperReceiptsDir.deleteRecursively()
                }
                paperReceiptsDir.mkdirs()
                
                // 备份纸质票据照片到ZIP
                backupPaperReceiptImages(zipOut, orders)

                // 遍历纸质票据照片目录，添加到ZIP
                var paperReceiptCount = 0
                // Only subfolders are read, and each file inside becomes an entry named after its
                // subfolder and file name under paper_receipts/. A failing file is logged and
                // skipped.
                paperReceiptsDir.listFiles()?.forEach { orderDir ->
                    if (orderDir.isDirectory) {
                        orderDir.listFiles()?.forEach { imageFile ->
                            try {
                                val entry = ZipEntry("paper_receipts/${orderDir.name}/${imageFile.name}")
                                zipOut.putNextEntry(entry)
                                FileInputStream(imageFile).use { input ->
                                    input.copyTo(zipOut)
                                }
                                zipOut.closeEntry()
                                paperReceiptCount++
                            } catch (e: Exception) {
                                Log.e(TAG, "添加纸质票据照片到ZIP时出错: ${imageFile.name}", e)
                            }
                        }
                    }
                }
                
                Log.d(TAG, "已备份 $paperReceiptCount 张纸质票据照片")
                
                // 清理临时目录
                try {
                    paperReceiptsDir.deleteRecursively()
                } catch (e: Exception) {
                    Log.e(TAG, "清理临时纸质票据目录时出错", e)
                }
            }

            // The URI uses the <package>.fileprovider authority. FileProvider.getUriForFile throws
            // when the configured provider paths do not cover the file, and that exception reaches
            // the catch below even though the ZIP has already been written.
            val fileUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                backupFile
            )

            Log.d(TAG, "备份完成，文件大小: ${backupFile.length() / 1024}KB，包含 $totalItems 个数据项")

            // The success message resource is formatted with totalItems as its only argument.
            BackupResult(
                success = true,
                message = appString(R.string.auto_l10n_085ded3a4aba, totalItems),
                backupFileUri = fileUri
            )
        } catch (e: Exception) {
            Log.e(TAG, "创建备份失败", e)
            // e.message can be null, and it is passed unchanged as the format argument of the
            // failure message.
            BackupResult(
                success = false,
                message = appString(R.string.auto_l10n_3571ca483177, e.message)
            )
        }
    }

    /**
     * 创建完整备份
     */
    @JvmOverloads
    suspend fun createFullBackup(
        destinationUri: Uri,
        progress: BackupProgressCallback? = null
    ): BackupResult = withContext(Dispatchers.IO) {
        // Runs CreateFullBackupAction on Dispatchers.IO with the destination URI, this manager and
        // the optional progress callback. @JvmOverloads gives Java callers an overload without the
        // callback.
        CreateFullBackupAction(destinationUri, this@BackupRestoreManager, progress).run()
    }

    /**
     * 从备份文件恢复数据
     */
    @JvmOverloads
    suspend fun restoreFromBackup(
        uri: Uri,
        progress: RestoreProgressCallback? = null
    ): RestoreResult = withContext(Dispatchers.IO) {
        // Hands the URI and optional callback to restoreFromBackupBlock on Dispatchers.IO and
        // returns its RestoreResult.
        restoreFromBackupBlock(uri, progress)
    }

    /**
     * 同步OrderRepository中的配送批次数据到DeliveryRepository
     */
    internal fun syncDeliveryData() {
        // DeliveryRepository is rebuilt from scratch. Clearing it first means batches of orders
        // that no longer exist disappear, and running this twice does not add the same batch
        // twice. Any exception is logged and swallowed, and the function returns normally either
        // way.
        try {
            Log.d(TAG, "开始同步配送批次数据到DeliveryRepository")

            // 第一步：清空所有旧数据（批次和配送凭证）
            DeliveryRepository.clearAllData()

            // 第二步：从OrderRepository导入批次和配送凭证数据
            val allOrders = OrderRepository.getAllOrders()
            var totalBatches = 0
            var totalProofs = 0

            // For each order item, the ordered quantity is registered under the item id after
            // toInt conversion. Then each delivery batch of that order is added, with its delivery
            // proofs still inside the batch object.
            for (order in allOrders) {
                order.items.forEach { item ->
                    DeliveryRepository.setTotalOrderQuantity(item.id, item.quantity.toInt())
                }
                for (batch in order.deliveryBatches) {
                    // 确保批次的remarks不为null
                    val batchWithProofs = if (batch.remarks.isNullOrEmpty()) {
                        batch.copy(remarks = batch.remarks ?: "")
                    } else {
                        batch
                    }
                    DeliveryRepository.addDeliveryBatch(batchWithProofs)
                    totalBatches++

                    // 统计配送凭证数量
                    totalProofs += batch.deliveryProofs.size
                }
            }

            // 保存到DeliveryRepository本地存储
            DeliveryRepository.saveData()

            Log.d(TAG, "配送批次数据同步完成，共同步了 $totalBatches 个批次和 $totalProofs 个配送凭证")
        } catch (e: Exception) {
            Log.e(TAG, "同步配送批次数据时出错: ${e.message}", e)
        }
    }

    /**
     * 备份前从云端拉取最新数据，并获取服务端业务快照
     * @param progress 进度回调
     */
    internal suspend fun syncLatestDataIfNeeded(
        progress: BackupProgressCallback? = null
    ) {
        // The field is cleared at the start of each run, so a snapshot left over from an earlier
        // run does not carry into a run where the cloud is not configured or a later step throws.
        operationalBackupSnapshotJson = null
        // Without cloud configuration the backup uses only local data. Progress jumps straight to
        // 50 of 100 and nothing is fetched.
        if (!ApiConfig.isConfigured()) {
            Log.d(TAG, "★★★ 未配置云端，直接使用本地数据备份")
            progress?.onProgress("准备", 50, 100, "未连接云端，使用本地数据备份")
            return
        }

        progress?.onProgress("准备", 20, 100, "正在从云端同步最新数据...")
        Log.d(TAG, "★★★ 备份前先从云端拉取最新数据...")

        // The pull has to succeed. A failed result becomes an IOException whose message is a
        // string resource with the server message inserted, and createFullBackup reports it as a
        // failed backup.
        val pullResult = ApiSyncService.pullAllData()
        if (!pullResult.success) {
            throw IOException(
                appString(
                    R.string.backup_create_cloud_sync_failed,
                    pullResult.message
                )
            )
        }

        // The warehouse refresh and the operational export both return a Result, and getOrElse
        // rethrows the failure. The snapshot field is therefore set only when the pull, the
        // refresh and the export all succeed, so the backup does not go ahead with only part of
        // the cloud state.
        WarehouseRepository.refresh().getOrElse { warehouseError ->
            Log.w(TAG, "分仓快照同步失败，将阻止生成不完整的联网版备份", warehouseError)
            throw warehouseError
        }

        OperationalBackupApiService.exportBackup().getOrElse { operationalError ->
            Log.w(TAG, "服务端业务快照同步失败，将阻止生成不完整的联网版备份", operationalError)
            throw operationalError
        }.let { snapshot ->
            operationalBackupSnapshotJson = snapshot
        }

        // Progress ends at 50 of 100 on both the local and the cloud path.
        Log.d(TAG, "★★★ 云端数据拉取成功，共 ${pullResult.count} 条数据")
        progress?.onProgress(
            "准备",
            50,
            100,
            "云端数据同步完成，共 ${pullResult.count} 条"
        )
    }

    // ============ 全包：shop_full_package 扩展条目 ============

    internal fun appendExtendedBackupEntries(
        zipOut: ZipOutputStream,
        products: List<Product>,
        orders: List<Order>,
        customers: List<Customer>,
        purchaseBatches: List<PurchaseBatch>
    ) {
        // Stock records are scoped by shop id only, regions are taken in full from
        // RegionRepository, and agri cases come from getAllCasesUnfiltered with no scope filter
        // applied here.
        val stockRecordsScoped = stockRecordsForCurrentScope()
        val regionsAll = RegionRepository.regions.value
        val agriCases = AgriServiceRepository.getAllCasesUnfiltered()
        val notesForScope = notesForCurrentScope()
        val notesJson = org.json.JSONArray().apply {
            notesForScope.forEach { put(serializeNote(it)) }
        }
        // notes.json and the later entries use toByteArray without a charset. In Kotlin that
        // defaults to UTF-8, so these entries have the same encoding as the core entries.
        archiveHelper.addFileToZip(zipOut, "notes.json", notesJson.toString(2).toByteArray())
        // This array is built again from the same batches for the purchaseBatches field of
        // shop_snapshot.json. purchase_batches.json itself was already written by
        // createFullBackup.
        val purchaseBatchesJson = org.json.JSONArray().apply {
            purchaseBatches.forEach { batch -> put(serializePurchaseBatch(batch)) }
        }
        // Each stock record is written field by field, and nullable values become JSONObject.NULL
        // so that every key is present. parseStockRecordsFromJsonArray treats both JSON null and
        // the text null as absent. The timestamp Instant is stored as epoch milliseconds and read
        // back with Instant.ofEpochMilli.
        val stockRecordsJson = org.json.JSONArray().apply {
            stockRecordsScoped.forEach { record ->
                put(JSONObject().apply {
                    put("id", record.id)
                    put("productId", record.productId)
                    put("productName", record.productName)
                    put("productCode", record.productCode ?: JSONObject.NULL)
                    put("operationType", record.operationType.name)
                    put("quantity", record.quantity)
                    put("beforeQuantity", record.beforeQuantity)
                    put("afterQuantity", record.afterQuantity)
                    put("unit", record.unit)
                    put("unitPrice", record.unitPrice ?: JSONObject.NULL)
                    put("totalAmount", record.totalAmount ?: JSONObject.NULL)
                    put("operatedBy", record.operatedBy)
                    put("reason", record.reason ?: JSONObject.NULL)
                    put("batchNumber", record.batchNumber ?: JSONObject.NULL)
                    put("voucherImages", org.json.JSONArray(record.voucherImages))
                    put("supplierName", record.supplierName ?: JSONObject.NULL)
                    put("timestamp", record.timestamp.toEpochMilli())
                    put("note", record.note ?: JSONObject.NULL)
                    put("shopId", record.shopId ?: JSONObject.NULL)
                    put("relatedOrderId", record.relatedOrderId ?: JSONObject.NULL)
                    put("relatedOrderNumber", record.relatedOrderNumber ?: JSONObject.NULL)
                    put("relatedBatchId", record.relatedBatchId ?: JSONObject.NULL)
                    put("relatedBatchNumber", record.relatedBatchNumber ?: JSONObject.NULL)
                    put("warehouseId", record.warehouseId ?: JSONObject.NULL)
                    put("warehouseName", record.warehouseName ?: JSONObject.NULL)
                    put("warehouseBeforeQuantity", record.warehouseBeforeQuantity ?: JSONObject.NULL)
                    put("warehouseAfterQuantity", record.warehouseAfterQuantity ?: JSONObject.NULL)
                    put("transferId", record.transferId ?: JSONObject.NULL)
                    /**
                     * Line items of multi-product records are nested with their own product,
                     * quantity, unit and nullable unitPrice, matching the item keys the stock
                     * record parser reads.
                     */
                    put("items", org.json.JSONArray().apply {
                        record.items.forEach { item ->
                            put(JSONObject().apply {
                                put("productId", item.productId)
                                put("productName", item.productName)
                                put("productCode", item.productCode ?: JSONObject.NULL)
                                put("quantity", item.quantity)
                                put("unit", item.unit)
                                put("unitPrice", item.unitPrice ?: JSONObject.NULL)
                            })
                        }
                    })
                })
            }
        }

        archiveHelper.addFileToZip(zipOut, "stock_records.json", stockRecordsJson.toString(2).toByteArray())
        // The warehouse snapshot is written only when WarehouseRepository returns one. The
        // operational snapshot is written only when syncLatestDataIfNeeded stored it during this
        // run.
        WarehouseRepository.getBackupSnapshotJson()?.let { warehouseSnapshot ->
            archiveHelper.addFileToZip(zipOut, "warehouse_snapshot.json", warehouseSnapshot.toByteArray())
        }
        operationalBackupSnapshotJson?.let { snapshotJson ->
            archiveHelper.addFileToZip(zipOut, "operational_snapshot.json", snapshotJson.toByteArray())
        }
        // regions.json holds each value of RegionRepository.regions.value as given. On restore
        // validateRequiredBackupEntries compares its length with region_count.
        val regionsJson = org.json.JSONArray().apply {
            regionsAll.forEach { put(it) }
        }
        archiveHelper.addFileToZip(zipOut, "regions.json", regionsJson.toString(2).toByteArray())
        // shop_snapshot.json gathers the whole package in one object tagged with exportType
        // shop_full_package. It holds the owner ids, the current user and a counts block, and it
        // embeds again the arrays already written as separate entries.
        val shopSnapshot = JSONObject().apply {
            put("exportType", "shop_full_package")
            put("backupDate", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
            put("shopId", MerchantApplication.getCurrentShopId() ?: JSONObject.NULL)
            put("userId", MerchantApplication.getCurrentUserId() ?: JSONObject.NULL)
            put("shopName", getShopName())
            put("currentUser", resolveCurrentUserJson() ?: JSONObject.NULL)
            // Most counts are plain list sizes, but agri cases and notes count only entries whose
            // isDeleted is false, while their arrays below include deleted entries too. For
            // example, 5 notes with 2 deleted give a notes count of 3 and a notes array of 5.
            put("counts", JSONObject().apply {
                put("products", products.size)
                put("orders", orders.size)
                put("customers", customers.size)
                put("purchaseBatches", purchaseBatches.size)
                put("stockRecords", stockRecordsScoped.size)
                put("warehouses", WarehouseRepository.warehouses.value.size)
                put("regions", regionsAll.size)
                put("agriServiceCases", agriCases.count { !it.isDeleted })
                put("notes", notesForScope.count { !it.isDeleted })
            })
            put("products", org.json.JSONArray().apply {
                products.forEach { product -> put(serializeProduct(product)) }
            })
            put("purchaseBatches", purchaseBatchesJson)
            // Customers are serialized inline here, not through
            // CustomerRepository.exportCustomersToJson, and include shopId, userId and updatedAt
            // with null values written as JSONObject.NULL.
            put("customers", org.json.JSONArray().apply {
                customers.forEach { customer ->
                    put(JSONObject().apply {
                        put("id", customer.id)
                        put("name", customer.name)
                        put("phone", customer.phone)
                        put("address", customer.address)
                        put("type", customer.type)
                        put("notes", customer.notes)
                        put("hasDebt", customer.hasDebt)
                        put("orderIds", org.json.JSONArray(customer.orderIds))
                        put("avatarUrl", customer.avatarUrl ?: JSONObject.NULL)
                        put("tags", org.json.JSONArray(customer.tags))
                        put("shopId", customer.shopId ?: JSONObject.NULL)
                        put("userId", customer.userId ?: JSONObject.NULL)
                        put("updatedAt", customer.updatedAt)
                    })
                }
            })
            // Orders use serializeOrderSnapshot, which nests items, batches, proofs, receipts,
            // returns, restocks and payments.
            put("orders", org.json.JSONArray().apply {
                orders.forEach { order -> put(serializeOrderSnapshot(order)) }
            })
            put("stockRecords", stockRecordsJson)
            // getBackupSnapshotJson is called again here and its text is parsed with JSONObject,
            // which throws when it is not a JSON object. The same holds for the operational
            // snapshot, and such an error ends the whole backup in createFullBackup's catch.
            WarehouseRepository.getBackupSnapshotJson()?.let { put("warehouseSnapshot", JSONObject(it)) }
            operationalBackupSnapshotJson?.let { put("operationalSnapshot", JSONObject(it)) }
            put("regions", regionsJson)
            put("notes", notesJson)
            put("agriServiceCases", org.json.JSONArray().apply {
                agriCases.forEach { put(serializeAgriServiceCase(it)) }
            })
        }
        archiveHelper.addFileToZip(zipOut, "shop_snapshot.json", shopSnapshot.toString(2).toByteArray())
    }

    /**
     * The resolved workflow, effect and completeness statuses are written under the plain key
     * names, so parseAgriServiceCases reads the resolved values back as the stored statuses.
     * Nested records keep their photos and both product-usage lists, and nullable numbers become
     * JSONObject.NULL.
     */
    private fun serializeAgriServiceCase(case: AgriServiceCase): JSONObject = JSONObject().apply {
        put("id", case.id)
        put("customerId", case.customerId)
        put("customerName", case.customerName)
        put("customerPhone", case.customerPhone)
        put("customerAddress", case.customerAddress)
        put("fieldName", case.fieldName)
        put("cropName", case.cropName)
        put("cropVariety", case.cropVariety)
        put("fieldArea", case.fieldArea)
        put("growthStage", case.growthStage)
        put("issueType", case.issueType)
        put("title", case.title)
        put("status", case.status)
        put("workflowStatus", case.resolvedWorkflowStatus)
        put("effectStatus", case.resolvedEffectStatus)
        put("completenessStatus", case.resolvedCompletenessStatus)
        put("assigneeName", case.assigneeName)
        put("nextFollowUpAt", case.nextFollowUpAt ?: JSONObject.NULL)
        put("records", org.json.JSONArray().apply {
            case.records.forEach { record ->
                put(JSONObject().apply {
                    put("id", record.id)
                    put("serviceTime", record.serviceTime)
                    put("type", record.type)
                    put("description", record.description)
                    put("solution", record.solution)
                    put("feedback", record.feedback)
                    put("result", record.result)
                    put("imageUrls", org.json.JSONArray(record.imageUrls))
                    put("photos", org.json.JSONArray().apply {
                        record.photos.forEach { photo ->
                            put(JSONObject().apply {
                                put("id", photo.id)
                                put("url", photo.url)
                                put("capturedAtDevice", photo.capturedAtDevice)
                                put("receivedAtServer", photo.receivedAtServer ?: JSONObject.NULL)
                                put("address", photo.address)
                                put("addressSource", photo.addressSource)
                                put("latitude", photo.latitude ?: JSONObject.NULL)
                                put("longitude", photo.longitude ?: JSONObject.NULL)
                                put("coordinateType", photo.coordinateType)
                                put("isDeleted", photo.isDeleted)
                                put("stage", photo.stage)
                            })
                        }
                    })
                    put("photoAddress", record.photoAddress)
                    put("photoTakenAt", record.photoTakenAt)
                    put("productIds", org.json.JSONArray(record.productIds))
                    put("productNames", org.json.JSONArray(record.productNames))
                    put("nodeType", record.nodeType)
                    put("operatorName", record.operatorName)
                    put("severity", record.severity)
                    put("affectedScope", record.affectedScope)
                    put("diagnosis", record.diagnosis)
                    put("diagnosisBasis", record.diagnosisBasis)
                    put("recommendationItems", record.recommendationItems.jsonAgriProductUsages())
                    put("actualUsageItems", record.actualUsageItems.jsonAgriProductUsages())
                    put("updatedAt", record.updatedAt)
                    put("isDeleted", record.isDeleted)
                })
            }
        })
        put("shopId", case.shopId ?: JSONObject.NULL)
        put("userId", case.userId ?: JSONObject.NULL)
        put("createdAt", case.createdAt)
        put("updatedAt", case.updatedAt)
        put("isDeleted", case.isDeleted)
    }

    // Turns backup JSON into agri service cases, their service records, product usages and photos,
    // and turns product usages back into JSON.
    fun parseAgriServiceCases(array: JSONArray): List<AgriServiceCase> {
        // Each case is parsed inside its own try. Any Throwable, such as a missing id or a record
        // entry that is not a JSON object, drops that whole case after logging, and mapNotNull
        // keeps the remaining cases in order.
        return (0 until array.length()).mapNotNull { i ->
            try {
                val obj = array.getJSONObject(i)
                val recordsArray = obj.optJSONArray("records") ?: JSONArray()
                AgriServiceCase(
                    id = obj.getString("id"),
                    customerId = obj.optString("customerId"),
                    customerName = obj.optString("customerName"),
                    customerPhone = obj.optString("customerPhone"),
                    customerAddress = obj.optString("customerAddress"),
                    fieldName = obj.optString("fieldName"),
                    cropName = obj.optString("cropName"),
                    cropVariety = obj.optString("cropVariety"),
                    fieldArea = obj.optString("fieldArea"),
                    growthStage = obj.optString("growthStage"),
                    issueType = obj.optString("issueType"),
                    title = obj.optString("title"),
                    status = obj.optString("status", appString(R.string.auto_l10n_fcb979ef0b91)),
                    workflowStatus = obj.optString("workflowStatus"),
                    effectStatus = obj.optString("effectStatus"),
                    completenessStatus = obj.optString("completenessStatus"),
                    assigneeName = obj.optString("assigneeName"),
                    nextFollowUpAt = if (obj.isNull("nextFollowUpAt")) {
                        // isNull is true both for JSON null and for a missing key, so either gives
                        // null. A stored value of 0 or less also becomes null through takeIf.
                        null
                    } else {
                        obj.optLong("nextFollowUpAt").takeIf { it > 0L }
                    },
                    records = (0 until recordsArray.length()).map { recordIndex ->
                        val record = recordsArray.getJSONObject(recordIndex)
                        // Records are mapped with map rather than mapNotNull, so one bad record
                        // ends the whole case in the catch. photoTakenAt and updatedAt fall back
                        // to serviceTime: a record with serviceTime 1000 and neither field gets
                        // 1000 for both.
                        AgriServiceRecord(
                            id = record.getString("id"),
                            serviceTime = record.optLong("serviceTime"),
                            type = record.optString("type", "跟进"),
                            description = record.optString("description"),
                            solution = record.optString("solution"),
                            feedback = record.optString("feedback"),
                            result = record.optString("result", "继续观察"),
                            imageUrls = record.optJSONArray("imageUrls").jsonStringList(),
                            photos = record.optJSONArray("photos").jsonAgriServicePhotos(),
                            photoAddress = record.optString("photoAddress"),
                            photoTakenAt = record.optLong(
                                "photoTakenAt",
                                record.optLong("serviceTime")
                            ),
                            productIds = record.optJSONArray("productIds").jsonStringList(),
                            productNames = record.optJSONArray("productNames").jsonStringList(),
                            nodeType = record.optString("nodeType"),
                            operatorName = record.optString("operatorName"),
                            severity = record.optString("severity"),
                            affectedScope = record.optString("affectedScope"),
                            diagnosis = record.optString("diagnosis"),
                            diagnosisBasis = record.optString("diagnosisBasis"),
                            recommendationItems = record.optJSONArray(
                                "recommendationItems"
                            ).jsonAgriProductUsages(),
                            actualUsageItems = record.optJSONArray("actualUsageItems").jsonAgriProductUsages(),
                            updatedAt = record.optLong(
                                "updatedAt",
                                record.optLong("serviceTime")
                            ),
                            isDeleted = record.optBoolean("isDeleted")
                        )
                    },
                    shopId = obj.optString("shopId").takeIf { it.isNotBlank() && it != "null" },
                    userId = obj.optString("userId").takeIf { it.isNotBlank() && it != "null" },
                    createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                    updatedAt = obj.optLong("updatedAt", System.currentTimeMillis()),
                    isDeleted = obj.optBoolean("isDeleted")
                )
            } catch (e: Throwable) {
                // Catching Throwable also covers errors raised while building the model objects.
                // The case is logged and null is returned for it.
                Log.e(TAG, "恢复农技服务档案失败", e)
                null
            }
        }
    }

    /**
     * Returns the non-blank strings of a possibly null array, and a null array gives an empty
     * list. The same helper serves imageUrls, productIds and productNames.
     */
    private fun JSONArray?.jsonStringList(): List<String> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { index ->
            optString(index).takeIf { it.isNotBlank() }
        }
    }

    /**
     * Writes each usage with all of its fields, with quantity, safetyIntervalDays and
     * stockRecordId as JSONObject.NULL when null. The JSONArray? overload below reads the same
     * keys back.
     */
    private fun List<AgriServiceProductUsage>.jsonAgriProductUsages(): JSONArray {
        return JSONArray().apply {
            this@jsonAgriProductUsages.forEach { usage ->
                put(
                    JSONObject().apply {
                        put("id", usage.id)
                        put("productId", usage.productId)
                        put("productName", usage.productName)
                        put("quantity", usage.quantity ?: JSONObject.NULL)
                        put("unit", usage.unit)
                        put("dosage", usage.dosage)
                        put("waterVolume", usage.waterVolume)
                        put("serviceArea", usage.serviceArea)
                        put("applicationMethod", usage.applicationMethod)
                        put("batchNumber", usage.batchNumber)
                        put("safetyIntervalDays", usage.safetyIntervalDays ?: JSONObject.NULL)
                        put("notes", usage.notes)
                        put("stockRecordId", usage.stockRecordId ?: JSONObject.NULL)
                    }
                )
            }
        }
    }

    /**
     * A null array gives an empty list, and a usage that is not an object is skipped through the
     * catch. quantity and safetyIntervalDays stay null for JSON null or a missing key, and
     * stockRecordId drops blank values and the text null. A usage at index 2 with productId p9 and
     * no id gets the id usage-2-p9.
     */
    private fun JSONArray?.jsonAgriProductUsages(): List<AgriServiceProductUsage> {
        val usages = this ?: return emptyList()
        return (0 until usages.length()).mapNotNull { index ->
            try {
                val usage = usages.getJSONObject(index)
                AgriServiceProductUsage(
                    // Entries without an id get one built from their position and product
                    id = usage.optString("id").ifBlank {
                        "usage-$index-${usage.optString("productId")}"
                    },
                    productId = usage.optString("productId"),
                    productName = usage.optString("productName"),
                    quantity = if (usage.isNull("quantity")) {
                        null
                    } else {
                        usage.optDouble("quantity")
                    },
                    unit = usage.optString("unit"),
                    dosage = usage.optString("dosage"),
                    waterVolume = usage.optString("waterVolume"),
                    serviceArea = usage.optString("serviceArea"),
                    applicationMethod = usage.optString("applicationMethod"),
                    batchNumber = usage.optString("batchNumber"),
                    safetyIntervalDays = if (usage.isNull("safetyIntervalDays")) {
                        null
                    } else {
                        usage.optInt("safetyIntervalDays")
                    },
                    notes = usage.optString("notes"),
                    stockRecordId = usage.optString("stockRecordId").takeIf(String::isNotBlank)
                        ?.takeUnless { it == "null" }
                )
            } catch (_: Throwable) {
                null
            }
        }
    }

    /**
     * url is required: getString throws when it is missing, and the catch drops only that photo.
     * Without an id, index 0 with url a.jpg gets legacy-0-a.jpg. A receivedAtServer of 0 or less
     * becomes null, and addressSource and stage default to SERVICE_ADDRESS and UNSPECIFIED.
     */
    private fun JSONArray?.jsonAgriServicePhotos(): List<AgriServicePhoto> {
        val photos = this ?: return emptyList()
        return (0 until photos.length()).mapNotNull { index ->
            try {
                val photo = photos.getJSONObject(index)
                AgriServicePhoto(
                    // Older backups may lack photo ids; derive one from position and url
                    id = photo.optString("id").ifBlank {
                        "legacy-$index-${photo.optString("url")}"
                    },
                    url = photo.getString("url"),
                    capturedAtDevice = photo.optLong("capturedAtDevice"),
                    receivedAtServer = if (photo.isNull("receivedAtServer")) {
                        null
                    } else {
                        photo.optLong("receivedAtServer").takeIf { it > 0L }
                    },
                    address = photo.optString("address"),
                    addressSource = photo.optString("addressSource", "SERVICE_ADDRESS"),
                    latitude = if (photo.isNull("latitude")) null else photo.optDouble("latitude"),
                    longitude = if (photo.isNull("longitude")) {
                        null
                    } else {
                        photo.optDouble("longitude")
                    },
                    coordinateType = photo.optString("coordinateType"),
                    isDeleted = photo.optBoolean("isDeleted", false),
                    stage = photo.optString("stage", "UNSPECIFIED")
                )
            } catch (_: Throwable) {
                null
            }
        }
    }

    /**
     * Produces the full nested order used in shop_snapshot.json: items, delivery batches with
     * their items and proofs, paper receipts, return records with items and proofs, restock
     * records and payment records. Enum fields are written by name, and delivery times as epoch
     * milliseconds or JSONObject.NULL.
     */
    private fun serializeOrderSnapshot(order: Order): JSONObject {
        return JSONObject().apply {
            put("id", order.id)
            put("orderNumber", order.orderNumber)
            put("customerId", order.customerId)
            put("customerName", order.customerName)
            put("customerPhone", order.customerPhone)
            put("address", order.address)
            put("totalAmount", order.totalAmount)
            put("status", order.status.name)
            put("createdAt", order.createdAt)
            put("updatedAt", order.updatedAt ?: JSONObject.NULL)
            put("remarks", order.remarks)
            put("paymentStatus", order.paymentStatus.name)
            put("paymentMethod", order.paymentMethod.name)
            put("storeName", order.storeName)
            put("payStatus", order.payStatus)
            put("paidAmount", order.paidAmount ?: JSONObject.NULL)
            put("shopId", order.shopId ?: JSONObject.NULL)
            put("userId", order.userId ?: JSONObject.NULL)
            put("isDeleted", order.isDeleted)

            val itemsArray = JSONArray()
            order.items.forEach { item ->
                itemsArray.put(JSONObject().apply {
                    put("id", item.id)
                    put("productId", item.productId)
                    put("productName", item.productName)
                    put("price", item.price)
                    put("quantity", item.quantity)
                    put("unit", item.unit)
                    put("subTotal", item.subTotal)
                })
            }
            put("items", itemsArray)

            val batchesArray = JSONArray()
            order.deliveryBatches.forEach { batch ->
                batchesArray.put(JSONObject().apply {
                    put("id", batch.id)
                    put("batchNumber", batch.batchNumber)
                    put("orderId", batch.orderId)
                    put("deliveryStatus", batch.deliveryStatus.name)
                    put("deliveryPerson", batch.deliveryPerson ?: JSONObject.NULL)
                    put("deliveryTime", batch.deliveryTime?.toEpochMilli() ?: JSONObject.NULL)
                    put("actualDeliveryTime", batch.actualDeliveryTime?.toEpochMilli() ?: JSONObject.NULL)
                    put("remarks", batch.remarks)
                    put("deliveryRemarks", batch.deliveryRemarks)
                    put("taskId", batch.taskId ?: JSONObject.NULL)
                    put("signatureImageUrl", batch.signatureImageUrl ?: JSONObject.NULL)
                    put("destinationAddress", batch.destinationAddress)
                    put("customerName", batch.customerName)
                    put("customerPhone", batch.customerPhone)

                    val batchItemsArray = JSONArray()
                    batch.items.forEach { batchItem ->
                        batchItemsArray.put(JSONObject().apply {
                            put("id", batchItem.id)
                            put("productId", batchItem.productId)
                            put("productName", batchItem.productName)
                            put("price", batchItem.price)
                            put("quantity", batchItem.quantity)
                            put("unit", batchItem.unit)
                            put("subTotal", batchItem.subTotal)
                        })
                    }
                    put("items", batchItemsArray)

                    val proofsArray = JSONArray()
                    batch.deliveryProofs.forEach { proof ->
                        proofsArray.put(JSONObject().apply {
                            put("id", proof.id)
                            put("batchId", proof.batchId)
                            put("photoUrl", proof.photoUrl)
                            put("uploadTime", proof.uploadTime)
                            put("location", proof.location)
                            put("note", proof.note ?: JSONObject.NULL)
                            put("type", proof.type ?: JSONObject.NULL)
                        })
                    }
                    put("deliveryProofs", proofsArray)
                })
            }
            put("deliveryBatches", batchesArray)

            // Paper receipts keep their photoUri text as stored on the device, while the image
            // itself is archived separately under paper_receipts/ by backupPaperReceiptImages.
            val receiptsArray = JSONArray()
            order.paperReceipts.forEach { receipt ->
                receiptsArray.put(JSONObject().apply {
                    put("id", receipt.id)
                    put("photoUri", receipt.photoUri)
                    put("uploadDate", receipt.uploadDate)
                    put("description", receipt.description)
                    put("orderId", receipt.orderId)
                })
            }
            put("paperReceipts", receiptsArray)

            val returnsArray = JSONArray()
            for (record in order.returnRecords) {
                returnsArray.put(JSONObject().apply {
                    put("id", record.id)
                    put("orderId", record.orderId)
                    put("createdAt", record.createdAt)
                    put("remark", record.remark)

                    val returnItemsArray = JSONArray()
                    for (item in record.items) {
                        returnItemsArray.put(JSONObject().apply {
                            put("orderItemId", item.orderItemId)
                            put("productName", item.productName)
                            put("quantity", item.quantity)
                            put("unit", item.unit)
                        })
                    }
                    put("items", returnItemsArray)

                    val returnProofsArray = JSONArray()
                    for (proof in record.proofs) {
                        returnProofsArray.put(JSONObject().apply {
                            put("id", proof.id)
                            put("photoUrl", proof.photoUrl)
                            put("uploadTime", proof.uploadTime)
                            put("note", proof.note)
                        })
                    }
                    put("proofs", returnProofsArray)
                })
            }
            put("returnRecords", returnsArray)

            val restocksArray = JSONArray()
            for (record in order.restockRecords) {
                restocksArray.put(JSONObject().apply {
                    put("id", record.id)
                    put("orderId", record.orderId)
                    put("createdAt", record.createdAt)

                    val restockItemsArray = JSONArray()
                    for (item in record.items) {
                        restockItemsArray.put(JSONObject().apply {
                            put("orderItemId", item.orderItemId)
                            put("productName", item.productName)
                            put("quantity", item.quantity)
                            put("unit", item.unit)
                            put("price", item.price)
                        })
                    }
                    put("items", restockItemsArray)
                })
            }
            put("restockRecords", restocksArray)

            val paymentsArray = JSONArray()
            for (record in order.paymentRecords) {
                paymentsArray.put(JSONObject().apply {
                    put("id", record.id)
                    put("orderId", record.orderId)
                    put("type", record.type.name)
                    put("amount", record.amount)
                    put("paymentMethod", record.paymentMethod.name)
                    put("occurredAt", record.occurredAt)
                    put("note", record.note)
                    put("proofUrl", record.proofUrl ?: JSONObject.NULL)
                    put("operatorId", record.operatorId ?: JSONObject.NULL)
                    put("operatorName", record.operatorName)
                    put("createdAt", record.createdAt)
                    put("updatedAt", record.updatedAt)
                    put("isDeleted", record.isDeleted)
                })
            }
            put("paymentRecords", paymentsArray)
        }
    }

    /**
     * The auth repository is reached through a Hilt entry point on the application context. No
     * signed-in user returns null, which the snapshot stores as JSONObject.NULL. Any exception,
     * for example from the entry point lookup, is logged and also gives null, so a missing user
     * does not stop the backup.
     */
    private fun resolveCurrentUserJson(): JSONObject? {
        return try {
            val user = EntryPointAccessors.fromApplication(
                context.applicationContext,
                AuthRepositoryEntryPoint::class.java
            ).authRepository().currentUser.value ?: return null
            JSONObject().apply {
                put("id", user.id)
                put("email", user.email)
                put("username", user.username ?: JSONObject.NULL)
                put("displayName", user.displayName ?: JSONObject.NULL)
                put("avatarUrl", user.avatarUrl ?: JSONObject.NULL)
                put("phone", user.phone ?: JSONObject.NULL)
                put("businessName", user.businessName ?: JSONObject.NULL)
                put("businessType", user.businessType ?: JSONObject.NULL)
                put("wechatOpenId", user.wechatOpenId ?: JSONObject.NULL)
                put("wechatUnionId", user.wechatUnionId ?: JSONObject.NULL)
                put("createdAt", user.createdAt.toEpochMilli())
                put("lastLoginAt", user.lastLoginAt.toEpochMilli())
                put("isEmailVerified", user.isEmailVerified)
                put("isActive", user.isActive)
                put("realName", user.realName ?: JSONObject.NULL)
                put("position", user.position)
            }
        } catch (e: Exception) {
            Log.e("BackupRestoreManager", "获取当前用户信息失败", e)
            null
        }
    }

    /**
     * Used for both purchase_batches.json and shop_snapshot.json.
     * parsePurchaseBatchesFromJsonArray reads the same keys back, including the soft-delete fields
     * deletedAt, deletedBy and deleteReason.
     */
    internal fun serializePurchaseBatch(batch: PurchaseBatch): JSONObject {
        return JSONObject().apply {
            put("id", batch.id)
            put("batchNumber", batch.batchNumber)
            put("productId", batch.productId)
            put("productName", batch.productName)
            put("productCode", batch.productCode ?: JSONObject.NULL)
            put("quantity", batch.quantity)
            put("unitCost", batch.unitCost)
            put("totalCost", batch.totalCost)
            put("remainingQuantity", batch.remainingQuantity)
            put("unit", batch.unit)
            put("supplierName", batch.supplierName ?: JSONObject.NULL)
            put("supplierPhone", batch.supplierPhone ?: JSONObject.NULL)
            put("externalOrderNumber", batch.externalOrderNumber ?: JSONObject.NULL)
            put("manufacturer", batch.manufacturer ?: JSONObject.NULL)
            put("productionLicenseNumber", batch.productionLicenseNumber ?: JSONObject.NULL)
            put("specification", batch.specification ?: JSONObject.NULL)
            put("productionDateOrLot", batch.productionDateOrLot ?: JSONObject.NULL)
            put("sourceSystem", batch.sourceSystem ?: JSONObject.NULL)
            put("importBatchId", batch.importBatchId ?: JSONObject.NULL)
            put("affectsInventory", batch.affectsInventory)
            put("purchaseDate", batch.purchaseDate)
            put("expiryDate", batch.expiryDate ?: JSONObject.NULL)
            put("voucherImages", JSONArray(batch.voucherImages))
            put("operatedBy", batch.operatedBy)
            put("note", batch.note ?: JSONObject.NULL)
            put("shopId", batch.shopId ?: JSONObject.NULL)
            put("warehouseId", batch.warehouseId ?: JSONObject.NULL)
            put("warehouseName", batch.warehouseName ?: JSONObject.NULL)
            put("createdAt", batch.createdAt)
            put("updatedAt", batch.updatedAt)
            put("isDeleted", batch.isDeleted)
            put("deletedAt", batch.deletedAt ?: JSONObject.NULL)
            put("deletedBy", batch.deletedBy ?: JSONObject.NULL)
            put("deleteReason", batch.deleteReason ?: JSONObject.NULL)
        }
    }

    /**
     * The category and pesticide subcategory are written by enum name, and
     * parseProductsFromJsonArray maps an unknown name back to OTHER and to null respectively. Each
     * optional field is written as JSONObject.NULL instead of being left out, so every product
     * object has the same keys.
     */
    internal fun serializeProduct(product: Product): JSONObject {
        return JSONObject().apply {
            put("id", product.id)
            put("name", product.name)
            put("description", product.description)
            put("price", product.price)
            put("unit", product.unit)
            put("category", product.category.name)
            put("pesticideSubcategory", product.pesticideSubcategory?.name ?: JSONObject.NULL)
            put("seedSubcategory", product.seedSubcategory ?: JSONObject.NULL)
            put("stock", product.stock)
            put("orderStock", product.orderStock)
            put("imageUrl", product.imageUrl ?: JSONObject.NULL)
            put("imageUri", product.imageUri ?: JSONObject.NULL)
            put("isPopular", product.isPopular)
            put("productCode", product.productCode ?: JSONObject.NULL)
            put("specification", product.specification ?: JSONObject.NULL)
            put("weight", product.weight ?: JSONObject.NULL)
            put("costPrice", product.costPrice ?: JSONObject.NULL)
            put("nutrientContent", product.nutrientContent ?: JSONObject.NULL)
            put("growthCycle", product.growthCycle ?: JSONObject.NULL)
            put("accumulatedTemperature", product.accumulatedTemperature ?: JSONObject.NULL)
            put("brand", product.brand ?: JSONObject.NULL)
            put("registrationNumber", product.registrationNumber ?: JSONObject.NULL)
            put("registrant", product.registrant ?: JSONObject.NULL)
            put("manufacturer", product.manufacturer ?: JSONObject.NULL)
            put("productionLicenseNumber", product.productionLicenseNumber ?: JSONObject.NULL)
            put("applicationScope", product.applicationScope ?: JSONObject.NULL)
            put("salesStatus", product.salesStatus)
            put("baseUnit", product.baseUnit ?: JSONObject.NULL)
            put("outerUnit", product.outerUnit ?: JSONObject.NULL)
            put("unitsPerOuterPackage", product.unitsPerOuterPackage ?: JSONObject.NULL)
            put("pricePending", product.pricePending)
            put("sourceSystem", product.sourceSystem ?: JSONObject.NULL)
            put("importBatchId", product.importBatchId ?: JSONObject.NULL)
            put("activeIngredients", JSONArray(product.activeIngredients))
            put("totalContent", product.totalContent ?: JSONObject.NULL)
            put("formulation", product.formulation ?: JSONObject.NULL)
            put("toxicity", product.toxicity ?: JSONObject.NULL)
            put("catalogProductId", product.catalogProductId ?: JSONObject.NULL)
            put("catalogVerifiedAt", product.catalogVerifiedAt ?: JSONObject.NULL)
            put("lowStockThreshold", product.lowStockThreshold)
            put("criticalStockThreshold", product.criticalStockThreshold)
            put("shopId", product.shopId ?: JSONObject.NULL)
            put("userId", product.userId ?: JSONObject.NULL)
            put("updatedAt", product.updatedAt)
            put("stockUpdatedAt", product.stockUpdatedAt)
            put("isDeleted", product.isDeleted)
        }
    }

    /**
     * The current shop and user ids are read once per call, so every product is checked against
     * the same pair even if the session changes while filtering.
     */
    fun productsForCurrentScope(): List<Product> {
        val currentShopId = MerchantApplication.getCurrentShopId()
        val currentUserId = MerchantApplication.getCurrentUserId()
        return ProductRepository.getAllProductsUnfiltered().filter { p ->
            belongsToCurrentScope(p.shopId, p.userId, currentShopId, currentUserId)
        }
    }

    /**
     * Orders use the same rule as products, applied to each order's shopId and userId.
     */
    fun ordersForCurrentScope(): List<Order> {
        val currentShopId = MerchantApplication.getCurrentShopId()
        val currentUserId = MerchantApplication.getCurrentUserId()
        return OrderRepository.getAllOrdersUnfiltered().filter { o ->
            belongsToCurrentScope(o.shopId, o.userId, currentShopId, currentUserId)
        }
    }

    fun customersForCurrentScope(): List<Customer> {
        val currentShopId = MerchantApplication.getCurrentShopId()
        val currentUserId = MerchantApplication.getCurrentUserId()
        return CustomerRepository.getAllCustomersUnfiltered().filter { c ->
            belongsToCurrentScope(c.shopId, c.userId, currentShopId, currentUserId)
        }
    }

    /**
     * Batches have no user check. With a current shop id, only exact shop matches pass; with a
     * blank or null shop id, every batch passes, including batches of other shops.
     */
    fun purchaseBatchesForCurrentScope(): List<PurchaseBatch> {
        val currentShopId = MerchantApplication.getCurrentShopId()
        return PurchaseBatchRepository.getAllBatchesUnfiltered().filter { b ->
            currentShopId.isNullOrBlank() || b.shopId == currentShopId
        }
    }

    /**
     * Stock records follow the same shop-only rule as purchase batches.
     */
    private fun stockRecordsForCurrentScope(): List<StockRecord> {
        val currentShopId = MerchantApplication.getCurrentShopId()
        return StockRepository.getAllRecordsUnfiltered().filter { r ->
            currentShopId.isNullOrBlank() || r.shopId == currentShopId
        }
    }

    // A record is in scope if it belongs to the current shop, or has no shop and belongs to the current user.
    private fun belongsToCurrentScope(
        recordShopId: String?,
        recordUserId: String?,
        currentShopId: String?,
        currentUserId: String?
    ): Boolean {
        // Example with current shop S1 and user U1: records (S1, anyone) and (no shop, U1) pass,
        // and (S2, U1) fails. With no shop but user U1, only (no shop, U1) passes. With neither id
        // set, only records that have neither id pass.
        return when {
            !currentShopId.isNullOrBlank() -> {
                recordShopId == currentShopId ||
                        (recordShopId.isNullOrBlank() && !currentUserId.isNullOrBlank() && recordUserId == currentUserId)
            }
            !currentUserId.isNullOrBlank() -> {
                recordShopId.isNullOrBlank() && recordUserId == currentUserId
            }
            else -> recordShopId.isNullOrBlank() && recordUserId.isNullOrBlank()
        }
    }

    /**
     * Entries that are not objects or lack a non-blank id are skipped, and tags and orderIds keep
     * only non-blank strings. For example, an entry with id c1 and tags vip and an empty string
     * gives customer c1 with the single tag vip, the default type literal, and updatedAt set to
     * the parse time when it is missing.
     */
    fun parseCustomersFromJsonArray(customersArray: JSONArray): List<Customer> {
        val importedCustomers = mutableListOf<Customer>()
        val currentShopId = MerchantApplication.getCurrentShopId()
        val currentUserId = MerchantApplication.getCurrentUserId()
        
        for (i in 0 until customersArray.length()) {
            val cJson = customersArray.optJSONObject(i) ?: continue
            val id = cJson.optString("id").takeIf { it.isNotBlank() } ?: continue
            
            val tagsList = mutableListOf<String>()
            val tagsJson = cJson.optJSONArray("tags")
            if (tagsJson != null) {
                for (j in 0 until tagsJson.length()) {
                    val tag = tagsJson.optString(j)
                    if (tag.isNotBlank()) tagsList.add(tag)
                }
            }
            
            val orderIdsList = mutableListOf<String>()
            val orderIdsJson = cJson.optJSONArray("orderIds")
            if (orderIdsJson != null) {
                for (j in 0 until orderIdsJson.length()) {
                    val orderId = orderIdsJson.optString(j)
                    if (orderId.isNotBlank()) orderIdsList.add(orderId)
                }
            }
            
            // Missing shop/user ids fall back to the current scope
            val customer = Customer(
                id = id,
                name = cJson.optString("name"),
                phone = cJson.optString("phone"),
                address = cJson.optString("address"),
                type = cJson.optString("type", "零售户"),
                notes = cJson.optString("notes"),
                hasDebt = cJson.optBoolean("hasDebt", false),
                orderIds = orderIdsList,
                avatarUrl = cJson.optString("avatarUrl").takeIf { it.isNotBlank() && it != "null" },
                tags = tagsList,
                shopId = cJson.optString("shopId").takeIf { it.isNotBlank() && it != "null" } ?: currentShopId,
                userId = cJson.optString("userId").takeIf { it.isNotBlank() && it != "null" } ?: currentUserId,
                updatedAt = cJson.optLong("updatedAt", System.currentTimeMillis()),
                isDeleted = cJson.optBoolean("isDeleted", false)
            )
            importedCustomers.add(customer)
        }
        return importedCustomers
    }

    /**
     * Applies the same three-way rule as belongsToCurrentScope, written out inline on each note's
     * shopId and userId.
     */
    private fun notesForCurrentScope(): List<Note> {
        val currentShopId = MerchantApplication.getCurrentShopId()
        val currentUserId = MerchantApplication.getCurrentUserId()
        return NoteRepository.getAllNotesUnfiltered().filter { n ->
            when {
                !currentShopId.isNullOrBlank() -> {
                    n.shopId == currentShopId ||
                            (n.shopId.isNullOrBlank() && !currentUserId.isNullOrBlank() && n.userId == currentUserId)
                }
                !currentUserId.isNullOrBlank() -> {
                    n.shopId.isNullOrBlank() && n.userId == currentUserId
                }
                else -> n.shopId.isNullOrBlank() && n.userId.isNullOrBlank()
            }
        }
    }

    /**
     * Key set matches what parseNotesFromJsonArray reads, with null owner ids written as
     * JSONObject.NULL.
     */
    private fun serializeNote(note: Note): JSONObject {
        return JSONObject().apply {
            put("id", note.id)
            put("title", note.title)
            put("content", note.content)
            put("isPinned", note.isPinned)
            put("shopId", note.shopId ?: JSONObject.NULL)
            put("userId", note.userId ?: JSONObject.NULL)
            put("createdAt", note.createdAt)
            put("updatedAt", note.updatedAt)
            put("isDeleted", note.isDeleted)
        }
    }

    /**
     * Returns null when the key is missing or JSON null. optDouble returns NaN for text that is
     * not a number instead of throwing, so such a value yields NaN rather than null.
     */
    private fun JSONObject.optDoubleValueOrNull(key: String): Double? {
        return if (has(key) && !isNull(key)) {
            runCatching { optDouble(key) }.getOrNull()
        } else {
            null
        }
    }

    /**
     * Rebuilds model objects from the JSON arrays of a backup. Each parser returns a new list in input
     * order, and any array entry that is not a JSON object is skipped.
     */
    // ==========================================
    // JSON BACKUP & RESTORE
    // ==========================================

    internal fun parseProductsFromJsonArray(productsArray: JSONArray): List<Product> {
        // Each product object must carry id and name. getString throws JSONException when either
        // is missing, and nothing in this function catches it, so the exception leaves the whole
        // call.
        val list = mutableListOf<Product>()
        val activeShopId = MerchantApplication.getCurrentShopId()
        val activeUserId = MerchantApplication.getCurrentUserId()

        for (i in 0 until productsArray.length()) {
            val obj = productsArray.optJSONObject(i) ?: continue
            // A missing category or a name that is not in ProductCategory falls back to OTHER. A
            // pesticide subcategory name that is not in the enum becomes null in the same way.
            val catRaw = obj.optString("category", "OTHER")
            val cat = runCatching {
                ProductCategory.valueOf(catRaw)
            }.getOrDefault(ProductCategory.OTHER)

            // Defaults for missing keys are price 0.0, stock 0, orderStock -1, lowStockThreshold
            // 10 and criticalStockThreshold 3. unitsPerOuterPackage and catalogVerifiedAt are kept
            // only when present, not JSON null and above 0, so 0 becomes null. Blank text and the
            // text null, which optString returns for JSONObject.NULL, both count as absent.
            list.add(
                Product(
                    id = obj.getString("id"),
                    name = obj.getString("name"),
                    description = obj.optString("description", ""),
                    price = obj.optDouble("price", 0.0),
                    unit = obj.optString("unit", "袋"),
                    category = cat,
                    pesticideSubcategory = obj.optString("pesticideSubcategory")
                        .takeIf { it.isNotBlank() && it != "null" }
                        ?.let { value -> runCatching { PesticideSubcategory.valueOf(value) }.getOrNull() },
                    seedSubcategory = obj.optString("seedSubcategory").takeIf { it.isNotBlank() && it != "null" },
                    stock = obj.optInt("stock", 0),
                    orderStock = obj.optInt("orderStock", -1),
                    imageUrl = obj.optString("imageUrl").takeIf { it.isNotBlank() && it != "null" },
                    imageUri = obj.optString("imageUri").takeIf { it.isNotBlank() && it != "null" },
                    isPopular = obj.optBoolean("isPopular", false),
                    productCode = obj.optString("productCode").takeIf { it.isNotBlank() && it != "null" },
                    specification = obj.optString("specification").takeIf { it.isNotBlank() && it != "null" },
                    weight = obj.optDoubleValueOrNull("weight"),
                    costPrice = obj.optDoubleValueOrNull("costPrice"),
                    nutrientContent = obj.optString("nutrientContent").takeIf { it.isNotBlank() && it != "null" },
                    growthCycle = obj.optString("growthCycle").takeIf { it.isNotBlank() && it != "null" },
                    accumulatedTemperature = obj.optString("accumulatedTemperature").takeIf { it.isNotBlank() && it != "null" },
                    brand = obj.optString("brand").takeIf { it.isNotBlank() && it != "null" },
                    registrationNumber = obj.optString("registrationNumber").takeIf { it.isNotBlank() && it != "null" },
                    registrant = obj.optString("registrant").takeIf { it.isNotBlank() && it != "null" },
                    manufacturer = obj.optString("manufacturer").takeIf { it.isNotBlank() && it != "null" },
                    productionLicenseNumber = obj.optString("productionLicenseNumber").takeIf { it.isNotBlank() && it != "null" },
                    applicationScope = obj.optString("applicationScope").takeIf { it.isNotBlank() && it != "null" },
                    salesStatus = obj.optString("salesStatus", "ACTIVE"),
                    baseUnit = obj.optString("baseUnit").takeIf { it.isNotBlank() && it != "null" },
                    outerUnit = obj.optString("outerUnit").takeIf { it.isNotBlank() && it != "null" },
                    unitsPerOuterPackage = obj.optInt("unitsPerOuterPackage")
                        .takeIf { obj.has("unitsPerOuterPackage") && !obj.isNull("unitsPerOuterPackage") && it > 0 },
                    pricePending = obj.optBoolean("pricePending", false),
                    sourceSystem = obj.optString("sourceSystem").takeIf { it.isNotBlank() && it != "null" },
                    importBatchId = obj.optString("importBatchId").takeIf { it.isNotBlank() && it != "null" },
                    activeIngredients = obj.optJSONArray("activeIngredients")?.let { array ->
                        (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
                    }.orEmpty(),
                    totalContent = obj.optString("totalContent").takeIf { it.isNotBlank() && it != "null" },
                    formulation = obj.optString("formulation").takeIf { it.isNotBlank() && it != "null" },
                    toxicity = obj.optString("toxicity").takeIf { it.isNotBlank() && it != "null" },
                    catalogProductId = obj.optString("catalogProductId").takeIf { it.isNotBlank() && it != "null" },
                    catalogVerifiedAt = obj.optLong("catalogVerifiedAt")
                        .takeIf { obj.has("catalogVerifiedAt") && !obj.isNull("catalogVerifiedAt") && it > 0L },
                    lowStockThreshold = obj.optInt("lowStockThreshold", 10),
                    criticalStockThreshold = obj.optInt("criticalStockThreshold", 3),
                    shopId = obj.optString("shopId").takeIf { it.isNotBlank() && it != "null" } ?: activeShopId,
                    userId = obj.optString("userId").takeIf { it.isNotBlank() && it != "null" } ?: activeUserId,
                    updatedAt = obj.optLong("updatedAt", System.currentTimeMillis()),
                    stockUpdatedAt = obj.optLong("stockUpdatedAt", System.currentTimeMillis()),
                    isDeleted = obj.optBoolean("isDeleted", false)
                )
            )
        }
        return list
    }

    /**
     * Defaults are an unpinned, undeleted note with timestamps set to the time of parsing, and
     * owner ids fall back to the current session when missing.
     */
    internal fun parseNotesFromJsonArray(notesArray: JSONArray): List<Note> {
        val list = mutableListOf<Note>()
        val activeShopId = MerchantApplication.getCurrentShopId()
        val activeUserId = MerchantApplication.getCurrentUserId()
        for (i in 0 until notesArray.length()) {
            val obj = notesArray.optJSONObject(i) ?: continue
            // Notes without an id are skipped
            val id = obj.optString("id").takeIf { it.isNotBlank() } ?: continue
            list.add(
                Note(
                    id = id,
                    title = obj.optString("title"),
                    content = obj.optString("content"),
                    isPinned = obj.optBoolean("isPinned", false),
                    shopId = obj.optString("shopId").takeIf { it.isNotBlank() && it != "null" } ?: activeShopId,
                    userId = obj.optString("userId").takeIf { it.isNotBlank() && it != "null" } ?: activeUserId,
                    createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                    updatedAt = obj.optLong("updatedAt", System.currentTimeMillis()),
                    isDeleted = obj.optBoolean("isDeleted", false)
                )
            )
        }
        return list
    }

    /**
     * id and productId are read with getString and throw out of the function when missing. A blank
     * batchNumber becomes RESTORE-<position + 1>, so the third entry gives RESTORE-3.
     * remainingQuantity defaults to quantity, updatedAt to createdAt, and affectsInventory to
     * true. Only shopId falls back to the session; warehouse fields stay null.
     */
    internal fun parsePurchaseBatchesFromJsonArray(batchesArray: JSONArray): List<PurchaseBatch> {
        val activeShopId = MerchantApplication.getCurrentShopId()
        val list = mutableListOf<PurchaseBatch>()
        for (i in 0 until batchesArray.length()) {
            val obj = batchesArray.optJSONObject(i) ?: continue
            val voucherImages = mutableListOf<String>()
            val imagesArray = obj.optJSONArray("voucherImages") ?: JSONArray()
            for (j in 0 until imagesArray.length()) {
                val path = imagesArray.optString(j)
                if (path.isNotBlank()) {
                    voucherImages.add(path)
                }
            }
            list.add(
                PurchaseBatch(
                    id = obj.getString("id"),
                    batchNumber = obj.optString("batchNumber").ifBlank { "RESTORE-${i + 1}" },
                    productId = obj.getString("productId"),
                    productName = obj.optString("productName"),
                    productCode = obj.optString("productCode").takeIf { it.isNotBlank() && it != "null" },
                    quantity = obj.optInt("quantity", 0),
                    unitCost = obj.optDouble("unitCost", 0.0),
                    totalCost = obj.optDouble("totalCost", 0.0),
                    remainingQuantity = obj.optInt("remainingQuantity", obj.optInt("quantity", 0)),
                    unit = obj.optString("unit", "件"),
                    supplierName = obj.optString("supplierName").takeIf { it.isNotBlank() && it != "null" },
                    supplierPhone = obj.optString("supplierPhone").takeIf { it.isNotBlank() && it != "null" },
                    externalOrderNumber = obj.optString("externalOrderNumber").takeIf { it.isNotBlank() && it != "null" },
                    manufacturer = obj.optString("manufacturer").takeIf { it.isNotBlank() && it != "null" },
                    productionLicenseNumber = obj.optString("productionLicenseNumber").takeIf { it.isNotBlank() && it != "null" },
                    specification = obj.optString("specification").takeIf { it.isNotBlank() && it != "null" },
                    productionDateOrLot = obj.optString("productionDateOrLot").takeIf { it.isNotBlank() && it != "null" },
                    sourceSystem = obj.optString("sourceSystem").takeIf { it.isNotBlank() && it != "null" },
                    importBatchId = obj.optString("importBatchId").takeIf { it.isNotBlank() && it != "null" },
                    affectsInventory = obj.optBoolean("affectsInventory", true),
                    purchaseDate = obj.optLong("purchaseDate", System.currentTimeMillis()),
                    expiryDate = obj.optLong("expiryDate").takeIf { obj.has("expiryDate") && !obj.isNull("expiryDate") && it > 0L },
                    voucherImages = voucherImages,
                    operatedBy = obj.optString("operatedBy", "系统恢复"),
                    note = obj.optString("note").takeIf { it.isNotBlank() && it != "null" },
                    shopId = obj.optString("shopId").takeIf { it.isNotBlank() && it != "null" } ?: activeShopId,
                    warehouseId = obj.optString("warehouseId").takeIf { it.isNotBlank() && it != "null" },
                    warehouseName = obj.optString("warehouseName").takeIf { it.isNotBlank() && it != "null" },
                    createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                    updatedAt = obj.optLong("updatedAt", obj.optLong("createdAt", System.currentTimeMillis())),
                    isDeleted = obj.optBoolean("isDeleted", false),
                    deletedAt = obj.optLong("deletedAt").takeIf { obj.has("deletedAt") && !obj.isNull("deletedAt") && it > 0L },
                    deletedBy = obj.optString("deletedBy").takeIf { it.isNotBlank() && it != "null" },
                    deleteReason = obj.optString("deleteReason").takeIf { it.isNotBlank() && it != "null" },
                )
            )
        }
        return list
    }

    // 库存多于批次剩余量时，补建一个历史库存批次承接差额（不再改动库存）
    internal fun ensureHistoryPurchaseBatchesForRestoredStock() {
        // Meant to run after restore. For each product with positive stock, the remaining
        // quantities of its batches are summed, and when the sum is short one batch covers exactly
        // the gap. Example: stock 30 with batches of 10 and 5 left and costPrice 2.5 gives a batch
        // of 15 with totalCost 37.5.
        val products = ProductRepository.getAllProducts()
        
        for (product in products) {
            if (product.stock > 0) {
                val totalRemainingQuantity = PurchaseBatchRepository.getBatchesByProductId(product.id)
                    .sumOf { it.remainingQuantity }
                
                if (totalRemainingQuantity < product.stock) {
                    val missingQuantity = product.stock - totalRemainingQuantity
                    // The batch id is a random UUID, while batchNumber is HISTORY- plus the last
                    // six characters of the product id, so two such batches for one product share
                    // a batchNumber. A missing costPrice gives unitCost and totalCost of 0.0.
                    val historyBatch = PurchaseBatch(
                        id = java.util.UUID.randomUUID().toString(),
                        batchNumber = "HISTORY-${product.id.takeLast(6)}",
                        productId = product.id,
                        productName = product.name,
                        productCode = product.productCode,
                        quantity = missingQuantity,
                        unitCost = product.costPrice ?: 0.0,
                        totalCost = (product.costPrice ?: 0.0) * missingQuantity,
                        remainingQuantity = missingQuantity,
                        unit = product.unit,
                        supplierName = "历史库存",
                        purchaseDate = System.currentTimeMillis(),
                        operatedBy = "系统恢复",
                        note = "完整备份恢复时自动补齐的历史库存批次",
                        shopId = MerchantApplication.getCurrentShopId(),
                        createdAt = System.currentTimeMillis(),
                        updatedAt = System.currentTimeMillis()
                    )
                    PurchaseBatchRepository.addBatchWithoutStockUpdate(historyBatch)
                }
            }
        }
    }

    /**
     * Entries and nested items that are not objects are skipped. id and productId become empty
     * strings when missing, since optString is used. An unknown operationType becomes ADJUSTMENT,
     * a missing timestamp becomes the parse time, warehouse quantities stay null unless present
     * and not JSON null, and shopId falls back to the session shop id.
     */
    internal fun parseStockRecordsFromJsonArray(recordsArray: JSONArray): List<StockRecord> {
        val shopId = MerchantApplication.getCurrentShopId()
        return buildList {
            for (i in 0 until recordsArray.length()) {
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
                add(StockRecord(
                    id = recordJson.optString("id"),
                    productId = recordJson.optString("productId"),
                    productName = recordJson.optString("productName"),
                    productCode = recordJson.optString("productCode").takeIf { it.isNotBlank() && it != "null" },
                    operationType = runCatching {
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
                    shopId = recordJson.optString("shopId").takeIf { it.isNotBlank() && it != "null" } ?: shopId,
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
            
            for (product in products) {
                val success = ProductRepository.deleteProduct(product.id)
                Log.d(TAG, "删除商品 ID: ${product.id}, 名称: ${product.name}, 结果: ${if (success) "成功" else "失败"}")
            }
            Log.d(TAG, "所有商品清除完成")
        } catch (e: Exception) {
            val errorMsg = "清除所有商品时出错: ${e.message}"
            Log.e(TAG, errorMsg, e)
            throw RuntimeException(appString(com.caldaria.merchant.R.string.auto_l10n_7b446f64a5ee), e)
        }
    }

    /**
     * Reads products, orders and customers back from their repositories and writes each list
     * through SharedPrefsHelper in that order. A failure is logged and rethrown, so lists saved
     * before the failure stay saved and later ones are not written.
     */
    internal fun saveAllData() {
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
            throw e
        }
    }

    /**
     * Delegates to the createBackupMetadata function that takes a Context, passing this manager's
     * context.
     */
    internal fun createBackupMetadata(): JSONObject {
        return createBackupMetadata(context)
    }

    /**
     * Returns an error message for the first problem found, or null when the archive passes. Entry
     * presence is checked first, then each entry's array length against the count stored in the
     * metadata.
     */
    internal fun validateRequiredBackupEntries(metadata: JSONObject, extractDir: File): String? {
        val schemaVersion = metadata.optInt("backup_schema_version", 1)
        // Schemas below 3, and metadata without backup_schema_version, which counts as 1, are
        // accepted with no checks at all.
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
        // Both snapshot files are required only when the backup recorded cloud_snapshot_required
        // as true.
        if (metadata.optBoolean("cloud_snapshot_required", false)) {
            requiredEntries.add("warehouse_snapshot.json")
            requiredEntries.add("operational_snapshot.json")
        }
        // Missing entries are reported together in one message, joined by the separator, so an
        // archive lacking both notes.json and regions.json names both.
        val missingEntries = requiredEntries.filter { fileName -> !File(extractDir, fileName).isFile }
        if (missingEntries.isNotEmpty()) {
            return missingEntries.joinToString(separator = "、", prefix = "备份文件不完整，缺少：")
        }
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
                // runCatching is inline, so the return inside it leaves
                // validateRequiredBackupEntries directly with the count message. Text that does
                // not parse as a JSON array is reported as damaged. Without the metadata key the
                // expected count defaults to the actual length, so only stored counts are
                // compared: product_count 5 with 4 products gives a mismatch.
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
        // Lists backups in full_backups, the same folder the parameterless createFullBackup writes
        // to.
        return archiveHelper.getAvailableBackups("full_backups")
    }

    /**
     * 从备份文件中读取元数据
     */
    suspend fun extractBackupMetadata(backupFile: File): JSONObject? = withContext(Dispatchers.IO) {
        // The archive is read on Dispatchers.IO, and a null result is passed through to the
        // caller.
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

    /**
     * 备份纸质单据照片功能
     * @param zipOut ZIP输出流
     * @param orders 订单列表
     * @return 成功备份的照片数量
     */
    fun backupPaperReceiptImages(zipOut: ZipOutputStream, orders: List<Order>): Int {
        // Only receipts whose photo reached the archive are counted. Receipts with a blank
        // photoUri are never collected, and copy or write failures only raise errorCount, which is
        // logged. Every exception is caught inside, so the caller always gets a count back and the
        // stream stays usable for later entries.
        var successCount = 0
        var errorCount = 0

        try {
            Log.d(TAG, "开始备份纸质单据照片 - 共 ${orders.size} 个订单")

            // 创建paper_receipts主目录
            try {
                // A directory entry paper_receipts/ is written first. If that fails, the error is
                // logged and the receipts are still written.
                val orderEntry = ZipEntry("paper_receipts/")
                orderEntry.time = System.currentTimeMillis()
                zipOut.putNextEntry(orderEntry)
                zipOut.closeEntry()
                Log.d(TAG, "成功创建纸质单据主目录")
            } catch (e: Exception) {
                Log.e(TAG, "创建纸质单据主目录失败", e)
            }

            // 收集所有需要备份的纸质单据照片
            val allReceiptsWithOrderId = mutableListOf<Pair<Order, PaperReceipt>>()

            // 遍历所有订单收集纸质单据
            for (order in orders) {
                for (paperReceipt in order.paperReceipts) {
                    if (!paperReceipt.photoUri.isNullOrBlank()) {
                        allReceiptsWithOrderId.add(Pair(order, paperReceipt))
                    }
                }
            }

            Log.d(TAG, "共找到 ${allReceiptsWithOrderId.size} 张纸质单据照片需要备份")

            // 创建单据索引文件
            val indexBuilder = StringBuilder()
            // The index starts with two lines from string resources, the first formatted with the
            // backup time. On restore, lines that are blank, start with #, or split into fewer
            // than four comma-separated parts are ignored.
            indexBuilder.append(appString(R.string.auto_l10n_05ee236338b1, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())))
            indexBuilder.append(appString(R.string.auto_l10n_da171fe2bf7c))

            // 处理每一条纸质单据
            allReceiptsWithOrderId.forEachIndexed { index, (order, paperReceipt) ->
                try {
                    Log.d(TAG, "处理第 ${index + 1}/${allReceiptsWithOrderId.size} 张票据: orderId=${order.id}, receiptId=${paperReceipt.id}")
                    
                    // 创建临时文件
                    val extension = guessMediaExtension(paperReceipt.photoUri)
                    // Each photo is first copied to a cache file named after the receipt id and
                    // the current milliseconds. An empty or failed copy counts as an error and the
                    // receipt is skipped after the temp file is deleted.
                    val tempFile = File(context.cacheDir, "temp_receipt_${paperReceipt.id}_${System.currentTimeMillis()}$extension")
                    
                    // 将照片复制到临时文件
                    val copySuccess = mediaHelper.copyMediaReferenceToFile(paperReceipt.photoUri, tempFile)
                    
                    // 检查文件是否有效
                    if (!copySuccess || !tempFile.exists() || tempFile.length() == 0L) {
                        Log.e(TAG, "复制后的文件无效: ${tempFile.absolutePath}")
                        errorCount++
                        tempFile.delete()
                        return@forEachIndexed
                    }
                    
                    // 为每张票据创建独立的目录
                    val receiptDirPath = "paper_receipts/${paperReceipt.id}/"
                    // Each receipt gets its own folder entry paper_receipts/<receiptId>/.
                    // ZipOutputStream throws on a duplicate entry name; that is only logged, so a
                    // second receipt with the same id still tries to write its file.
                    try {
                        val receiptDirEntry = ZipEntry(receiptDirPath)
                        receiptDirEntry.time = System.currentTimeMillis()
                        zipOut.putNextEntry(receiptDirEntry)
                        zipOut.closeEntry()
                    } catch (e: Exception) {
                        Log.d(TAG, "创建票据子目录可能已存在: $receiptDirPath", e)
                    }

                    // 生成文件名
                    val filename = "${order.id}_${paperReceipt.id}${extension}"
                    // The file is named <orderId>_<receiptId><extension>. For example, order o1,
                    // receipt r2 and a png photo give paper_receipts/r2/o1_r2.png.
                    // restorePaperReceiptImagesWithSubdirs splits this name on _ to get both ids,
                    // and the folder name gives the receipt id.
                    val filePath = receiptDirPath + filename

                    // 将文件添加到ZIP
                    try {
                        val entry = ZipEntry(filePath)
                        entry.time = System.currentTimeMillis()
                        zipOut.putNextEntry(entry)

                        // 分块读取并写入文件
                        val buffer = ByteArray(8192)
                        // Copies in 8192-byte chunks until read returns -1 at the end of the file.
                        FileInputStream(tempFile).use { fis ->
                            var bytesRead: Int
                            while (fis.read(buffer).also { bytesRead = it } != -1) {
                                zipOut.write(buffer, 0, bytesRead)
                            }
                        }
                        // The receipt is listed in the index only after its entry is closed, as
                        // orderId,receiptId,fileName,uploadDate,description. Commas in the
                        // description become spaces so restorePaperReceiptImages can split the
                        // line on commas: a description a,b is written as a b.
                        zipOut.closeEntry()
                        
                        // 添加到索引（包含日期和描述信息）
                        indexBuilder.append(
                            "${order.id},${paperReceipt.id},$filename,${paperReceipt.uploadDate},${paperReceipt.description.replace(',', ' ')}\n"
                        )
                        
                        successCount++
                        Log.d(TAG, "票据照片备份成功: $filePath, 大小: ${tempFile.length()} 字节")
                    } catch (e: Exception) {
                        Log.e(TAG, "写入ZIP文件时出错: $filePath", e)
                        errorCount++
                    } finally {
                        // 确保临时文件被删除
                        if (tempFile.exists()) tempFile.delete()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "处理票据时出错", e)
                    errorCount++
                }
            }

            // 写入索引文件
            try {
                // The index entry is written even when no receipt was backed up.
                val indexEntry = ZipEntry("paper_receipts/_index.txt")
                zipOut.putNextEntry(indexEntry)
                zipOut.write(indexBuilder.toString().toByteArray(Charsets.UTF_8))
                zipOut.closeEntry()
                Log.d(TAG, "成功写入票据索引文件")
            } catch (e: Exception) {
                Log.e(TAG, "写入票据索引文件失败", e)
            }

            Log.d(TAG, "纸质单据照片备份完成 - 成功: $successCount, 失败: $errorCount")
        } catch (e: Exception) {
            Log.e(TAG, "备份纸质单据过程中发生异常", e)
        }

        return successCount
    }

    /**
     * 将InputStream保存到文件
     */
    private fun copyInputStreamToFile(inputStream: InputStream, file: File): Boolean {
        // Returns false instead of throwing on any error. The input stream is not closed here, so
        // the caller has to close it.
        return try {
            file.outputStream().use { outputStream ->
                val bufferSize = 8192 // 8KB缓冲区
                val buffer = ByteArray(bufferSize)
                var len: Int
                var totalBytesCopied = 0L
                val startTime = System.currentTimeMillis()
                
                // 分块复制，支持任意大小的文件
                while (inputStream.read(buffer).also { len = it } != -1) {
                    outputStream.write(buffer, 0, len)
                    // The progress log fires when the running total lands less than one buffer
                    // past a MiB boundary. With full 8192-byte reads, the 128th read brings the
                    // total to 1,048,576 bytes, the remainder is 0, and a line is logged.
                    totalBytesCopied += len
                    
                    // 每复制1MB记录一次进度
                    if (totalBytesCopied % (1024 * 1024) < bufferSize) {
                        val elapsedTime = System.currentTimeMillis() - startTime
                        Log.d(TAG, "已复制 ${totalBytesCopied / 1024} KB, 耗时 ${elapsedTime}ms")
                    }
                }
                
                // 确保缓冲区中的数据都被写入
                outputStream.flush()
                Log.d(TAG, "复制完成, 总大小: $totalBytesCopied 字节")
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "复制文件时出错: ${file.absolutePath}", e)
            false
        }
    }

    /**
     * 根据媒体引用的路径后缀推断文件扩展名，无法识别时默认为.jpg
     */
    private fun guessMediaExtension(reference: String?): String {
        // 去掉查询参数和片段后再比较后缀
        val path = reference
            ?.substringBefore('?')
            ?.substringBefore('#')
            ?.lowercase(Locale.ROOT)
            ?: return ".jpg"
        // The query and fragment are removed and the text is lowercased before the suffix test.
        // For example, photo.PNG?token=1 gives .png, and a null reference or an unknown suffix
        // gives .jpg.
        return when {
            path.endsWith(".png") -> ".png"
            path.endsWith(".webp") -> ".webp"
            path.endsWith(".gif") -> ".gif"
            path.endsWith(".jpeg") -> ".jpeg"
            path.endsWith(".heic") -> ".heic"
            path.endsWith(".heif") -> ".heif"
            else -> ".jpg"
        }
    }

    /**
     * 恢复纸质票据照片
     * @param receiptsDir 票据目录
     */
    fun restorePaperReceiptImages(receiptsDir: File) {
        // Restores an extracted paper_receipts folder in which each subfolder is a receipt id.
        // Each image is copied into app storage and linked to an existing order through the index
        // or its file name. Images with no matching order become orphans on the newest order.
        // Changed orders are then saved, repairAllPaperReceipts runs, and a reload broadcast is
        // sent.
        try {
            Log.d(TAG, "开始恢复纸质票据照片, 目录: ${receiptsDir.absolutePath}")

            // 首先检查目录是否存在
            if (!receiptsDir.exists() || !receiptsDir.isDirectory) {
                Log.e(TAG, "纸质票据目录不存在或不是目录: ${receiptsDir.absolutePath}")
                return
            }

            var successCount = 0
            var errorCount = 0
            var orphanedCount = 0

            // 检查是否存在索引文件，如果存在，它将帮助我们理解票据组织
            val indexFile = File(receiptsDir, "_index.txt")
            val receiptToOrderMap = mutableMapOf<String, Triple<String, String, String>>() // 票据ID -> (订单ID, 文件名, 备注)

            // An index line o1,r2,o1_r2.png,1700,a b maps receipt r2 to order o1, file name
            // o1_r2.png and note a b. A line with four parts gets an empty note. If a receipt id
            // appears twice, the later line wins, and an unreadable index only means file names
            // are used instead.
            if (indexFile.exists()) {
                Log.d(TAG, "找到票据索引文件，将使用它来恢复")
                try {
                    indexFile.bufferedReader().use { reader ->
                        // 解析条目，跳过空行和注释行
                        reader.lineSequence()
                            .filter { it.isNotBlank() && !it.startsWith("#") }
                            .forEach { line ->
                                val parts = line.split(",")
                                if (parts.size >= 4) {
                                    val orderId = parts[0].trim()
                                    val receiptId = parts[1].trim()
                                    val fileName = parts[2].trim()
                                    val note = if (parts.size > 4) parts[4].trim() else ""
                                    // 存储票据ID与订单ID的映射关系，以及备注
                                    receiptToOrderMap[receiptId] = Triple(orderId, fileName, note)
                                }
                            }
                    }
                    Log.d(TAG, "从索引加载了 ${receiptToOrderMap.size} 个票据记录")
                } catch (e: Exception) {
                    Log.e(TAG, "读取索引文件失败", e)
                    // 继续执行，不中断恢复过程
                }
            }

            // 列出所有票据子目录
            val receiptDirs = receiptsDir.listFiles { file -> file.isDirectory } ?: arrayOf()
            // Only subfolders count as receipts; _index.txt and any other top-level file are left
            // out by the filter.
            Log.d(TAG, "找到 ${receiptDirs.size} 个票据子目录")

            // 创建应用内的票据存储目录
            val appReceiptsDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.let {
                File(it, "paper_receipts")
            } ?: File(context.filesDir, "paper_receipts")

            // Restored images go under Pictures/paper_receipts in app-specific external storage,
            // or under filesDir when external storage is unavailable.
            if (!appReceiptsDir.exists()) {
                appReceiptsDir.mkdirs()
            }
            Log.d(TAG, "应用纸质票据主目录: ${appReceiptsDir.absolutePath}")

            // 获取所有订单一次，避免重复查询
            val allOrders = OrderRepository.getAllOrders()
            // Orders are read once. ordersMap answers whether an order id exists, and
            // orderReceiptsMap holds a mutable copy of each order's receipts, which restored
            // receipts are added to or replaced in before anything is saved.
            val ordersMap = allOrders.associateBy { it.id }

            // 准备订单票据列表字典，用于批量更新
            val orderReceiptsMap = mutableMapOf<String, MutableList<PaperReceipt>>()
            for (order in allOrders) {
                orderReceiptsMap[order.id] = order.paperReceipts.toMutableList()
            }

            // 记录需要更新的订单ID集合，只有这些订单才需要重新保存
            val modifiedOrderIds = mutableSetOf<String>()

            // 孤儿票据列表
            val orphanedReceipts = mutableListOf<Triple<String, String, File>>() // (orderId, receiptId, file)

            // 处理每个票据目录
            for (receiptDir in receiptDirs) {
                try {
                    val receiptId = receiptDir.name
                    Log.d(TAG, "处理票据目录: $receiptId")

                    // 创建票据的目标目录
                    val receiptTargetDir = File(appReceiptsDir, receiptId)
                    if (!receiptTargetDir.exists()) {
                        receiptTargetDir.mkdirs()
                    }

                    // 列出所有图片文件
                    val imageFiles = receiptDir.listFiles { file ->
                        file.isFile && isImageFile(file)
                    } ?: arrayOf()

                    // A receipt folder without image files is skipped. isImageFile decides by MIME
                    // type, falling back to the file extension.
                    if (imageFiles.isEmpty()) {
                        Log.w(TAG, "票据目录 $receiptId 中没有图片文件")
                        continue
                    }

                    // 处理所有图片
                    for (imageFile in imageFiles) {
                        try {
                            // 确认存在的订单ID
                            var receiptOrderId: String? = null
                            // 从索引或文件名得到的订单ID，可能不存在
                            var candidateOrderId: String? = null

                            // 从索引查找票据对应的订单
                            if (receiptToOrderMap.containsKey(receiptId)) {
                                // The index is tried first, then the part of the file name before
                                // the first _. candidateOrderId keeps the last id found even when
                                // no such order exists, so orphans can record it. Example: file
                                // o9_r2.jpg with no index line and no order o9 leaves
                                // receiptOrderId null and candidateOrderId o9.
                                val mappedOrderId = receiptToOrderMap[receiptId]!!.first
                                candidateOrderId = mappedOrderId
                                if (ordersMap.containsKey(mappedOrderId)) {
                                    receiptOrderId = mappedOrderId
                                    Log.d(TAG, "从索引找到票据对应的订单: $receiptOrderId")
                                }
                            }

                            // 如果没有从索引找到，尝试从文件名解析
                            if (receiptOrderId == null) {
                                // 假设文件名格式为 <orderId>_<其他>.<扩展名>
                                val fileName = imageFile.name
                                if (fileName.contains("_") && fileName.contains(".")) {
                                    val nameParts = fileName.substringBefore(".").split("_")
                                    if (nameParts.size >= 2) {
                                        candidateOrderId = nameParts[0]
                                        if (ordersMap.containsKey(candidateOrderId)) {
                                            Log.d(TAG, "从文件名解析出订单ID: $candidateOrderId")
                                            receiptOrderId = candidateOrderId
                                        }
                                    }
                                }
                            }

                            // 无论是否找到订单ID，都准备应用内目标文件
                            val targetFileName = "${receiptOrderId ?: "unknown"}_${receiptId}.jpg"
                            // The target is <orderId or unknown>_<receiptId>.jpg inside a folder
                            // named after the receipt, whatever the source extension. An existing
                            // file of that name is deleted first.
                            val targetFile = File(receiptTargetDir, targetFileName)

                            // 如果同名文件已存在，先删除它
                            if (targetFile.exists()) {
                                targetFile.delete()
                            }

                            // 复制票据图片
                            val copySuccess = try {
                                // copyInputStreamToFile does not throw, so the stream is closed on
                                // both the success and the failure path. This catch covers
                                // FileInputStream failing to open.
                                val fileInputStream = FileInputStream(imageFile)
                                val copied = copyInputStreamToFile(fileInputStream, targetFile)
                                fileInputStream.close()
                                copied
                            } catch (e: Exception) {
                                Log.e(TAG, "复制票据图片失败: ${imageFile.absolutePath} -> ${targetFile.absolutePath}", e)
                                false
                            }

                            // 验证复制是否成功，同时确保文件大小有效(大于0字节)
                            if (copySuccess && targetFile.exists() && targetFile.length() > 0) {
                                // 创建FileProvider URI，使用应用程序的fileprovider配置
                                val receiptUri = FileProvider.getUriForFile(
                                    context,
                                    "${context.packageName}.fileprovider",
                                    targetFile
                                )
                                val receiptUrl = receiptUri.toString()

                                // 确保URI可以访问
                                context.grantUriPermission(
                                    context.packageName,
                                    receiptUri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                )

                                // 验证URI是否可读
                                val canAccessUri = try {
                                    // The URI counts as readable only when the stream opens and
                                    // available reports more than zero bytes. A null stream or an
                                    // exception both count as unreadable, which is logged and
                                    // counted as an error.
                                    context.contentResolver.openInputStream(receiptUri)?.use { it.available() > 0 } ?: false
                                } catch (e: Exception) {
                                    Log.e(TAG, "无法验证URI访问性: $receiptUrl", e)
                                    false
                                }

                                if (canAccessUri) {
                                    // 添加票据到对应的订单
                                    if (receiptOrderId != null && ordersMap.containsKey(receiptOrderId)) {
                                        // A receipt with the same id is replaced in place, keeping
                                        // its position; otherwise it is appended. The description
                                        // comes from the index line or a default text, and
                                        // uploadDate is set to the time of the restore.
                                        val orderReceipts = orderReceiptsMap.getOrPut(receiptOrderId) { mutableListOf() }

                                        // 检查票据是否已经存在
                                        val existingReceiptIndex = orderReceipts.indexOfFirst { it.id == receiptId }

                                        val receipt = PaperReceipt(
                                            receiptId,
                                            receiptUrl,
                                            System.currentTimeMillis(),
                                            receiptToOrderMap[receiptId]?.third ?: "从备份恢复",
                                            receiptOrderId
                                        )

                                        if (existingReceiptIndex < 0) {
                                            orderReceipts.add(receipt)
                                            Log.d(TAG, "添加新票据: $receiptId -> $receiptUrl")
                                        } else {
                                            // 替换现有的票据
                                            orderReceipts[existingReceiptIndex] = receipt
                                            Log.d(TAG, "替换现有票据: $receiptId -> $receiptUrl")
                                        }
                                        modifiedOrderIds.add(receiptOrderId)
                                        successCount++
                                    } else {
                                        // 处理孤儿票据，存储起来稍后处理
                                        val unresolvedOrderId = candidateOrderId ?: "unknown"
                                        // Orphans keep the copied file and the best order id
                                        // guess, or unknown, which later appears in their
                                        // description.
                                        orphanedReceipts.add(Triple(unresolvedOrderId, receiptId, targetFile))
                                        Log.d(TAG, "找不到订单 $unresolvedOrderId，票据 $receiptId 将作为孤儿处理")
                                    }
                                } else {
                                    Log.e(TAG, "生成的URI不可访问: $receiptUrl")
                                    errorCount++
                                }
                            } else {
                                Log.e(TAG, "复制票据图片失败或文件为空: ${targetFile.absolutePath}")
                                errorCount++
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "处理票据图片时出错: ${imageFile.name}", e)
                            errorCount++
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "处理票据目录时出错: ${receiptDir.name}", e)
                    errorCount++
                }
            }

            // 处理孤儿票据 - 仅当有孤儿票据时才处理
            if (orphanedReceipts.isNotEmpty()) {
                Log.d(TAG, "开始处理 ${orphanedReceipts.size} 个孤儿票据")

                // 查找最近的订单(按创建时间倒序排序)
                val mostRecentOrder = allOrders.sortedByDescending { it.createdAt }.firstOrNull()

                // Orphans go to the order with the greatest createdAt. With no orders at all they
                // are only logged, and their copied files remain on disk.
                if (mostRecentOrder != null) {
                    Log.d(TAG, "将孤儿票据添加到最近订单: ${mostRecentOrder.id}")

                    val recentOrderId = mostRecentOrder.id
                    val recentOrderReceipts = orderReceiptsMap.getOrPut(recentOrderId) { mutableListOf() }

                    // Each orphan gets a FileProvider URI for the file already copied, and is
                    // appended to the newest order's list with a description that includes its
                    // original order id.
                    for ((originalOrderId, orphanedReceiptId, orphanedFile) in orphanedReceipts) {
                        try {
                            // 创建FileProvider URI
                            val receiptUri = FileProvider.getUriForFile(
                                context,
                                "${context.packageName}.fileprovider",
                                orphanedFile
                            )
                            val receiptUrl = receiptUri.toString()

                            // 创建票据记录
                            val receipt = PaperReceipt(
                                orphanedReceiptId,
                                receiptUrl,
                                System.currentTimeMillis(),
                                "从备份恢复 (原订单ID: $originalOrderId)",
                                mostRecentOrder.id
                            )

                            recentOrderReceipts.add(receipt)
                            orphanedCount++

                            Log.d(TAG, "孤儿票据已添加到最近订单: $orphanedReceiptId -> $receiptUri")
                        } catch (e: Exception) {
                            Log.e(TAG, "添加孤儿票据失败: $orphanedReceiptId", e)
                        }
                    }

                    // The newest order is marked as modified only when at least one orphan was
                    // added to it.
                    if (orphanedCount > 0) {
                        modifiedOrderIds.add(mostRecentOrder.id)
                    }
                } else {
                    Log.w(TAG, "没有可用订单，无法处理孤儿票据")
                }
            }

            // 仅更新修改过的订单
            var updatedOrderCount = 0
            for (orderId in modifiedOrderIds) {
                val order = ordersMap[orderId] ?: continue
                val receipts = orderReceiptsMap[orderId] ?: continue

                // Restored receipts come first, so distinctBy keeps the restored copy when an id
                // already exists. If the order had r1 with an old URI and r1 was restored, the
                // result holds only the new r1.
                try {
                    // 合并现有票据和恢复的票据，避免重复
                    val combinedReceipts = (receipts + order.paperReceipts)
                        .distinctBy { it.id }

                    // 更新订单
                    Log.d(TAG, "更新订单 $orderId: 原有 ${order.paperReceipts.size} 张票据, 新有 ${combinedReceipts.size} 张票据")
                    val updatedOrder = order.copy(paperReceipts = combinedReceipts)
                    OrderRepository.updateOrder(updatedOrder)
                    updatedOrderCount++
                    Log.d(TAG, "订单 $orderId 已更新")
                } catch (e: Exception) {
                    Log.e(TAG, "更新订单 $orderId 失败", e)
                }
            }

            // 如果至少有一个订单被更新，保存数据
            if (updatedOrderCount > 0) {
                // Saving happens only when at least one updateOrder succeeded. A failure here is
                // logged, and the repair pass and the broadcast still run.
                try {
                    // 确保我们获取到最新的订单列表
                    val updatedOrders = OrderRepository.getAllOrders()
                    SharedPrefsHelper.saveOrders(updatedOrders)
                    val totalReceiptsCount = updatedOrders.sumOf { it.paperReceipts.size }
                    Log.d(TAG, "成功保存更新: ${updatedOrders.size} 个订单, 共 $totalReceiptsCount 张票据")
                } catch (e: Exception) {
                    Log.e(TAG, "保存订单数据失败", e)
                }
            }

            // 修复可能存在问题的票据
            repairAllPaperReceipts()

            // 发送广播以重新加载数据
            try {
                // The RELOAD_DATA broadcast goes out after saving and the repair pass, so anything
                // listening for it sees the final receipt state.
                val intent = Intent("com.caldaria.merchant.action.RELOAD_DATA")
                context.sendBroadcast(intent)
                Log.d(TAG, "已发送数据重载广播")
            } catch (e: Exception) {
                Log.e(TAG, "发送重载广播失败", e)
            }

            Log.d(TAG, "纸质票据恢复完成 - 成功: $successCount, 孤儿: $orphanedCount, 跳过: 0, 失败: $errorCount")

        } catch (e: Exception) {
            // Exceptions at any stage are logged here and are not passed on to the caller.
            Log.e(TAG, "恢复纸质票据过程中出现异常", e)
        }
    }

    /**
     * This class finds paper receipt images whose stored URI can no longer be read and points them to
     * a readable FileProvider URI.
     */
    // 修复所有订单的纸质票据文件访问权限
    private fun repairAllPaperReceipts() {
        // Works in two passes. First every receipt of every order is probed with openInputStream
        // and available, and unreadable ones go to tryRepairReceiptUri. Then each order with at
        // least one replacement is written with updateOrder, and SharedPrefsHelper saves all
        // orders once if any update succeeded. Receipts that cannot be repaired keep their old
        // URI.
        try {
            Log.d(TAG, "开始修复所有纸质票据文件访问权限")
            val allOrders = OrderRepository.getAllOrders()
            var repairedCount = 0
            val updatedOrderIds = mutableSetOf<String>()
            val updatedReceiptsMap = mutableMapOf<String, List<PaperReceipt>>()
            
            for (order in allOrders) {
                var orderModified = false
                val receipts = order.paperReceipts.toMutableList()
                
                for (i in receipts.indices) {
                    val receipt = receipts[i]
                    try {
                        // 检查票据URI是否可读取
                        val uri = android.net.Uri.parse(receipt.photoUri)
                        // An exception from opening the stream counts as unreadable. Any other
                        // exception for this receipt is caught below, so the remaining receipts
                        // are still checked.
                        val isAccessible = try {
                            val inputStream = context.contentResolver.openInputStream(uri)
                            inputStream?.use { it.available() > 0 } ?: false
                        } catch (e: Exception) {
                            Log.d(TAG, "票据URI不可访问: ${receipt.id} - ${receipt.photoUri}")
                            false
                        }
                        
                        if (!isAccessible) {
                            // 尝试修复URI
                            val updatedReceipt = tryRepairReceiptUri(receipt)
                            if (updatedReceipt != null) {
                                receipts[i] = updatedReceipt
                                orderModified = true
                                repairedCount++
                                Log.d(TAG, "已修复票据URI: ${receipt.id}")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "检查票据时出错: ${receipt.id}", e)
                    }
                }
                
                if (orderModified) {
                    updatedReceiptsMap[order.id] = receipts
                    updatedOrderIds.add(order.id)
                }
            }
            
            // 批量保存所有更新
            var totalOrdersUpdated = 0
            for (orderId in updatedOrderIds) {
                try {
                    // Orders are looked up in the list read at the start, and the replaced receipt
                    // list from the first pass is applied to that copy.
                    val order = allOrders.find { it.id == orderId }
                    val updatedReceipts = updatedReceiptsMap[orderId]
                    
                    if (order != null && updatedReceipts != null) {
                        val updatedOrder = order.copy(paperReceipts = updatedReceipts)
                        OrderRepository.updateOrder(updatedOrder)
                        totalOrdersUpdated++
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "更新订单失败: $orderId", e)
                }
            }
            
            // 最后保存所有更改
            if (totalOrdersUpdated > 0) {
                try {
                    com.caldaria.merchant.utils.SharedPrefsHelper.saveOrders(OrderRepository.getAllOrders())
                    Log.d(TAG, "成功保存更新后的数据")
                } catch (e: Exception) {
                    Log.e(TAG, "保存订单数据失败", e)
                }
            }
            
            Log.d(TAG, "票据修复完成 - 修复 ${repairedCount} 张票据, 更新 ${totalOrdersUpdated} 个订单")
        } catch (e: Exception) {
            Log.e(TAG, "修复票据过程中出现异常", e)
        }
    }
    
    // 尝试修复单个票据的URI
    private fun tryRepairReceiptUri(receipt: PaperReceipt): PaperReceipt? {
        return try {
            // 方案1：如果是fileprovider URI格式，尝试构建新的URI
            val originalUri = android.net.Uri.parse(receipt.photoUri)
            
            if (receipt.photoUri.contains("fileprovider")) {
                // 从URI路径提取文件信息
                val path = originalUri.path
                    ?: if (receipt.photoUri.contains("/external/")) receipt.photoUri.substringAfter("/external/") else null
                // The path is null only when the URI has no path. In that case the text after
                // /external/ is tried, and without it the receipt is not repaired. The path value
                // is used only for this check.
                if (path == null) {
                    return null
                }
                
                // 检查是否可以在本地存储中找到对应文件
                val paperReceiptsDirs = listOf(
                    context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.let { 
                        File(it, "paper_receipts/${receipt.id}")
                    },
                    File(context.filesDir, "paper_receipts/${receipt.id}"),
                    context.getExternalFilesDir(null),
                    context.filesDir
                ).filterNotNull()
                
                // Folders are tried in order: the receipt's folder under Pictures/paper_receipts,
                // the same under filesDir, then the roots of external files and of filesDir. In
                // each folder the first file whose name contains the receipt id or that is an
                // image is taken, and the first such file that opens with bytes available wins.
                for (dir in paperReceiptsDirs) {
                    if (dir.exists()) {
                        // 扫描目录中的文件
                        val files = dir.listFiles { file ->
                            file.isFile && (file.name.contains(receipt.id) || isImageFile(file))
                        } ?: emptyArray()
                        
                        if (files.isNotEmpty()) {
                            // 找到可用文件，创建新的URI
                            val newUri = FileProvider.getUriForFile(
                                context,
                                "${context.packageName}.fileprovider",
                                files.first()
                            )
                            
                            // 验证新URI可访问
                            try {
                                val inputStream = context.contentResolver.openInputStream(newUri)
                                val accessible = inputStream?.use { it.available() > 0 } ?: false
                                if (accessible) {
                                    return receipt.copy(
                                        photoUri = newUri.toString(),
                                        description = receipt.description + " (已修复URI)"
                                    )
                                }
                            } catch (e: Exception) {
                                // 继续尝试下一个目录
                            }
                        }
                    }
                }
            } else if (receipt.photoUri.startsWith("content://")) {
                // 对于content:// URI，尝试检查是否可以修复
                // 首先检查当前URI是否可用
                try {
                    // A content URI that is readable now is returned unchanged.
                    val inputStream = context.contentResolver.openInputStream(originalUri)
                    val accessible = inputStream?.use { it.available() > 0 } ?: false
                    if (accessible) {
                        return receipt // URI可访问，无需修复
                    }
                } catch (e: Exception) {
                    // URI不可访问，继续尝试修复
                }
                
                // 如果URI不可访问，尝试在标准的纸质票据目录中查找对应的fileprovider URI
                val externalPicturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                // For content URIs only Pictures/paper_receipts/<receiptId> in external storage is
                // searched, and the first image there is used if it is readable.
                val receiptDir = externalPicturesDir?.let { File(it, "paper_receipts/${receipt.id}") }
                
                if (receiptDir == null || !receiptDir.exists()) {
                    return null
                }
                
                val imageFiles = receiptDir.listFiles { file ->
                    file.isFile && isImageFile(file)
                }
                
                if (imageFiles == null || imageFiles.isEmpty()) {
                    return null
                }
                
                // 使用第一个图片文件创建fileprovider URI
                val fileProviderUri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    imageFiles.first()
                )
                
                // 验证URI可访问
                val accessible = try {
                    val inputStream = context.contentResolver.openInputStream(fileProviderUri)
                    inputStream?.use { it.available() > 0 } ?: false
                } catch (e2: Exception) {
                    // URI不可访问
                    false
                }
                if (accessible) {
                    return receipt.copy(
                        photoUri = fileProviderUri.toString(),
                        description = receipt.description + " (已修复URI)"
                    )
                }
            }
            
            null
        } catch (e: Exception) {
            Log.e(TAG, "尝试修复票据URI时出错: ${receipt.id}", e)
            null
        }
    }
    
    private fun scanMediaFile(file: File) {
        try {
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
                data = Uri.fromFile(file)
            }
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            Log.e(TAG, "通知媒体扫描器失败: ${file.absolutePath}", e)
        }
    }

    /**
     * 备份恢复工具类
     * 用于备份和恢复应用数据
     */
    /**
     * 恢复纸质票据照片，支持子目录结构
     * 目录结构为：paper_receipts/[票据ID]/照片文件名.jpg
     */
    internal fun restorePaperReceiptImagesWithSubdirs(mainReceiptsDir: File) {
        // Copies each paper_receipts/<receiptId>/<orderId>_<receiptId>.<ext> file into app storage
        // under its original name, then updates orders. A known receipt whose owner matches gets
        // its photoUri replaced, an unknown receipt is added to the order named in the file, and
        // everything else becomes an orphan on the newest order. Afterwards all orders are saved
        // and repairAllPaperReceipts runs.
        try {
            android.util.Log.d("BackupRestoreManager", "开始恢复纸质票据照片（子目录结构），主目录：${mainReceiptsDir.absolutePath}")
            
            // 获取应用存储目录下的paper_receipts目录
            val internalDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.let { File(it, "paper_receipts") }
                ?: File(context.filesDir, "paper_receipts")
            
            if (!internalDir.exists()) {
                internalDir.mkdirs()
            }
            android.util.Log.d("BackupRestoreManager", "纸质票据存储目录：${internalDir.absolutePath}")
            
            // 遍历主目录下的所有子目录
            val subdirs = mainReceiptsDir.listFiles()?.filter { it.isDirectory } ?: emptyList()
            android.util.Log.d("BackupRestoreManager", "找到 ${subdirs.size} 个票据子目录")
            
            // 获取所有订单，用于更新纸质票据URI
            val orders = OrderRepository.getAllOrders()
            // Both maps are built once from this snapshot; the order map is refreshed after each
            // updateOrder call inside the loop.
            val newOrderMap = orders.associateBy { it.id }.toMutableMap()
            
            // 创建receiptId映射表，用于快速查找
            val receiptIdMap = mutableMapOf<String, Pair<String, PaperReceipt>>() // receiptId -> (orderId, PaperReceipt)
            
            // receiptIdMap maps each existing receipt id to its order. If two orders share a
            // receipt id, the order that comes later in the list wins.
            orders.forEach { order ->
                order.paperReceipts?.forEach { receipt ->
                    receiptIdMap[receipt.id] = Pair(order.id, receipt)
                }
            }
            
            // 用于收集找不到对应订单的孤儿纸质票据
            val orphanedReceipts = mutableListOf<Triple<String, String, File>>() // orderId, receiptId, 文件
            
            // 跟踪恢复状态
            var totalReceiptsRecovered = 0
            var orphanedReceiptsRecovered = 0
            
            // 遍历每个子目录，获取票据ID
            subdirs.forEach { subdir ->
                val receiptId = subdir.name  // 子目录名称就是票据ID
                android.util.Log.d("BackupRestoreManager", "处理票据子目录: $receiptId")
                
                // 为该票据创建本地存储目录
                val targetReceiptDir = File(internalDir, receiptId)
                if (!targetReceiptDir.exists()) {
                    targetReceiptDir.mkdirs()
                }
                
                // 处理该票据目录下的所有照片文件
                val receiptImages = subdir.listFiles() ?: emptyArray()
                android.util.Log.d("BackupRestoreManager", "子目录 $receiptId 中有 ${receiptImages.size} 个文件")
                
                receiptImages.forEach { imageFile ->
                    try {
                        // Example: o1_r2.jpg gives order o1 and receipt r2 from the part before
                        // the first dot. A name without _ or . is skipped. If the receipt id in
                        // the name differs from the folder name, only a warning is logged and the
                        // folder name is used.
                        val originalFileName = imageFile.name
                        android.util.Log.d("BackupRestoreManager", "正在处理纸质票据照片: $originalFileName")
                        
                        // 检查文件名是否包含分隔符和扩展名
                        if (!originalFileName.contains("_") || !originalFileName.contains(".")) {
                            android.util.Log.w("BackupRestoreManager", "无效的纸质票据照片名称格式: $originalFileName，跳过此文件")
                            return@forEach
                        }
                        
                        // 提取票据ID和订单ID
                        val orderIdAndRest = originalFileName.substringBefore(".").split("_")
                        if (orderIdAndRest.size < 2) {
                            android.util.Log.w("BackupRestoreManager", "无效的文件名格式: $originalFileName，无法解析订单ID和收据ID")
                            return@forEach
                        }
                        
                        val orderId = orderIdAndRest[0]
                        val extractedReceiptId = orderIdAndRest[1] // 从文件名中提取的收据ID
                        
                        // 验证提取的收据ID与目录名是否一致
                        if (extractedReceiptId != receiptId) {
                            android.util.Log.w("BackupRestoreManager", "文件名中的票据ID ($extractedReceiptId) 与子目录名称 ($receiptId) 不匹配，将使用子目录名称")
                        }
                        
                        // 目标文件路径
                        val targetFile = File(targetReceiptDir, originalFileName)
                        
                        // 复制照片到本地存储
                        try {
                            // Files are copied under their archive name into the receipt's folder,
                            // replacing any earlier copy. An empty result throws, so no URI is
                            // built for it, and the catch below logs the error.
                            if (targetFile.exists()) {
                                targetFile.delete() // 如果文件已存在，先删除
                                android.util.Log.d("BackupRestoreManager", "删除已存在的目标文件: ${targetFile.absolutePath}")
                            }
                            
                            imageFile.copyTo(targetFile, overwrite = true)
                            
                            android.util.Log.d("BackupRestoreManager", "照片已复制到: ${targetFile.absolutePath}, 大小: ${targetFile.length()} 字节")
                            
                            // 检查文件是否成功复制
                            if (!targetFile.exists() || targetFile.length() == 0L) {
                                throw IOException("文件复制失败或复制的文件大小为0: ${targetFile.absolutePath}")
                            }
                            
                            // 创建唯一的纸质票据URI
                            val photoUri = FileProvider.getUriForFile(
                                context,
                                "${context.packageName}.fileprovider",
                                targetFile
                            ).toString()
                            
                            android.util.Log.d("BackupRestoreManager", "生成的票据URI: $photoUri")
                            
                            // 查找受影响的票据并更新
                            // 先检查receiptId是否在系统中存在对应的PaperReceipt对象
                            if (receiptIdMap.containsKey(receiptId)) {
                                // 先确认该PaperReceipt对象与当前orderId匹配
                                val (ownerOrderId, paperReceipt) = receiptIdMap[receiptId]!!
                                // A receipt that exists but belongs to another order is not moved.
                                // It goes to the orphan list with the order id taken from the file
                                // name.
                                if (ownerOrderId == orderId) {
                                    // 验证找到了正确的订单
                                    val order = newOrderMap[orderId]!!
                                    // The order is taken from newOrderMap, which holds the latest
                                    // copy, so several receipts restored into the same order build
                                    // on each other instead of each starting from the original
                                    // list.
                                    val receiptIndex = order.paperReceipts!!.indexOfFirst { it.id == receiptId }
                                    
                                    if (receiptIndex != -1) {
                                        // 创建更新后的纸质票据列表
                                        val updatedReceipts = order.paperReceipts.toMutableList()
                                        // Only the URI is replaced, so the receipt keeps its ID,
                                        // upload time and description.
                                        updatedReceipts[receiptIndex] = updatedReceipts[receiptIndex].copy(photoUri = photoUri)
                                        
                                        // 更新订单
                                        val updatedOrder = order.copy(paperReceipts = updatedReceipts)
                                        OrderRepository.updateOrder(updatedOrder)
                                        // Storing the updated order back keeps the next receipt of
                                        // this order from overwriting this change.
                                        newOrderMap[orderId] = updatedOrder
                                        totalReceiptsRecovered++
                                        android.util.Log.d("BackupRestoreManager", "已更新纸质票据照片URI: $receiptId -> $photoUri")
                                    }
                                } else {
                                    // orderId不匹配，将此收据加入孤儿票据列表
                                    orphanedReceipts.add(Triple(orderId, receiptId, targetFile))
                                    android.util.Log.d("BackupRestoreManager", "收据ID存在但订单ID不匹配，加入孤儿列表: $receiptId")
                                }
                            } else {
                                // 收据ID不存在于任何订单中，创建新的PaperReceipt并关联到当前订单
                                val order = newOrderMap[orderId]
                                // A new receipt gets the restore time as uploadDate and a default
                                // description, and is appended to the order's current receipts.
                                if (order != null) {
                                    // 创建新的纸质票据对象，使用原来的receiptId
                                    val newReceipt = PaperReceipt(
                                        id = receiptId,
                                        photoUri = photoUri,
                                        uploadDate = System.currentTimeMillis(),
                                        description = "从备份恢复",
                                        orderId = orderId
                                    )
                                    
                                    // 更新订单
                                    val updatedReceipts = order.paperReceipts!!.toMutableList().apply {
                                        add(newReceipt)
                                    }
                                    val updatedOrder = order.copy(paperReceipts = updatedReceipts)
                                    OrderRepository.updateOrder(updatedOrder)
                                    newOrderMap[orderId] = updatedOrder
                                    totalReceiptsRecovered++
                                    android.util.Log.d("BackupRestoreManager", "已创建并添加新的纸质票据: $receiptId -> $photoUri")
                                } else {
                                    // 订单ID也不存在，加入孤儿票据列表
                                    orphanedReceipts.add(Triple(orderId, receiptId, targetFile))
                                    android.util.Log.d("BackupRestoreManager", "找不到对应的订单，加入孤儿列表: 订单ID=$orderId, 收据ID=$receiptId")
                                }
                            }
                        } catch (e: Exception) {
                            android.util.Log.e("BackupRestoreManager", "复制照片或更新URI失败: ${e.message}", e)
                        }
                    } catch (e: Exception) {
                        android.util.Log.e("BackupRestoreManager", "处理纸质票据照片过程中出错: ${e.message}", e)
                    }
                }
            }
            
            // 处理孤儿票据（找不到对应订单的票据）
            if (orphanedReceipts.isNotEmpty()) {
                android.util.Log.d("BackupRestoreManager", "开始处理 ${orphanedReceipts.size} 个孤儿纸质票据")
                
                // 没有订单时不执行此逻辑
                if (orders.isNotEmpty()) {
                    // 使用排序后的订单保证选择最近的一个
                    val sortedOrders = orders.sortedByDescending { it.createdAt }
                    // 获取最近的订单（最新的一个）
                    val latestOrder = sortedOrders.firstOrNull()
                    
                    // The receipt list of the newest order is taken from newOrderMap, so receipts
                    // restored into it earlier are kept. Each orphan is copied again under
                    // <receiptId>_<millis>_<random 1000 to 9999>.jpg so it does not clash with the
                    // first copy in the same folder, and one updateOrder writes them all.
                    if (latestOrder != null) {
                        android.util.Log.d("BackupRestoreManager", "将孤儿纸质票据添加到最近的订单: ${latestOrder.id}")
                        
                        // 获取该订单的纸质票据列表
                        val updatedReceipts = (newOrderMap[latestOrder.id] ?: latestOrder).paperReceipts!!.toMutableList()
                        
                        // 为每个孤儿票据创建新的PaperReceipt对象
                        orphanedReceipts.forEach { (originalOrderId, receiptId, file) ->
                            try {
                                // 确保目标子目录存在
                                val targetReceiptDir = File(internalDir, receiptId)
                                if (!targetReceiptDir.exists()) {
                                    targetReceiptDir.mkdirs()
                                }
                                
                                // 生成新的文件名，保持原始receiptId不变
                                val targetFile = File(targetReceiptDir, "${receiptId}_${System.currentTimeMillis()}_${(1000..9999).random()}.jpg")
                                if (targetFile.exists()) {
                                    targetFile.delete()
                                }
                                
                                // 复制文件
                                file.copyTo(targetFile, overwrite = true)
                                
                                // 创建URI
                                val photoUri = FileProvider.getUriForFile(
                                    context,
                                    "${context.packageName}.fileprovider",
                                    targetFile
                                ).toString()
                                
                                // 创建新的纸质票据，使用原始receiptId
                                val newReceipt = PaperReceipt(
                                    id = receiptId,
                                    photoUri = photoUri,
                                    uploadDate = System.currentTimeMillis(),
                                    description = "从备份恢复 (原订单ID: $originalOrderId)",
                                    orderId = latestOrder.id  // 确保指向正确的订单
                                )
                                
                                // Receipts accumulate on the current list of latestOrder, which
                                // is written back once after the loop.
                                updatedReceipts.add(newReceipt)
                                orphanedReceiptsRecovered++
                                android.util.Log.d("BackupRestoreManager", "已将孤儿纸质票据添加到最近订单: $receiptId -> $photoUri")
                            } catch (e: Exception) {
                                android.util.Log.e("BackupRestoreManager", "添加孤儿纸质票据到最近订单时出错: $receiptId", e)
                            }
                        }
                        
                        // The newest order is written only when at least one orphan was copied.
                        if (orphanedReceiptsRecovered > 0) {
                            // 更新订单
                            val updatedOrder = (newOrderMap[latestOrder.id] ?: latestOrder).copy(paperReceipts = updatedReceipts)
                            OrderRepository.updateOrder(updatedOrder)
                            android.util.Log.d("BackupRestoreManager", "已将 $orphanedReceiptsRecovered 个孤儿纸质票据添加到最近订单")
                        }
                    } else {
                        android.util.Log.w("BackupRestoreManager", "没有可用的订单，无法恢复孤儿纸质票据")
                    }
                } else {
                    android.util.Log.w("BackupRestoreManager", "没有订单，无法恢复孤儿纸质票据")
                }
            }
            
            // 计算总共恢复的票据数量
            totalReceiptsRecovered += orphanedReceiptsRecovered
            
            // 手动保存订单数据到SharedPreferences
            try {
                // All orders are saved to SharedPrefsHelper even when nothing changed. A failure
                // is logged without its stack trace.
                val allOrders = OrderRepository.getAllOrders()
                SharedPrefsHelper.saveOrders(allOrders)
                android.util.Log.d("BackupRestoreManager", "已保存更新后的订单数据到SharedPreferences")
            } catch (e: Exception) {
                android.util.Log.e("BackupRestoreManager", "保存订单数据到SharedPreferences时出错: ${e.message}")
            }
            
            // 确保这里在更新订单后，再次验证所有纸质票据的完整性
            repairAllPaperReceipts()
            
            if (orphanedReceiptsRecovered > 0) {
                android.util.Log.d("BackupRestoreManager", "纸质票据照片恢复完成，共更新 $totalReceiptsRecovered 张，其中 $orphanedReceiptsRecovered 张是孤儿票据")
            } else {
                android.util.Log.d("BackupRestoreManager", "纸质票据照片恢复完成，共更新 $totalReceiptsRecovered 张")
            }
        } catch (e: Exception) {
            android.util.Log.e("BackupRestoreManager", "恢复纸质票据照片(子目录结构)时出错", e)
        }
    }

    private fun restorePaperReceiptImagesLegacy(tempDir: File) {
        Log.d(TAG, "旧版纸质票据恢复方法已弃用，将使用新版本")
    }

    /**
     * 验证URI是否可以访问
     * @param uriString 待验证的URI
     */
    private fun verifyUri(uriString: String) {
        try {
            val uri = Uri.parse(uriString)
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                val buffer = ByteArray(16)
                val bytesRead = inputStream.read(buffer)
                if (bytesRead > 0) {
                    Log.d(TAG, "URI验证成功，可以正常访问: $uriString")
                } else {
                    Log.w(TAG, "URI验证失败，无法读取数据: $uriString")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "验证URI时出错: $uriString - ${e.message}")
        }
    }

    // 通知媒体扫描器新文件
    private fun notifyMediaScanner(file: File) {
        try {
            val uri = Uri.fromFile(file)
            val intent = android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            Log.e(TAG, "通知媒体扫描器失败: ${e.message}")
        }
    }

    // 触发系统媒体扫描
    private fun triggerMediaScan(directory: File) {
        try {
            val files = directory.listFiles() ?: return
            for (file in files) {
                if (file.isFile) {
                    notifyMediaScanner(file)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "触发媒体扫描失败: ${e.message}")
        }
    }
    
    /**
     * 检查所有票据的文件访问权限
     */
    private fun checkAllPaperReceiptsFileAccess() {
        try {
            Log.d(TAG, "检查所有票据文件的访问权限")
            val allOrders = com.caldaria.merchant.data.model.OrderRepository.getAllOrders()
            
            // 查找所有带有票据的订单
            val ordersWithReceipts = allOrders.filter { !it.paperReceipts.isNullOrEmpty() }
            
            for (order in ordersWithReceipts) {
                val receipts = order.paperReceipts ?: continue
                
                for (receipt in receipts) {
                    try {
                        Log.d(TAG, "检查订单 ${order.id} 票据 ${receipt.id} URI: ${receipt.photoUri}")
                        
                        // 检查文件是否可以访问
                        val uri = Uri.parse(receipt.photoUri)
                        if (uri.scheme == "content") {
                            try {
                                val inputStream = context.contentResolver.openInputStream(uri)
                                
                                if (inputStream != null) {
                                    inputStream.use {
                                        // 确保文件可读
                                        val available = it.available()
                                        if (available > 0) {
                                            Log.d(TAG, "可成功访问票据文件，大小: $available 字节")
                                        } else {
                                            Log.w(TAG, "票据文件可访问但为空")
                                        }
                                    }
                                } else {
                                    Log.e(TAG, "无法打开票据文件流")
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "访问票据文件失败: ${e.message}")
                                // 如果内容URI无法访问，尝试直接重新生成FileProvider URI
                                val filePath = uri.path
                                if (uri.authority == "${context.packageName}.fileprovider" && filePath != null) {
                                    // 提取实际文件路径
                                    val pathMatch = filePath.replace("/external_files", "")
                                    val externalDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                                    val actualFile = if (externalDir != null) File(externalDir, pathMatch) else File(context.filesDir, pathMatch)
                                    
                                    if (actualFile.exists() && actualFile.canRead()) {
                                        Log.d(TAG, "原始文件存在且可读: ${actualFile.absolutePath}")
                                        
                                        try {
                                            val newUri = FileProvider.getUriForFile(
                                                context,
                                                "${context.packageName}.fileprovider",
                                                actualFile
                                            )
                                            
                                            // 验证新URI是否可以访问，无法访问时跳过该票据
                                            val newUriAccessible = try {
                                                context.contentResolver.openInputStream(newUri)?.use { verifyStream ->
                                                    verifyStream.available() > 0
                                                } ?: false
                                            } catch (verifyError: Exception) {
                                                false
                                            }
                                            
                                            if (newUriAccessible) {
                                                Log.d(TAG, "新URI可访问，将更新: $newUri")
                                                
                                                // 更新票据URI
                                                val updatedReceipt = receipt.copy(photoUri = newUri.toString())
                                                
                                                // 更新订单中的票据
                                                val updatedReceipts = order.paperReceipts?.toMutableList() ?: mutableListOf()
                                                val index = updatedReceipts.indexOfFirst { it.id == receipt.id }
                                                if (index >= 0) {
                                                    updatedReceipts[index] = updatedReceipt
                                                    val updatedOrder = order.copy(paperReceipts = updatedReceipts)
                                                    OrderRepository.updateOrder(updatedOrder)
                                                    Log.d(TAG, "已更新订单 ${order.id} 中票据 ${receipt.id} 的URI")
                                                }
                                            }
                                        } catch (e: Exception) {
                                            Log.e(TAG, "重新生成URI时出错: ${e.message}")
                                        }
                                    } else {
                                        Log.e(TAG, "原始文件不存在或不可读: ${actualFile.absolutePath}")
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "处理票据 ${receipt.id} 出错: ${e.message}")
                    }
                }
            }
            
            // 刷新SharedPrefs中的订单缓存
            SharedPrefsHelper.saveOrders(OrderRepository.getAllOrders())
            
        } catch (e: Exception) {
            Log.e(TAG, "检查票据文件访问权限时出错", e)
        }
    }

    /**
     * 判断文件是否为图片
     */
    private fun isImageFile(file: File): Boolean {
        // The content resolver is asked for the MIME type of the file URI, and only a type
        // starting with image/ counts. For example, scan.png with no resolver type becomes
        // image/png through getMimeType.
        try {
            val uri = Uri.fromFile(file)
            val mimeType = context.contentResolver.getType(uri) ?: getMimeType(file.name)
            
            // A null MIME type from the resolver falls back to the file extension. The extension
            // check below runs only when getType throws.
            return mimeType?.startsWith("image/") == true
        } catch (e: Exception) {
            // 如果无法确定MIME类型，则根据扩展名判断
            val extension = file.name.lowercase()
            return extension.endsWith(".jpg") || 
                   extension.endsWith(".jpeg") || 
                   extension.endsWith(".png") || 
                   extension.endsWith(".webp") ||
                   extension.endsWith(".gif")
        }
    }

    /**
     * 获取文件的MIME类型
     */
    private fun getMimeType(filePath: String): String? {
        // Takes the text after the last dot and lowercases it. A name without a dot gives an empty
        // extension and null, and heif maps to image/heic just like heic.
        val extension = filePath.substringAfterLast('.', "").lowercase()
        if (extension.isEmpty()) return null
        
        return when (extension) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "bmp" -> "image/bmp"
            "webp" -> "image/webp"
            "heic", "heif" -> "image/heic"
            else -> null
        }
    }

    // 已弃用，使用新的processOrphanedReceipts方法
    private fun processOrphanedReceipts(
        orphanedFiles: List<Triple<String, String, File>>,
        existingOrders: List<com.caldaria.merchant.data.model.Order>,
        receiptsDir: File
    ): Int {
        Log.d(TAG, "旧版孤儿票据处理方法已弃用，将使用新版本")
        return 0
    }
}

