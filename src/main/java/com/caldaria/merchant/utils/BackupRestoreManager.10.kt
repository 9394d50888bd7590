package com.caldaria.merchant.utils

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.PaperReceipt
import java.io.File
import java.io.FileInputStream

/**
 * Copies receipt images from a backup directory into app storage and attaches them to orders in
 * OrderRepository, then saves all orders through SharedPrefsHelper.
 */
class BackupRestoreManager(private val context: Context) {

    companion object {
        private const val TAG = "BackupRestoreManager"
    }

    /**
     * 恢复纸质票据照片
     * @param receiptsDir 票据目录
     */
    fun restorePaperReceiptImages(receiptsDir: File) {
        // Every failure is logged and swallowed, so the caller gets no signal that the restore
        // failed or only partly worked.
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

            if (indexFile.exists()) {
                Log.d(TAG, "找到票据索引文件，将使用它来恢复")
                try {
                    indexFile.bufferedReader().use { reader ->
                        // 解析条目，跳过空行和注释行
                        reader.lineSequence()
                            .filter { it.isNotBlank() && !it.startsWith("#") }
                            .forEach { line ->
                                val parts = line.split(",")
                                // Index lines are orderId,receiptId,fileName,?,note. Lines with
                                // fewer than four fields are ignored, the fourth field is never
                                // read, and a later line with the same receipt ID replaces an
                                // earlier one.
                                if (parts.size >= 4) {
                                    val orderId = parts[0].trim()
                                    val receiptId = parts[1].trim()
                                    val fileName = parts[2].trim()
                                    // Only the fifth field is kept as the note, so a note
                                    // containing commas is cut at its first comma. A four-field
                                    // line gives an empty note, which is kept instead of the
                                    // default note below.
                                    val note = if (parts.size > 4) parts[4].trim() else ""
                                    // 存储票据ID与订单ID的映射关系，以及备注
                                    receiptToOrderMap[receiptId] = Triple(orderId, fileName, note)
                                }
                            }
                    }
                    Log.d(TAG, "从索引加载了 ${receiptToOrderMap.size} 个票据记录")
                } catch (e: Exception) {
                    // Entries parsed before the failure stay in the map, so a partly read index is
                    // still used.
                    Log.e(TAG, "读取索引文件失败", e)
                    // 继续执行，不中断恢复过程
                }
            }

            // 列出所有票据子目录
            val receiptDirs = receiptsDir.listFiles { file -> file.isDirectory } ?: arrayOf()
            Log.d(TAG, "找到 ${receiptDirs.size} 个票据子目录")

            // 创建应用内的票据存储目录
            val appReceiptsDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.let {
                File(it, "paper_receipts")
            } ?: File(context.filesDir, "paper_receipts")

            if (!appReceiptsDir.exists()) {
                appReceiptsDir.mkdirs()
            }
            Log.d(TAG, "应用纸质票据主目录: ${appReceiptsDir.absolutePath}")

            // 获取所有订单一次，避免重复查询
            val allOrders = OrderRepository.getAllOrders()
            val ordersMap = allOrders.associateBy { it.id }

            // 准备订单票据列表字典，用于批量更新
            val orderReceiptsMap = mutableMapOf<String, MutableList<PaperReceipt>>()
            // The seeded list starts as the order's current receipts, so a restored receipt with
            // an existing ID can replace it by index.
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
                    // The subdirectory name is both the receipt ID and the name of its target
                    // directory.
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

                    // An empty directory is skipped and is not counted as an error.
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
                                // The index takes priority. The filename is consulted only when
                                // the indexed order is missing, and its prefix then replaces the
                                // candidate used in the orphan note.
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
                                // For example, "A123_front.png" gives the stem "A123_front" and
                                // the candidate "A123". For "a.b_c.png" the stem "a" has no
                                // underscore, so nothing is parsed.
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
                            val targetFile = File(receiptTargetDir, targetFileName)

                            // 如果同名文件已存在，先删除它
                            if (targetFile.exists()) {
                                // Deleting first means a file left by an earlier restore cannot
                                // pass the existence and size check below.
                                targetFile.delete()
                            }

                            // 复制票据图片
                            val copySuccess = try {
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
                                    // A stream reporting no available bytes counts as inaccessible
                                    // and is counted as an error.
                                    context.contentResolver.openInputStream(receiptUri)?.use { it.available() > 0 } ?: false
                                } catch (e: Exception) {
                                    Log.e(TAG, "无法验证URI访问性: $receiptUrl", e)
                                    false
                                }

                                if (canAccessUri) {
                                    // 添加票据到对应的订单
                                    if (receiptOrderId != null && ordersMap.containsKey(receiptOrderId)) {
                                        // Every known order was seeded above, so the empty-list
                                        // fallback is not reached here.
                                        val orderReceipts = orderReceiptsMap.getOrPut(receiptOrderId) { mutableListOf() }

                                        // 检查票据是否已经存在
                                        val existingReceiptIndex = orderReceipts.indexOfFirst { it.id == receiptId }

                                        // The timestamp is the restore time, not the original
                                        // capture time.
                                        val receipt = PaperReceipt(
                                            receiptId,
                                            receiptUrl,
                                            System.currentTimeMillis(),
                                            receiptToOrderMap[receiptId]?.third ?: "从备份恢复",
                                            receiptOrderId
                                        )

                                        // Replacing by ID keeps at most one entry per receipt ID
                                        // in this list.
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
                val mostRecentOrder = allOrders.sortedByDescending { it.createdAt.toEpochSecond() }.firstOrNull()

                if (mostRecentOrder != null) {
                    Log.d(TAG, "将孤儿票据添加到最近订单: ${mostRecentOrder.id}")

                    val recentOrderId = mostRecentOrder.id
                    val recentOrderReceipts = orderReceiptsMap.getOrPut(recentOrderId) { mutableListOf() }

                    // Orphans are appended without an ID check. Duplicates are removed only by
                    // distinctBy when the order is saved.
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

                    // The order is saved only if at least one orphan was actually attached.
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
                // Only orders known before the restore can be updated. Any other ID is skipped.
                val order = ordersMap[orderId] ?: continue
                val receipts = orderReceiptsMap[orderId] ?: continue

                try {
                    // 合并现有票据和恢复的票据，避免重复
                    val combinedReceipts = (order.paperReceipts + receipts)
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
                // The broadcast is sent even when nothing was restored.
                val intent = Intent("com.caldaria.merchant.action.RELOAD_DATA")
                context.sendBroadcast(intent)
                Log.d(TAG, "已发送数据重载广播")
            } catch (e: Exception) {
                Log.e(TAG, "发送重载广播失败", e)
            }

            Log.d(TAG, "纸质票据恢复完成 - 成功: $successCount, 孤儿: $orphanedCount, 跳过: 0, 失败: $errorCount")

        } catch (e: Exception) {
            Log.e(TAG, "恢复纸质票据过程中出现异常", e)
        }
    }
}
