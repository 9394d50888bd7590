package com.caldaria.merchant.utils

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.StockRepository
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

class BackupRestoreManager(private val context: Context) {

    private var operationalBackupSnapshotJson: String? = null

    private val archiveHelper = BackupRestoreArchiveHelper(context)
    private val mediaHelper = BackupRestoreMediaHelper(context)

    companion object {
        private const val TAG = "BackupRestoreManager"
    }

    fun getBackupFiles(): List<File> = listBackupFiles(context)

    private fun getShopName(): String = resolveShopName(context)

    /**
     * 创建全量备份
     */
    suspend fun createFullBackup(): BackupResult = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "开始创建全量备份...")
            // This runs before anything is read, so the archive holds the latest data.
            syncLatestDataIfNeeded()

            val backupDir = File(context.getExternalFilesDir(null), "full_backups").apply {
                if (!exists()) mkdirs()
            }

            val timestamp =
                SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            // The timestamp has one-second resolution, so a second backup in the same second
            // reuses this name. FileOutputStream then truncates and overwrites the earlier file.
            val backupFile = File(backupDir, "${getShopName()}_$timestamp.zip")

            // Only products, orders, customers and purchase batches are counted. Images and stock
            // records go into the archive without raising this total.
            var totalItems = 0

            // Closing the stream through use finishes the ZIP, so the archive is complete before a
            // URI to it is handed out below. Any exception inside closes the stream and falls to
            // the outer catch, which returns a failure result.
            ZipOutputStream(FileOutputStream(backupFile)).use { zipOut ->
                // 1. 添加元数据
                val metadata = createBackupMetadata().apply {
                    // This records whether the cloud API was configured when the backup was made.
                    put("cloud_snapshot_required", ApiConfig.isConfigured())
                }
                archiveHelper.addFileToZip(
                    zipOut,
                    "metadata.json",
                    metadata.toString(2).toByteArray(Charsets.UTF_8)
                )

                // 2. 备份商品数据
                val products = productsForCurrentScope()
                val productsArray = JSONArray().apply {
                    products.forEach { put(serializeProduct(it)) }
                }
                archiveHelper.addFileToZip(
                    zipOut,
                    "products.json",
                    productsArray.toString(2).toByteArray(Charsets.UTF_8)
                )
                totalItems += products.size

                // 3. 备份商品图片
                val productImageCount = mediaHelper.backupProductImages(zipOut, products)
                Log.d(TAG, "已备份 $productImageCount 张商品图片")

                // 4. 备份订单数据
                val orders = ordersForCurrentScope()
                val ordersJson = OrderRepository.exportOrdersToJson(orders)
                archiveHelper.addFileToZip(
                    zipOut,
                    "orders.json",
                    ordersJson.toByteArray(Charsets.UTF_8)
                )
                totalItems += orders.size

                val customers = customersForCurrentScope()
                val customersJson = CustomerRepository.exportCustomersToJson(customers)
                archiveHelper.addFileToZip(
                    zipOut,
                    "customers.json",
                    customersJson.toByteArray(Charsets.UTF_8)
                )
                totalItems += customers.size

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

                val customerAvatarCount = mediaHelper.backupCustomerAvatars(zipOut, customers)
                Log.d(TAG, "已备份 $customerAvatarCount 张客户头像")

                // Stock records are read in full, not through a scoped query. They are used here
                // only to collect voucher images.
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

                appendExtendedBackupEntries(
                    zipOut = zipOut,
                    products = products,
                    orders = orders,
                    customers = customers,
                    purchaseBatches = purchaseBatches
                )

                // 专门备份配送凭证照片
                val cacheDir = context.cacheDir
                // Leftovers from an earlier interrupted run are wiped first, so only images copied
                // during this call end up in delivery_proofs/.
                val proofImagesDir = File(cacheDir, "temp_delivery_proofs")
                if (proofImagesDir.exists()) {
                    proofImagesDir.deleteRecursively()
                }
                proofImagesDir.mkdirs()
                
                // 临时保存所有配送凭证照片
                mediaHelper.backupDeliveryProofImages(proofImagesDir)
                
                var proofImageCount = 0
                // Each image is added inside its own try, so one unreadable file is logged and
                // skipped instead of aborting the whole backup. listFiles() returns null if the
                // directory is missing, which adds nothing.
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

            // The authority must match a FileProvider declared for this package. getUriForFile
            // throws IllegalArgumentException when the file is outside that provider's configured
            // paths, and the outer catch reports this as a failed backup.
            val fileUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                backupFile
            )

            // This is integer division, so 1500 bytes logs as 1KB and anything under 1024 bytes
            // logs as 0KB.
            Log.d(TAG, "备份完成，文件大小: ${backupFile.length() / 1024}KB，包含 $totalItems 个数据项")

            BackupResult(
                success = true,
                message = appString(R.string.auto_l10n_085ded3a4aba, totalItems),
                backupUri = fileUri
            )
        } catch (e: Exception) {
            Log.e(TAG, "创建备份失败", e)
            BackupResult(
                success = false,
                message = appString(R.string.auto_l10n_3571ca483177, e.message)
            )
        }
    }

}

/**
 * backupUri is set only when success is true. Failure results leave it null.
 */
data class BackupResult(
    val success: Boolean,
    val message: String,
    val backupUri: Uri? = null
)
