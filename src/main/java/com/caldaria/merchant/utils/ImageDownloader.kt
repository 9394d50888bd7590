/*
 * Downloads remote images over HTTP(S) into per-folder directories under the app's private
 * "sync_images" directory, and reports or deletes what is stored there. downloadImage is the core.
 * It runs on the IO dispatcher and writes each image under a fresh random name. For non-remote
 * input, an HTTP error, a missing body or any exception, it hands back the input string unchanged
 * instead of throwing. downloadImages calls it one URL at a time, and clearCache and getCacheSize
 * work on the same "sync_images" root.
 */
package com.caldaria.merchant.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 图片下载工具类
 * 用于将网络图片下载到本地存储
 */
object ImageDownloader {
    private const val TAG = "ImageDownloader"
    /**
     * One client is shared by every download, so OkHttp can reuse its connections and threads
     * across calls.
     */
    private val client = OkHttpClient.Builder().build()

    /**
     * 下载图片到本地
     * @param context 应用上下文
     * @param imageUrl 图片的网络地址
     * @param folderName 子目录名（用于分类）
     * @return 本地文件路径，下载失败返回原URL
     */
    suspend fun downloadImage(
        context: Context,
        imageUrl: String,
        folderName: String = "images"
    ): String = withContext(Dispatchers.IO) {
        try {
            // 如果是空URL或本地路径，直接返回
            if (!imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) {
                Log.d(TAG, "不是远程URL，跳过下载: $imageUrl")
                return@withContext imageUrl
            }

            // 如果已经是file://开头，说明已经下载过了
            if (imageUrl.startsWith("file://") || imageUrl.startsWith("/")) {
                Log.d(TAG, "已经是本地文件: $imageUrl")
                return@withContext imageUrl
            }

            Log.d(TAG, "开始下载图片: $imageUrl")

            // 创建目录
            val imagesDir = File(context.filesDir, "sync_images/$folderName")
            if (!imagesDir.exists()) {
                imagesDir.mkdirs()
            }

            // 生成唯一文件名
            val extension = getFileExtension(imageUrl)
            // A random name means the same URL downloaded twice produces two separate files; no
            // earlier download is looked up or reused.
            val fileName = "${UUID.randomUUID()}${extension}"
            val localFile = File(imagesDir, fileName)

            // 下载图片
            val request = Request.Builder()
                .url(imageUrl)
                .build()

            // execute() blocks the calling thread, which is why the whole function runs on
            // Dispatchers.IO.
            val response = client.newCall(request).execute()

            if (!response.isSuccessful) {
                Log.e(TAG, "下载失败: ${response.code}")
                response.close()
                return@withContext imageUrl // 下载失败返回原URL
            }

            // The body stream is copied straight into the file, and use closes both streams even
            // if copying throws; such a throw then lands in the catch below.
            response.body?.let { body ->
                FileOutputStream(localFile).use { outputStream ->
                    body.byteStream().use { inputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
            } ?: run {
                Log.e(TAG, "响应体为空")
                return@withContext imageUrl
            }

            val localPath = localFile.absolutePath
            Log.d(TAG, "图片下载成功: $localPath")
            localPath

        } catch (e: Exception) {
            Log.e(TAG, "下载图片失败: ${e.message}", e)
            imageUrl // 出错返回原URL
        }
    }

    /**
     * 批量下载图片
     * @param context 应用上下文
     * @param imageUrls 图片URL列表
     * @param folderName 子目录名
     * @param onProgress 进度回调 (current, total)
     * @return 本地文件路径列表
     */
    suspend fun downloadImages(
        context: Context,
        imageUrls: List<String>,
        folderName: String = "images",
        onProgress: ((Int, Int) -> Unit)? = null
    ): List<String> = withContext(Dispatchers.IO) {
        val results = mutableListOf<String>()

        // Downloads run one after another, so results keep the order of imageUrls with one entry
        // per input, duplicates included. Progress reports (1, n) through (n, n), and an empty
        // list gives no callbacks and an empty result.
        imageUrls.forEachIndexed { index, url ->
            val localPath = downloadImage(context, url, folderName)
            results.add(localPath)

            // 更新进度
            onProgress?.invoke(index + 1, imageUrls.size)
        }

        results
    }

    /**
     * 根据URL获取文件扩展名
     */
    private fun getFileExtension(url: String): String {
        return when {
            url.contains(".jpg", ignoreCase = true) -> ".jpg"
            url.contains(".jpeg", ignoreCase = true) -> ".jpeg"
            url.contains(".png", ignoreCase = true) -> ".png"
            url.contains(".webp", ignoreCase = true) -> ".webp"
            url.contains(".gif", ignoreCase = true) -> ".gif"
            else -> ".jpg" // 默认jpg
        }
    }

    /**
     * 检查URL是否为远程地址
     */
    fun isRemoteUrl(url: String): Boolean {
        return url.startsWith("http://") || url.startsWith("https://")
    }

    /**
     * 清理缓存图片
     * @param context 应用上下文
     * @param folderName 要清理的文件夹名，null表示清理所有
     */
    fun clearCache(context: Context, folderName: String? = null) {
        try {
            val baseDir = File(context.filesDir, "sync_images")
            // With null, the whole sync_images root is removed, clearing every folder at once.
            val targetDir = if (folderName != null) {
                File(baseDir, folderName)
            } else {
                baseDir
            }

            if (targetDir.exists()) {
                targetDir.deleteRecursively()
                Log.d(TAG, "清理缓存成功: ${targetDir.absolutePath}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "清理缓存失败", e)
        }
    }

    /**
     * 获取缓存大小（字节）
     */
    fun getCacheSize(context: Context): Long {
        val baseDir = File(context.filesDir, "sync_images")
        return if (baseDir.exists()) {
            // Only regular files are counted, across all subfolders, so the directories themselves
            // add nothing to the total.
            baseDir.walkTopDown()
                .filter { it.isFile }
                .map { it.length() }
                .sum()
        } else {
            0L
        }
    }
}
