package com.caldaria.merchant.utils

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import com.caldaria.merchant.data.model.OrderRepository
import java.io.File

class BackupRestoreManager(private val context: Context) {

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
                // Reads at most 16 bytes, enough to show the URI yields data. A null stream logs
                // nothing at all.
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
            // The broadcast carries a file URI built from the path.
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
            // listFiles returns null for a non-directory or an I/O error. Only direct children are
            // scanned; subdirectories are skipped.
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
                // The filter above already drops null lists, so this continue is only a null
                // guard.
                val receipts = order.paperReceipts ?: continue
                
                for (receipt in receipts) {
                    // Each receipt has its own try, so one bad URI does not stop the rest of the
                    // scan.
                    try {
                        Log.d(TAG, "检查订单 ${order.id} 票据 ${receipt.id} URI: ${receipt.photoUri}")
                        
                        // 检查文件是否可以访问
                        val uri = Uri.parse(receipt.photoUri)
                        // Only content URIs are probed. file and other schemes are neither checked
                        // nor rewritten.
                        if (uri.scheme == "content") {
                            try {
                                val inputStream = context.contentResolver.openInputStream(uri)
                                
                                if (inputStream != null) {
                                    inputStream.use {
                                        // 确保文件可读
                                        val available = it.available()
                                        // available() is an estimate, so zero here means "maybe
                                        // empty", not a read failure.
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
                                // Only URIs under this app's own FileProvider authority are
                                // rebuilt. Others that fail to open are just logged.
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
                                                // A rebuilt URI counts only if it opens and
                                                // available() is above zero. A null stream or any
                                                // exception means the receipt keeps its old URI.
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
                                                // Matches by receipt id. If the id is absent, the
                                                // order is left untouched.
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
        try {
            val uri = Uri.fromFile(file)
            val mimeType = context.contentResolver.getType(uri)
            
            // A null MIME type returns false. The extension check below runs only when getType
            // throws.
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
        // With no dot, the default "" yields null. Case is ignored, e.g. "Scan.Photo.JPG" gives
        // "jpg", which maps to image/jpeg.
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

    companion object {
        private const val TAG = "BackupRestoreManager"
    }
}
