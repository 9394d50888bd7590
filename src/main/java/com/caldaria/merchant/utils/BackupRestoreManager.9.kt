package com.caldaria.merchant.utils

import android.content.Context
import android.util.Log
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.PaperReceipt
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class BackupRestoreManager(
    private val context: Context,
    private val mediaHelper: BackupRestoreMediaHelper
) {
    private val TAG = "BackupRestoreManager"

    /**
     * 备份纸质单据照片功能
     * @param zipOut ZIP输出流
     * @param orders 订单列表
     * @return 成功备份的照片数量
     */
    fun backupPaperReceiptImages(zipOut: ZipOutputStream, orders: List<Order>): Int {
        var successCount = 0
        var errorCount = 0

        try {
            Log.d(TAG, "开始备份纸质单据照片 - 共 ${orders.size} 个订单")

            // 创建paper_receipts主目录
            try {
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
                    // Receipts with a null or blank photoUri are skipped and counted neither as
                    // success nor as error.
                    if (!paperReceipt.photoUri.isNullOrBlank()) {
                        allReceiptsWithOrderId.add(Pair(order, paperReceipt))
                    }
                }
            }

            Log.d(TAG, "共找到 ${allReceiptsWithOrderId.size} 张纸质单据照片需要备份")

            // 创建单据索引文件
            val indexBuilder = StringBuilder()
            indexBuilder.append(appString(R.string.auto_l10n_05ee236338b1, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())))
            indexBuilder.append(appString(R.string.auto_l10n_da171fe2bf7c))

            // 处理每一条纸质单据
            allReceiptsWithOrderId.forEachIndexed { index, (order, paperReceipt) ->
                try {
                    Log.d(TAG, "处理第 ${index + 1}/${allReceiptsWithOrderId.size} 张票据: orderId=${order.id}, receiptId=${paperReceipt.id}")
                    
                    // 创建临时文件
                    val extension = guessMediaExtension(paperReceipt.photoUri)
                    // The receipt id plus the current time keeps names apart within one run. The
                    // finally block below and the invalid-copy branch delete the file on every
                    // path that follows the copy.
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
                    // A ZIP cannot hold two entries with the same name. If two receipts share an
                    // id, the second directory entry throws. That throw is only logged, and the
                    // photo is still written.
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
                    val filePath = receiptDirPath + filename

                    // 将文件添加到ZIP
                    try {
                        // A duplicate name also throws here. The receipt then counts as an error
                        // and gets no index row.
                        val entry = ZipEntry(filePath)
                        entry.time = System.currentTimeMillis()
                        zipOut.putNextEntry(entry)

                        // 分块读取并写入文件
                        val buffer = ByteArray(8192)
                        FileInputStream(tempFile).use { fis ->
                            var bytesRead: Int
                            while (fis.read(buffer).also { bytesRead = it } != -1) {
                                zipOut.write(buffer, 0, bytesRead)
                            }
                        }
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
                // The index is written last, so it lists only photos that reached the ZIP. If
                // writing it fails, that is only logged and the returned count stays the same.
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

        // Only successes are returned. Errors, including an exception that ends the run early,
        // show up in the log only.
        return successCount
    }

    /**
     * 将InputStream保存到文件
     */
    private fun copyInputStreamToFile(inputStream: InputStream, file: File): Boolean {
        return try {
            // Only the output stream is closed here; the caller keeps ownership of inputStream. On
            // failure this returns false, and the file may hold a partial copy.
            file.outputStream().use { outputStream ->
                val bufferSize = 8192 // 8KB缓冲区
                val buffer = ByteArray(bufferSize)
                var len: Int
                var totalBytesCopied = 0L
                val startTime = System.currentTimeMillis()
                
                // 分块复制，支持任意大小的文件
                while (inputStream.read(buffer).also { len = it } != -1) {
                    outputStream.write(buffer, 0, len)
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
}
