package com.caldaria.merchant.utils

import android.content.Context
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.PaperReceipt
import java.io.File
import java.io.IOException

/**
 * 备份恢复工具类
 * 用于备份和恢复应用数据
 */
class BackupRestoreManager(private val context: Context) {

    /**
     * 恢复纸质票据照片，支持子目录结构
     * 目录结构为：paper_receipts/[票据ID]/照片文件名.jpg
     */
    private fun restorePaperReceiptImagesWithSubdirs(mainReceiptsDir: File) {
        // Each subdirectory of mainReceiptsDir is one receipt ID, and each file in it is expected
        // to be named like orderId_receiptId.ext. Any exception inside this try ends the whole
        // restore, but it is logged and never rethrown.
        try {
            android.util.Log.d("BackupRestoreManager", "开始恢复纸质票据照片（子目录结构），主目录：${mainReceiptsDir.absolutePath}")
            
            // 获取应用存储目录下的paper_receipts目录
            val internalDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.let { File(it, "paper_receipts") }
                ?: File(context.filesDir, "paper_receipts")
            
            // Photos go under the app's external Pictures directory when getExternalFilesDir
            // returns one, and under filesDir otherwise.
            if (!internalDir.exists()) {
                internalDir.mkdirs()
            }
            android.util.Log.d("BackupRestoreManager", "纸质票据存储目录：${internalDir.absolutePath}")
            
            // 遍历主目录下的所有子目录
            val subdirs = mainReceiptsDir.listFiles()?.filter { it.isDirectory } ?: emptyList()
            // Plain files directly under mainReceiptsDir are ignored, and a null listing counts as
            // no subdirectories.
            android.util.Log.d("BackupRestoreManager", "找到 ${subdirs.size} 个票据子目录")
            
            // 获取所有订单，用于更新纸质票据URI
            val orders = OrderRepository.getAllOrders()
            // Both maps are built once from this snapshot and are not refreshed after updateOrder
            // calls inside the loop.
            val newOrderMap = orders.associateBy { it.id }
            
            // 创建receiptId映射表，用于快速查找
            val receiptIdMap = mutableMapOf<String, Pair<String, PaperReceipt>>() // receiptId -> (orderId, PaperReceipt)
            
            // Only orders with a non-null paperReceipts list add entries. If a receipt ID appears
            // twice, the later order wins.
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
                // If listFiles returns null, the subdirectory is treated as empty, though its
                // target directory has already been created.
                android.util.Log.d("BackupRestoreManager", "子目录 $receiptId 中有 ${receiptImages.size} 个文件")
                
                receiptImages.forEach { imageFile ->
                    try {
                        val originalFileName = imageFile.name
                        android.util.Log.d("BackupRestoreManager", "正在处理纸质票据照片: $originalFileName")
                        
                        // 检查文件名是否包含分隔符和扩展名
                        if (!originalFileName.contains("_") || !originalFileName.contains(".")) {
                            android.util.Log.w("BackupRestoreManager", "无效的纸质票据照片名称格式: $originalFileName，跳过此文件")
                            // Returning from the lambda skips only this file and moves on to the
                            // next one.
                            return@forEach
                        }
                        
                        // 提取票据ID和订单ID
                        val orderIdAndRest = originalFileName.substringBefore(".").split("_")
                        // This catches names whose only underscore comes after the first dot, such
                        // as "a.b_c", which gives ["a"].
                        if (orderIdAndRest.size < 2) {
                            android.util.Log.w("BackupRestoreManager", "无效的文件名格式: $originalFileName，无法解析订单ID和收据ID")
                            return@forEach
                        }
                        
                        val orderId = orderIdAndRest[0]
                        val extractedReceiptId = orderIdAndRest[1] // 从文件名中提取的收据ID
                        
                        // 验证提取的收据ID与目录名是否一致
                        if (extractedReceiptId != receiptId) {
                            // A mismatch is only logged. The subdirectory name stays the receipt
                            // ID for every step below.
                            android.util.Log.w("BackupRestoreManager", "文件名中的票据ID ($extractedReceiptId) 与子目录名称 ($receiptId) 不匹配，将使用子目录名称")
                        }
                        
                        // 目标文件路径
                        val targetFile = File(targetReceiptDir, originalFileName)
                        
                        // 复制照片到本地存储
                        try {
                            // The file is copied into targetReceiptDir under its original name,
                            // replacing any earlier copy.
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
                                // The receipt exists but belongs to a different order, so the file
                                // is handled later as an orphan.
                                if (ownerOrderId == orderId) {
                                    // 验证找到了正确的订单
                                    val order = newOrderMap[orderId]!!
                                    val receiptIndex = order.paperReceipts!!.indexOfFirst { it.id == receiptId }
                                    
                                    if (receiptIndex != -1) {
                                        // 创建更新后的纸质票据列表
                                        val updatedReceipts = order.paperReceipts.toMutableList()
                                        // Only the URI is replaced, so the receipt keeps its ID,
                                        // creation time and notes.
                                        updatedReceipts[receiptIndex] = updatedReceipts[receiptIndex].copy(uri = photoUri)
                                        
                                        // 更新订单
                                        val updatedOrder = order.copy(paperReceipts = updatedReceipts)
                                        OrderRepository.updateOrder(updatedOrder)
                                        totalReceiptsRecovered++
                                        android.util.Log.d("BackupRestoreManager", "已更新纸质票据照片URI: $receiptId -> $photoUri")
                                    }
                                } else {
                                    // orderId不匹配，将此收据加入孤儿票据列表
                                    orphanedReceipts.add(Triple(orderId, receiptId, targetFile))
                                    // The triple refers to the copy already made in
                                    // targetReceiptDir, not to the backup file.
                                    android.util.Log.d("BackupRestoreManager", "收据ID存在但订单ID不匹配，加入孤儿列表: $receiptId")
                                }
                            } else {
                                // 收据ID不存在于任何订单中，创建新的PaperReceipt并关联到当前订单
                                val order = newOrderMap[orderId]
                                // Receipts that are unknown but have a matching order are added to
                                // that order as new receipts.
                                if (order != null) {
                                    // 创建新的纸质票据对象，使用原来的receiptId
                                    val newReceipt = PaperReceipt(
                                        id = receiptId,
                                        uri = photoUri,
                                        createdAt = System.currentTimeMillis(),
                                        notes = "从备份恢复",
                                        orderId = orderId
                                    )
                                    
                                    // 更新订单
                                    val updatedReceipts = order.paperReceipts!!.toMutableList().apply {
                                        add(newReceipt)
                                    }
                                    val updatedOrder = order.copy(paperReceipts = updatedReceipts)
                                    OrderRepository.updateOrder(updatedOrder)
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
                    
                    // This is always non-null here because orders is non-empty. It is the order
                    // with the largest createdAt.
                    if (latestOrder != null) {
                        android.util.Log.d("BackupRestoreManager", "将孤儿纸质票据添加到最近的订单: ${latestOrder.id}")
                        
                        // 获取该订单的纸质票据列表
                        val updatedReceipts = latestOrder.paperReceipts!!.toMutableList()
                        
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
                                    uri = photoUri,
                                    createdAt = System.currentTimeMillis(),
                                    notes = "从备份恢复 (原订单ID: $originalOrderId)",
                                    orderId = latestOrder.id  // 确保指向正确的订单
                                )
                                
                                // Receipts accumulate on the snapshot list of latestOrder, which
                                // is written back once after the loop.
                                updatedReceipts.add(newReceipt)
                                orphanedReceiptsRecovered++
                                android.util.Log.d("BackupRestoreManager", "已将孤儿纸质票据添加到最近订单: $receiptId -> $photoUri")
                            } catch (e: Exception) {
                                android.util.Log.e("BackupRestoreManager", "添加孤儿纸质票据到最近订单时出错: $receiptId", e)
                            }
                        }
                        
                        // The order is written back only if at least one orphan was copied. A
                        // failed orphan is just skipped.
                        if (orphanedReceiptsRecovered > 0) {
                            // 更新订单
                            val updatedOrder = latestOrder.copy(paperReceipts = updatedReceipts)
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
                // The orders are re-read so that every updateOrder call made above is included in
                // what gets saved.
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

}
