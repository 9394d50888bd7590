/*
 * Handles backup zip archives. It writes single entries into a zip and extracts a zip into a
 * folder, rejecting any entry that would resolve outside that folder. It lists backup zips in the
 * app's external files folder, newest first, and reads metadata.json from an archive, falling back
 * to values built from the file's modification time. It also deletes backups and turns them into
 * content URIs for sharing. Only metadata extraction switches to the IO dispatcher, using a
 * scratch folder under the cache directory that it wipes first. The other methods block the
 * calling thread.
 */
package com.caldaria.merchant.utils

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 备份还原归档处理器
 * 处理文件压缩/解压缩、扫描备份等功能
 */
class BackupRestoreArchiveHelper(private val context: Context) {
    companion object {
        private const val TAG = "BackupRestoreArchiveHelper"
    }

    /**
     * 添加文件到ZIP
     */
    fun addFileToZip(zipOut: ZipOutputStream, filename: String, data: ByteArray) {
        // Entries are appended in call order, and the caller owns and closes the stream; reusing a
        // filename makes ZipOutputStream throw a ZipException.
        zipOut.putNextEntry(ZipEntry(filename))
        zipOut.write(data)
        zipOut.closeEntry()
    }

    /**
     * 解压ZIP文件
     */
    fun unzipFile(inputStream: InputStream, destinationDir: File) {
        // This one 1 KB buffer is reused for every entry.
        val buffer = ByteArray(1024)
        // Closing this in the finally block also closes the caller's input stream.
        val zipIn = ZipInputStream(inputStream)
        try {
        // Canonical paths resolve ".." and symbolic links, so the check below compares real
        // locations.
        val destCanonical = destinationDir.canonicalPath
        var entry = zipIn.nextEntry

        while (entry != null) {
            val filePath = File(destinationDir, entry.name)

            // 防止条目路径跳出目标目录
            val entryCanonical = filePath.canonicalPath
            // With destination /data/x, the entry "../y" resolves to /data/y and is rejected;
            // adding the separator stops /data/xy from passing as a prefix match.
            if (entryCanonical != destCanonical && !entryCanonical.startsWith(destCanonical + File.separator)) {
                throw IllegalStateException("非法的ZIP条目: ${entry.name}")
            }
            
            if (entry.isDirectory) {
                // 创建目录
                if (!filePath.isDirectory && !filePath.mkdirs()) {
                    throw IllegalStateException("无法创建目录: $filePath")
                }
            } else {
                // 确保父目录存在
                val parent = filePath.parentFile ?: throw IllegalStateException("无法获取父目录: $filePath")
                if (!parent.exists() && !parent.mkdirs()) {
                    throw IllegalStateException("无法创建父目录: $parent")
                }
                
                // 写入文件
                FileOutputStream(filePath).use { fos ->
                    var length = zipIn.read(buffer)
                    while (length > 0) {
                        fos.write(buffer, 0, length)
                        length = zipIn.read(buffer)
                    }
                }
            }
            
            // Advancing skips any unread bytes of the current entry.
            entry = zipIn.nextEntry
        }
        
        zipIn.closeEntry()
        } finally {
            zipIn.close()
        }
    }

    /**
     * 获取可用的备份文件列表
     */
    fun getAvailableBackups(backupFolder: String): List<File> {
        // getExternalFilesDir returns null when external storage is unavailable.
        val sdcardDir = File(context.getExternalFilesDir(null), backupFolder)
        if (!sdcardDir.exists()) {
            return emptyList()
        }
        
        // listFiles returns null if the folder cannot be read. Only .zip files whose name contains
        // "_" or starts with the fixed prefix are kept, so "shop_a.zip" passes and "backup.zip"
        // does not.
        val backupFiles = sdcardDir.listFiles { file ->
            file.isFile && file.name.endsWith(".zip") && 
            (file.name.contains("_") || file.name.startsWith("丰收农资"))
        }?.sortedByDescending { it.lastModified() }
        
        return backupFiles ?: emptyList()
    }

    /**
     * 提取备份文件的元数据
     */
    suspend fun extractBackupMetadata(backupFile: File): JSONObject? = withContext(Dispatchers.IO) {
        try {
            if (!backupFile.exists() || !backupFile.canRead()) {
                return@withContext null
            }
            
            // The scratch folder is wiped first so a leftover file from an earlier run is not
            // mistaken for this archive's metadata.
            val tempDir = File(context.cacheDir, "backup_meta_temp")
            if (tempDir.exists()) {
                tempDir.deleteRecursively()
            }
            tempDir.mkdirs()
            
            // 解压元数据文件
            ZipInputStream(FileInputStream(backupFile)).use { zipIn ->
                var entry = zipIn.nextEntry
                while (entry != null) {
                    // Only a top-level entry with exactly this name matches; "sub/metadata.json"
                    // is ignored.
                    if (entry.name == "metadata.json") {
                        val metaFile = File(tempDir, "metadata.json")
                        FileOutputStream(metaFile).use { fos ->
                            val buffer = ByteArray(1024)
                            var len: Int
                            while (zipIn.read(buffer).also { len = it } > 0) {
                                fos.write(buffer, 0, len)
                            }
                        }
                        // Scanning stops at the first match.
                        break
                    }
                    entry = zipIn.nextEntry
                }
            }
            
            // 读取元数据
            val metaFile = File(tempDir, "metadata.json")
            if (metaFile.exists()) {
                // Malformed JSON throws here and ends in the catch below, giving null.
                val metaJson = JSONObject(metaFile.readText())
                tempDir.deleteRecursively()
                return@withContext metaJson
            }
            
            // 创建默认元数据
            val defaultMeta = JSONObject().apply {
                put("timestamp", backupFile.lastModified())
                // The date uses the device's default locale and time zone.
                put("backup_date", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(backupFile.lastModified())))
                put("app_version", "未知")
                put("product_count", 0)
                put("order_count", 0)
                put("customer_count", 0)
                put("is_legacy_backup", true)
            }
            
            tempDir.deleteRecursively()
            defaultMeta
        } catch (e: Exception) {
            Log.e(TAG, "提取备份元数据失败", e)
            null
        }
    }

    /**
     * 删除备份文件
     */
    fun deleteBackup(backupFile: File): Boolean {
        return try {
            // A file that is already missing also returns false and is logged as a failure.
            if (backupFile.exists() && backupFile.delete()) {
                Log.d(TAG, "已删除备份文件: ${backupFile.name}")
                true
            } else {
                Log.e(TAG, "删除备份文件失败: ${backupFile.name}")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "删除备份文件时出错", e)
            false
        }
    }

    /**
     * 创建可分享的备份文件URI
     */
    fun getShareableBackupUri(backupFile: File): Uri? {
        return try {
            if (!backupFile.exists()) {
                return null
            }
            
            // The authority must match a FileProvider the app registers, and the file must lie in
            // a path that provider covers. Otherwise getUriForFile throws, and the catch returns
            // null.
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                backupFile
            )
        } catch (e: Exception) {
            Log.e(TAG, "创建可分享的备份URI时出错", e)
            null
        }
    }
}
