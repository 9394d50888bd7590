/*
 * Builds a full shop backup as a ZIP in the app cache directory, then copies it to a URI the user
 * chose. One run goes through several stages in order: metadata, products and their images,
 * orders, customers, purchase batches, various voucher and signature photos, extended entries,
 * delivery proofs and paper receipts. Each stage reports through the optional progress callback.
 * The data, serializers and media helpers all come from the shared BackupRestoreManager. The
 * temporary ZIP is always deleted, and every exception is turned into a failed BackupResult
 * instead of being thrown.
 */
package com.caldaria.merchant.utils

import android.net.Uri
import android.util.Log

import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.StockRepository

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlin.io.copyTo
import kotlin.io.deleteRecursively
import kotlin.text.Charsets

import org.json.JSONArray

/**
 * Runs once per backup request; holds no state between runs beyond the constructor arguments, and
 * a null progress callback simply silences all progress reporting.
 */
internal class CreateFullBackupAction(
    private val destinationUri: Uri,
    private val manager: BackupRestoreManager,
    private val progress: BackupProgressCallback?
) {
    /**
     * Returns success with the item count and destination URI, or failure with the exception
     * message; the item count covers products, orders, customers and purchase batches only, so
     * images and proofs are not counted.
     */
    suspend fun run(): BackupResult {
        try {
            Log.d("BackupRestoreManager", "开始创建全量备份到用户指定位置: $destinationUri")

            // 创建临时文件用于存储ZIP
            var totalItems = 0
            // The temp file lives in cacheDir with a shop-name prefix; creating it inside the
            // outer try means a failure here is also reported as a failed BackupResult.
            val tempZipFile = File.createTempFile("temp_${manager.getShopName()}_", ".zip", manager.context.cacheDir)

            try {
                // 准备阶段
                progress?.onProgress("准备", 0, 100, "正在初始化备份环境...")
                // Sync happens before any data is read so that every scope query below sees the
                // same refreshed data.
                manager.syncLatestDataIfNeeded(progress)
                // 创建ZIP输出流到临时文件
                ZipOutputStream(FileOutputStream(tempZipFile)).use { zipOut ->
                    // 创建元数据
                    val metadata = manager.createBackupMetadata().apply {
                        // Records whether the API is configured, so a later restore can tell
                        // whether a cloud snapshot is expected alongside this archive.
                        put("cloud_snapshot_required", ApiConfig.isConfigured())
                    }
                    val metadataJson = metadata.toString(2)
                    // metadata.json is written as the first entry, before any data entries.
                    manager.archiveHelper.addFileToZip(zipOut, "metadata.json", metadataJson.toByteArray())
                    progress?.onProgress("准备", 100, 100, "元数据创建完成")
                    progress?.onStageComplete("准备", 1)

                    // 获取当前范围的商品列表
                    val products = manager.productsForCurrentScope()
                    val totalProducts = products.size
                    progress?.onProgress("商品", 0, totalProducts, "正在导出商品数据...")

                    // 转换商品数据
                    val productsArray = JSONArray()
                    var productIndex = 0
                    products.forEach { product ->
                        productIndex++
                        productsArray.put(manager.serializeProduct(product))
                        // The index is 1-based, so with 4 products the messages run 1/4 through
                        // 4/4.
                        progress?.onProgress("商品", productIndex, totalProducts, "正在备份: ${product.name} (${productIndex}/${totalProducts})")
                    }
                    manager.archiveHelper.addFileToZip(zipOut, "products.json", productsArray.toString(2).toByteArray(Charsets.UTF_8))
                    totalItems += products.size

                    // 备份商品图片
                    progress?.onProgress("商品", totalProducts, totalProducts, "正在备份商品图片...")
                    // The image backup receives the same product list that was serialized, which
                    // keeps the images consistent with products.json.
                    val imagesCount = manager.mediaHelper.backupProductImages(zipOut, products)
                    progress?.onStageComplete("商品", totalProducts)
                    Log.d("BackupRestoreManager", "已备份 $imagesCount 张商品图片")

                    // 获取当前范围的订单列表
                    val orders = manager.ordersForCurrentScope()
                    val totalOrders = orders.size
                    progress?.onProgress("订单", 0, totalOrders, "正在导出订单数据...")

                    // 报告订单备份进度
                    var orderIndex = 0
                    // This loop only reports progress; the actual serialization is done in one
                    // call by exportOrdersToJson afterwards.
                    orders.forEach { order ->
                        orderIndex++
                        progress?.onProgress("订单", orderIndex, totalOrders, "正在备份: 订单#${order.orderNumber} (${orderIndex}/${totalOrders})")
                    }
                    // The same orders list is reused later for return proofs, delivery signatures
                    // and paper receipts.
                    val ordersJson = OrderRepository.exportOrdersToJson(orders)
                    manager.archiveHelper.addFileToZip(zipOut, "orders.json", ordersJson.toByteArray(Charsets.UTF_8))
                    totalItems += orders.size

                    // 获取当前范围的客户列表
                    val customers = manager.customersForCurrentScope()
                    val totalCustomers = customers.size
                    progress?.onProgress("客户", 0, totalCustomers, "正在导出客户数据...")

                    // 报告客户备份进度
                    var customerIndex = 0
                    customers.forEach { customer ->
                        customerIndex++
                        progress?.onProgress("客户", customerIndex, totalCustomers, "正在备份: ${customer.name} (${customerIndex}/${totalCustomers})")
                    }
                    val customersJson = CustomerRepository.exportCustomersToJson(customers)
                    manager.archiveHelper.addFileToZip(zipOut, "customers.json", customersJson.toByteArray(Charsets.UTF_8))
                    totalItems += customers.size
                    progress?.onStageComplete("客户", totalCustomers)

                    // 导出进货批次台账（purchase_batches.json）
                    val purchaseBatches = manager.purchaseBatchesForCurrentScope()
                    val batchesArr = JSONArray()
                    // Purchase batches get no per-item progress reports; they are counted into
                    // totalItems like the other data sets.
                    purchaseBatches.forEach { batchesArr.put(manager.serializePurchaseBatch(it)) }
                    manager.archiveHelper.addFileToZip(
                        zipOut,
                        "purchase_batches.json",
                        batchesArr.toString(2).toByteArray(Charsets.UTF_8)
                    )
                    totalItems += purchaseBatches.size

                    // 备份店铺相关图片资源
                    progress?.onProgress("客户", totalCustomers, totalCustomers, "正在备份店铺图片资源...")
                    manager.mediaHelper.backupCustomerAvatars(zipOut, customers)
                    // 库存历史记录凭证照片
                    manager.mediaHelper.backupStockVoucherImages(
                        zipOut,
                        StockRepository.getAllRecords()
                    )
                    // 进货批次凭证照
                    manager.mediaHelper.backupPurchaseBatchVoucherImages(zipOut, purchaseBatches)
                    // 退货凭证照片
                    manager.mediaHelper.backupReturnProofImages(zipOut, orders)
                    // 送货签收照片
                    manager.mediaHelper.backupDeliverySignatureImages(zipOut, orders)

                    progress?.onProgress("客户", totalCustomers, totalCustomers, "正在整理店铺全量数据包...")
                    // Receives all four scoped lists, so the extended entries describe the same
                    // data snapshot as the JSON files above.
                    manager.appendExtendedBackupEntries(zipOut, products, orders, customers, purchaseBatches)

                    // 备份配送凭证照片
                    progress?.onProgress("订单", totalOrders, totalOrders, "正在备份配送凭证...")
                    val tempDeliveryDir = File(manager.context.cacheDir, "temp_delivery_proofs")
                    // Clearing leftovers from an earlier run first ensures only proofs produced by
                    // this run are zipped.
                    if (tempDeliveryDir.exists()) {
                        tempDeliveryDir.deleteRecursively()
                    }
                    tempDeliveryDir.mkdirs()
                    manager.mediaHelper.backupDeliveryProofImages(tempDeliveryDir)

                    var deliveryProofCount = 0
                    // listFiles returns null for a missing or unreadable directory, and in that
                    // case the loop is skipped and the count stays 0.
                    tempDeliveryDir.listFiles()?.forEach { file ->
                        try {
                            // Proofs are stored flat under delivery_proofs/ and keep their file
                            // names; the entry is closed before the next one is opened, as
                            // ZipOutputStream requires.
                            zipOut.putNextEntry(ZipEntry("delivery_proofs/${file.name}"))
                            file.inputStream().use { input ->
                                input.copyTo(zipOut)
                            }
                            zipOut.closeEntry()
                            // Counts only files that were copied without an exception; a failing
                            // file is logged and the loop moves on to the next one.
                            deliveryProofCount++
                        } catch (e: Exception) {
                            Log.e("BackupRestoreManager", "添加配送凭证照片到ZIP时出错: ${file.name}", e)
                        }
                    }
                    progress?.onProgress("订单", totalOrders, totalOrders, "已备份 $deliveryProofCount 张配送凭证")
                    progress?.onStageComplete("订单", totalOrders)
                    Log.d("BackupRestoreManager", "已备份 $deliveryProofCount 张配送凭证照片")

                    // 清理临时目录
                    try {
                        // Cleanup errors are only logged, so a leftover directory does not fail an
                        // otherwise complete backup.
                        tempDeliveryDir.deleteRecursively()
                    } catch (e: Exception) {
                        Log.e("BackupRestoreManager", "清理临时配送凭证目录时出错", e)
                    }

                    // 备份纸质票据照片
                    val tempReceiptDir = File(manager.context.cacheDir, "temp_paper_receipts")
                    if (tempReceiptDir.exists()) {
                        tempReceiptDir.deleteRecursively()
                    }
                    tempReceiptDir.mkdirs()
                    manager.backupPaperReceiptImages(zipOut, orders)

                    var receiptCount = 0
                    // Only files one level down inside subdirectories are zipped, as
                    // paper_receipts/<dirName>/<fileName>; plain files at the top level are
                    // skipped.
                    tempReceiptDir.listFiles()?.forEach { dateDir ->
                        if (dateDir.isDirectory) {
                            dateDir.listFiles()?.forEach { file ->
                                try {
                                    zipOut.putNextEntry(ZipEntry("paper_receipts/${dateDir.name}/${file.name}"))
                                    file.inputStream().use { input ->
                                        input.copyTo(zipOut)
                                    }
                                    zipOut.closeEntry()
                                    receiptCount++
                                } catch (e: Exception) {
                                    Log.e("BackupRestoreManager", "添加纸质票据照片到ZIP时出错: ${file.name}", e)
                                }
                            }
                        }
                    }
                    Log.d("BackupRestoreManager", "已备份 $receiptCount 张纸质票据照片")

                    // 清理临时纸质票据目录
                    try {
                        tempReceiptDir.deleteRecursively()
                    } catch (e: Exception) {
                        Log.e("BackupRestoreManager", "清理临时纸质票据目录时出错", e)
                    }
                }

                // 将临时ZIP文件复制到用户指定的URI位置
                progress?.onProgress("压缩", 0, 100, "正在保存备份文件...")
                // The copy runs after the ZipOutputStream use block has closed the stream, which
                // writes the ZIP central directory; copying earlier would produce an incomplete
                // archive. A null stream from the resolver becomes an exception that the outer
                // catch reports.
                manager.context.contentResolver.openOutputStream(destinationUri)?.use { outputStream ->
                    tempZipFile.inputStream().use { inputStream ->
                        inputStream.copyTo(outputStream)
                    }
                } ?: throw IllegalStateException("无法打开目标URI的输出流")
                progress?.onProgress("压缩", 100, 100, "备份文件保存完成")
                progress?.onStageComplete("压缩", 1)

                Log.d("BackupRestoreManager", "备份完成，已保存到用户选择的位置，包含 ${totalItems} 个数据项")
                // Example: 3 products, 2 orders, 5 customers and 0 batches give a totalItems of 10
                // in the success message.
                return BackupResult(true, appString(R.string.auto_l10n_085ded3a4aba, totalItems), destinationUri)
            } finally {
                // 清理临时文件
                if (tempZipFile.exists()) {
                    // Runs on both success and failure, so the cache never keeps the temporary
                    // archive.
                    tempZipFile.delete()
                }
            }
        } catch (e: Exception) {
            Log.e("BackupRestoreManager", "创建备份失败", e)
            // e.message can be null, and it is passed to the string resource as it is.
            return BackupResult(false, appString(R.string.auto_l10n_3571ca483177, e.message))
        }
    }
}
