package com.caldaria.merchant.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.PaperReceipt
import java.io.File

/**
 * This class finds paper receipt images whose stored URI can no longer be read and points them to
 * a readable FileProvider URI.
 */
class BackupRestoreManager(private val context: Context) {
    
    private val tag = "BackupRestoreManager"
    
    // 修复所有订单的纸质票据文件访问权限
    private fun repairAllPaperReceipts() {
        // Any failure outside the per-receipt and per-order handlers ends the whole repair, and it
        // is only logged.
        try {
            Log.d(tag, "开始修复所有纸质票据文件访问权限")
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
                        val isAccessible = try {
                            val inputStream = context.contentResolver.openInputStream(uri)
                            // A null stream, or one reporting zero available bytes, counts as
                            // inaccessible just like an exception does.
                            inputStream?.use { it.available() > 0 } ?: false
                        } catch (e: Exception) {
                            Log.d(tag, "票据URI不可访问: ${receipt.id} - ${receipt.photoUri}")
                            false
                        }
                        
                        if (!isAccessible) {
                            // 尝试修复URI
                            val updatedReceipt = tryRepairReceiptUri(receipt)
                            if (updatedReceipt != null) {
                                // This edits a copy of the list, and the order itself is only
                                // replaced during the save loop below.
                                receipts[i] = updatedReceipt
                                orderModified = true
                                repairedCount++
                                Log.d(tag, "已修复票据URI: ${receipt.id}")
                            }
                        }
                    } catch (e: Exception) {
                        // A failure on one receipt is logged and the scan continues with the next
                        // receipt.
                        Log.e(tag, "检查票据时出错: ${receipt.id}", e)
                    }
                }
                
                if (orderModified) {
                    // Orders are keyed by id, so if two orders share an id, the later one's
                    // receipts win.
                    updatedReceiptsMap[order.id] = receipts
                    updatedOrderIds.add(order.id)
                }
            }
            
            // 批量保存所有更新
            var totalOrdersUpdated = 0
            for (orderId in updatedOrderIds) {
                try {
                    val order = allOrders.find { it.id == orderId }
                    val updatedReceipts = updatedReceiptsMap[orderId]
                    
                    if (order != null && updatedReceipts != null) {
                        val updatedOrder = order.copy(paperReceipts = updatedReceipts)
                        OrderRepository.updateOrder(updatedOrder)
                        totalOrdersUpdated++
                    }
                } catch (e: Exception) {
                    Log.e(tag, "更新订单失败: $orderId", e)
                }
            }
            
            // 最后保存所有更改
            if (totalOrdersUpdated > 0) {
                try {
                    // This runs once after all per-order updates and only when at least one
                    // succeeded, persisting the repository's full list.
                    com.caldaria.merchant.utils.SharedPrefsHelper.saveOrders(OrderRepository.getAllOrders())
                    Log.d(tag, "成功保存更新后的数据")
                } catch (e: Exception) {
                    Log.e(tag, "保存订单数据失败", e)
                }
            }
            
            Log.d(tag, "票据修复完成 - 修复 ${repairedCount} 张票据, 更新 ${totalOrdersUpdated} 个订单")
        } catch (e: Exception) {
            Log.e(tag, "修复票据过程中出现异常", e)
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
                // When the URI has no path and contains no "/external/" segment, no repair is
                // attempted.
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
                                    // Each successful repair appends the marker again, so repeated
                                    // repairs accumulate it in the description.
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
                    val inputStream = context.contentResolver.openInputStream(originalUri)
                    val accessible = inputStream?.use { it.available() > 0 } ?: false
                    if (accessible) {
                        // This returns the same receipt rather than null, so a caller that treats
                        // non-null as success counts it as repaired.
                        return receipt // URI可访问，无需修复
                    }
                } catch (e: Exception) {
                    // URI不可访问，继续尝试修复
                }
                
                // 如果URI不可访问，尝试在标准的纸质票据目录中查找对应的fileprovider URI
                val externalPicturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                val receiptDir = externalPicturesDir?.let { File(it, "paper_receipts/${receipt.id}") }
                
                // Non-FileProvider content URIs are only looked up in the external pictures folder
                // for this receipt id.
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
            Log.e(tag, "尝试修复票据URI时出错: ${receipt.id}", e)
            null
        }
    }
    
    private fun scanMediaFile(file: File) {
        try {
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
                data = Uri.fromFile(file)
            }
            // A failed broadcast is only logged and is never reported to the caller.
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            Log.e(tag, "通知媒体扫描器失败: ${file.absolutePath}", e)
        }
    }
}
