/*
 * Creates, finds and keeps image files for the app, and hands them out as FileProvider content
 * URIs under the authority packageName + ".fileprovider". For camera capture, createImageTempFile
 * tries four storage directories in turn and pre-grants every camera activity read and write
 * access to the new empty file. Picked, rotated, downloaded and proof photos are copied into named
 * subdirectories of the external Pictures files directory, so their URIs do not depend on the
 * source staying readable. Product and delivery photos fall back to filesDir when external storage
 * is missing; return proofs do not. resolveImageData and resolveFileFromUri work the other way,
 * turning a stored string back into a usable URI, URL or File when the content URI no longer
 * opens; the object keeps no mutable state.
 */
package com.caldaria.merchant.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every method gets the Context it needs as a parameter instead of holding one, so it can be
 * called from any component that has a Context.
 */
object FileUtils {
    private const val TAG = "FileUtils"
    /**
     * The product subdirectory: getPermanentImageDirectory writes to it, and resolveFileFromUri
     * searches both its external and internal copies by file name.
     */
    private const val PRODUCT_IMAGES_DIR = "product_images"
    /**
     * The delivery-proof subdirectory: getDeliveryProofsDirectory writes to it, and
     * resolveFileFromUri searches only its external copy.
     */
    private const val DELIVERY_PROOFS_DIR = "delivery_proofs"

    /**
     * Returns a content URI for a new, empty .jpg to pass to a camera app as the capture target,
     * or null when all four options fail. They run in a fixed order: external Pictures files dir,
     * filesDir, cacheDir, externalCacheDir. Each option has its own try, so an exception or a null
     * result in one moves on to the next.
     */
    fun createImageTempFile(context: Context, prefix: String): Uri? {
        // 方案1：使用getExternalFilesDir
        try {
            Log.d(TAG, "方案1：使用外部文件目录")
            // getExternalFilesDir returns null when shared storage is not mounted, so the else
            // branch only logs and falls through to option 2.
            val externalDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            if (externalDir != null) {
                val uri = createTempFileInDir(context, externalDir, prefix)
                if (uri != null) {
                    Log.d(TAG, "方案1成功: $uri")
                    return uri
                }
            } else {
                Log.w(TAG, "方案1：外部文件目录为null")
            }
        } catch (e: Exception) {
            Log.e(TAG, "方案1失败: ${e.message}", e)
        }

        // 方案2：使用内部存储
        try {
            Log.d(TAG, "方案2：使用内部文件目录")
            val internalDir = context.filesDir
            // The URI only builds if the provider's path configuration covers this directory.
            // Otherwise getUriForFile throws inside the helpers, the helper returns null, and the
            // next option is tried.
            val uri = createTempFileInDir(context, internalDir, prefix)
            if (uri != null) {
                Log.d(TAG, "方案2成功: $uri")
                return uri
            }
        } catch (e: Exception) {
            Log.e(TAG, "方案2失败: ${e.message}", e)
        }

        // 方案3：使用缓存目录
        try {
            Log.d(TAG, "方案3：使用缓存目录")
            val cacheDir = context.cacheDir
            val uri = createTempFileInDir(context, cacheDir, prefix)
            if (uri != null) {
                Log.d(TAG, "方案3成功: $uri")
                return uri
            }
        } catch (e: Exception) {
            Log.e(TAG, "方案3失败: ${e.message}", e)
        }

        // 方案4：使用外部缓存目录
        try {
            Log.d(TAG, "方案4：使用外部缓存目录")
            // externalCacheDir is nullable for the same reason as getExternalFilesDir, so it gets
            // the same null check.
            val externalCacheDir = context.externalCacheDir
            if (externalCacheDir != null) {
                val uri = createTempFileInDir(context, externalCacheDir, prefix)
                if (uri != null) {
                    Log.d(TAG, "方案4成功: $uri")
                    return uri
                }
            } else {
                Log.w(TAG, "方案4：外部缓存目录为null")
            }
        } catch (e: Exception) {
            Log.e(TAG, "方案4失败: ${e.message}", e)
        }

        // This line is reached only when every option has returned null or thrown.
        Log.e(TAG, "所有方案都失败了，无法创建临时文件")
        return null
    }
    
    /**
     * Creates the file in dir and turns it into a granted URI through getUriForFileWithPermission.
     * Every exception, including one from FileProvider, is caught and returned as null, so
     * createImageTempFile can move on to its next directory.
     */
    private fun createTempFileInDir(context: Context, dir: File, prefix: String): Uri? {
        return try {
            // 确保目录存在
            if (!dir.exists()) {
                // The mkdirs result is only logged. If the directory still does not exist,
                // createNewFile below throws IOException, which the outer catch turns into null.
                dir.mkdirs()
                Log.d(TAG, "尝试创建目录 ${dir.absolutePath}, 现在存在: ${dir.exists()}")
            }
            
            // 检查目录状态
            Log.d(TAG, "目录状态: ${dir.absolutePath}, 存在=${dir.exists()}, 可写=${dir.canWrite()}")
            
            // 生成文件名
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            // The timestamp only has one-second resolution, so eight characters from a random UUID
            // keep two calls in the same second apart, e.g. prefix "product" gives
            // product_<yyyyMMdd_HHmmss>_<8 chars>.jpg.
            val randomId = UUID.randomUUID().toString().substring(0, 8)
            val filename = "${prefix}_${timeStamp}_$randomId.jpg"
            
            // 创建文件
            val file = File(dir, filename)
            // createNewFile returns false when the name already exists. That is not an error here:
            // only the existence check below decides whether the fallback runs.
            val created = file.createNewFile()
            Log.d(TAG, "创建文件 ${file.absolutePath}: $created, 存在: ${file.exists()}")
            
            if (!file.exists()) {
                // 备用方案：直接用createTempFile
                val tempFile = File.createTempFile(prefix, ".jpg", dir)
                Log.d(TAG, "备用createTempFile: ${tempFile.absolutePath}, 存在: ${tempFile.exists()}")
                
                if (tempFile.exists()) {
                    return getUriForFileWithPermission(context, tempFile)
                } else {
                    Log.e(TAG, "文件创建后不存在")
                    return null
                }
            }
            
            // 使用工具方法获取URI并授予权限
            getUriForFileWithPermission(context, file)
        } catch (e: Exception) {
            Log.e(TAG, "在目录 ${dir.absolutePath} 创建临时文件失败: ${e.message}", e)
            null
        }
    }
    
    /**
     * 获取文件的Uri，并授予相机权限
     */
    private fun getUriForFileWithPermission(context: Context, file: File): Uri? {
        try {
            // 确保文件可读可写
            file.setReadable(true, false)
            file.setWritable(true, false)
            
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // set up for this authority; the outer catch maps that to null.
            val uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                file
            )
            
            // 查询所有可以处理相机Intent的应用
            try {
                // 为相机Intent授予URI权限
                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // MATCH_DEFAULT_ONLY keeps only activities that take CATEGORY_DEFAULT, the same
                // set an implicit startActivity can choose from.
                val resolveInfos = context.packageManager.queryIntentActivities(
                    cameraIntent, 
                    PackageManager.MATCH_DEFAULT_ONLY
                )
                
                // 授予所有相机应用URI权限
                for (resolveInfo in resolveInfos) {
                    // A grant made this way lasts until revokeUriPermission or a reboot; no method
                    // in this object revokes it.
                    context.grantUriPermission(
                        resolveInfo.activityInfo.packageName,
                        uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
                
                Log.d(TAG, "已授予 ${resolveInfos.size} 个相机应用URI权限, URI: $uri")
            } catch (e: Exception) {
                Log.w(TAG, "授予权限时出错（可能不影响功能）: ${e.message}")
            }
            
            return uri
        } catch (e: Exception) {
            Log.e(TAG, "获取文件URI失败: ${file.absolutePath}, 错误: ${e.message}", e)
            return null
        }
    }
    
    /**
     * Works like createTempFileInDir but without fallbacks: a null directory, a failed mkdirs, a
     * failed createNewFile or an exception all give null. It grants nothing to camera apps, and
     * the name uses epoch milliseconds instead of a formatted date.
     */
    private fun createImageFileInDirectory(context: Context, directory: File?, prefix: String): Uri? {
        if (directory == null) return null
        
        try {
            // 确保目录存在
            if (!directory.exists()) {
                val success = directory.mkdirs()
                if (!success) {
                    Log.e(TAG, "无法创建目录: ${directory.absolutePath}")
                    return null
                }
            }
            
            val timestamp = System.currentTimeMillis()
            val randomId = UUID.randomUUID().toString().substring(0, 8)
            val imageFileName = "${prefix}_${timestamp}_${randomId}.jpg"
            val imageFile = File(directory, imageFileName)
            
            // 尝试创建文件
            val created = if (!imageFile.exists()) {
                imageFile.createNewFile()
            } else {
                true
            }
            
            if (!created) {
                Log.e(TAG, "无法创建文件: ${imageFile.absolutePath}")
                return null
            }
            
            val imageUri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                imageFile
            )
            
            Log.d(TAG, "成功创建临时文件: ${imageFile.absolutePath}, URI: $imageUri")
            return imageUri
        } catch (e: IOException) {
            Log.e(TAG, "创建文件时出错: ${directory.absolutePath}", e)
        } catch (e: IllegalArgumentException) {
            // Here IllegalArgumentException comes from FileProvider when the directory is outside
            // its configured paths.
            Log.e(TAG, "FileProvider错误: ${directory.absolutePath}", e)
        } catch (e: Exception) {
            Log.e(TAG, "未知错误: ${directory.absolutePath}", e)
        }
        
        return null
    }
    
    /**
     * 检查 URI 指向的内容是否还能打开（网络地址视为有效）
     */
    fun isUriValid(context: Context, uri: Uri): Boolean {
        if (uri == Uri.EMPTY) return false
        val scheme = uri.scheme
        if (scheme == "http" || scheme == "https") return true
        return try {
            context.contentResolver.openInputStream(uri)?.use { true } ?: false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 通过 FileProvider URI 解析出实际文件路径
     * 用于 URI 失效时通过文件路径恢复
     */
    fun resolveFileFromUri(context: Context, uri: android.net.Uri?): File? {
        if (uri == null) return null

        val uriString = uri.toString()
        // 先尝试从 URI 的 path 直接获取
        if (uriString.startsWith("file://")) {
            return uri.path?.let { File(it) }
        }

        // 如果是云端路径，不需要解析
        if (uriString.startsWith("http://") || uriString.startsWith("https://")) {
            return null
        }

        // 尝试从 FileProvider URI 解析路径
        // URI 格式: content://package/path/to/file
        if (uriString.startsWith("content://") && uri.authority == context.packageName + ".fileprovider") {
            // 从 URI 的 path segments 重建文件路径
            val pathSegments = uri.pathSegments
            if (pathSegments.size >= 2) {
                val rootType = pathSegments[0]
                val relativePath = pathSegments.drop(1).joinToString("/")

                // An unknown root name, or a root directory that is null right now, skips straight
                // to the file-name search below.
                val rootDir = when (rootType) {
                    "root" -> File("/")
                    "files" -> context.filesDir
                    "cache" -> context.cacheDir
                    "external" -> Environment.getExternalStorageDirectory()
                    "external_cache" -> context.externalCacheDir
                    "external_files" -> context.getExternalFilesDir(null)
                    "pictures" -> context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    else -> null
                }

                if (rootDir != null) {
                    val file = File(rootDir, relativePath)
                    if (file.exists()) {
                        Log.d(TAG, "从 FileProvider URI 解析到文件: ${file.absolutePath}")
                        return file
                    }
                }

                // 如果路径解析失败，尝试通过文件名搜索
                val fileName = relativePath.substringAfterLast("/")
                // filterNotNull drops the external entries when shared storage is not available,
                // leaving only the two internal locations.
                val searchDirs = listOf(
                    context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.let { File(it, PRODUCT_IMAGES_DIR) },
                    context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.let { File(it, DELIVERY_PROOFS_DIR) },
                    context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    context.filesDir?.let { File(it, PRODUCT_IMAGES_DIR) },
                    context.filesDir
                ).filterNotNull()

                for (dir in searchDirs) {
                    val file = File(dir, fileName)
                    // A zero-length file is skipped, so an empty file such as a capture target the
                    // camera never wrote to is not returned as a match.
                    if (file.exists() && file.length() > 0) {
                        Log.d(TAG, "通过文件名搜索找到文件: ${file.absolutePath}")
                        return file
                    }
                }
            }
        }

        return null
    }

    /**
     * 智能解析图片数据源
     * 当 URI 失效时，自动通过文件路径恢复
     * @return 可用的图片数据（URI、HTTP URL 或 File 对象）
     */
    fun resolveImageData(context: Context, imageSource: String?): Any? {
        if (imageSource.isNullOrBlank() || imageSource == "null") return null

        val isUrl = imageSource.startsWith("http://") || imageSource.startsWith("https://")
        if (isUrl) return imageSource

        val uri = android.net.Uri.parse(imageSource)

        // 尝试打开 URI，验证是否有效
        try {
            // The return inside use leaves the function, but use still closes the stream first,
            // because it closes in a finally block.
            context.contentResolver.openInputStream(uri)?.use {
                return uri  // URI 有效，直接返回
            }
        } catch (e: Exception) {
            // URI 无法打开，继续尝试文件路径恢复
        }

        // URI 无效，尝试文件路径恢复
        val file = resolveFileFromUri(context, uri)
        if (file != null && file.exists() && file.length() > 0) {
            Log.d(TAG, "图片 URI 失效，使用文件路径恢复: ${file.absolutePath}")
            return file
        }
        Log.w(TAG, "无法解析图片源: $imageSource")
        // The Uri is returned even though it did not open, so a non-null result does not promise
        // the image is readable.
        return uri  // 返回原始 URI
    }

    /**
     * 将图片保存到应用的永久存储目录
     * 先尝试直接复制原图，如果失败则尝试Bitmap压缩
     * 最后尝试激进压缩
     */
    fun saveImageToPermanentStorage(context: Context, sourceUri: Uri): Uri? {
        try {
            Log.d(TAG, "开始将图片保存到永久存储: $sourceUri")
            
            // 首先验证URI是否有效
            if (sourceUri.toString().isEmpty() || sourceUri == Uri.EMPTY) {
                Log.e(TAG, "源URI无效")
                return null
            }
            
            // 保存到外部存储的Pictures目录下
            val permanentDir = getPermanentImageDirectory(context)
            
            // 确保目录存在
            if (!permanentDir.exists() && !permanentDir.mkdirs()) {
                Log.e(TAG, "无法创建永久存储目录: ${permanentDir.absolutePath}")
                return sourceUri // 返回原始URI
            }
            
            // 获取图片信息，确定文件类型
            val options = BitmapFactory.Options()
            // A bounds-only decode reads just the header and allocates no pixel memory.
            // decodeStream returns null here, but it still fills in outMimeType.
            options.inJustDecodeBounds = true
            context.contentResolver.openInputStream(sourceUri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }
            
            // The extension follows the MIME type found in the header. An undecodable or unlisted
            // type gets jpg, e.g. a PNG source is named product_<millis>_<8 chars>.png.
            val extension = when {
                options.outMimeType == "image/png" -> "png"
                options.outMimeType == "image/gif" -> "gif"
                options.outMimeType == "image/webp" -> "webp"
                else -> "jpg" 
            }
            
            val timestamp = System.currentTimeMillis()
            val randomId = UUID.randomUUID().toString().substring(0, 8)
            val filename = "product_${timestamp}_$randomId.$extension"
            val destFile = File(permanentDir, filename)
            
            // 首先尝试直接复制原文件（无损）
            val resultUri = saveImageWithFallback(context, sourceUri, destFile)
            if (resultUri != null) {
                return resultUri
            }
            
            Log.e(TAG, "所有保存方式都失败了")
            return sourceUri // 返回原始URI
            
        } catch (e: Exception) {
            Log.e(TAG, "保存图片到永久存储失败", e)
            // 返回原始URI
            return sourceUri
        }
    }

    /**
     * 旋转图片并保存到商品图片目录。
     */
    fun rotateImageToPermanentStorage(
        context: Context,
        sourceUri: Uri,
        degrees: Float = 90f
    ): Uri? {
        // Decodes the full image, rotates it by degrees, writes it through
        // ImageBitmapStorage.write at JPEG quality 94 and returns a content URI for it.
        // runCatching catches any Throwable, OutOfMemoryError included, logs it and returns null;
        // unlike the save methods, this one never returns sourceUri.
        return runCatching {
            // When the stream is null or cannot be decoded, this return leaves the whole function
            // at once with null, so onFailure does not log anything.
            val original = context.contentResolver.openInputStream(sourceUri)?.use { input ->
                BitmapFactory.decodeStream(input)
            } ?: return null
            val matrix = Matrix().apply { postRotate(degrees) }
            // Rotating by 90 or 270 swaps width and height, and filter = true smooths the
            // resampling. createBitmap can return the same instance when nothing changes, e.g.
            // degrees 0, so the original is recycled only when it is a different object.
            val rotated = Bitmap.createBitmap(
                original,
                0,
                0,
                original.width,
                original.height,
                matrix,
                true
            )
            if (rotated !== original) {
                original.recycle()
            }
            // mkdirs does nothing when the directory already exists, and its result is not checked
            // here.
            val directory = getPermanentImageDirectory(context).apply { mkdirs() }
            val filename = "product_rotated_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}.jpg"
            // The File that write returns is the one wrapped in the URI below, not the File built
            // here.
            val outputFile = ImageBitmapStorage.write(
                rotated,
                File(directory, filename),
                jpegQuality = 94
            )
            // If write throws, this line is skipped and the bitmap is left to the garbage
            // collector.
            rotated.recycle()
            FileProvider.getUriForFile(context, context.packageName + ".fileprovider", outputFile)
        }.onFailure { error ->
            Log.e(TAG, "旋转商品图片失败", error)
        }.getOrNull()
    }

    /**
     * 将远程图片下载到应用永久图片目录。
     */
    suspend fun downloadImageToPermanentStorage(
        context: Context,
        imageUrl: String,
        prefix: String = "product_ai"
    ): Uri? = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO because the connection and the copy both block. Any exception
        // gives null, for example a malformed URL, or a non-HTTP scheme whose connection fails the
        // HttpURLConnection cast.
        try {
            // return@withContext leaves only the withContext block; its value becomes the
            // function's result.
            if (imageUrl.isBlank()) return@withContext null

            val directory = getPermanentImageDirectory(context)
            if (!directory.exists() && !directory.mkdirs()) {
                Log.e(TAG, "无法创建永久存储目录: ${directory.absolutePath}")
                return@withContext null
            }

            val connection = URL(imageUrl).openConnection() as HttpURLConnection
            // Both values are milliseconds: 30 s to connect, and 60 s for each read to wait for
            // data, not for the whole download.
            connection.connectTimeout = 30_000
            connection.readTimeout = 60_000
            // HttpURLConnection only follows redirects within the same protocol. An http-to-https
            // redirect comes back as a 3xx code, which the range check below rejects.
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", "Mozilla/5.0")
            connection.setRequestProperty("Accept", "image/*,*/*;q=0.8")

            // responseCode sends the request and blocks until the status line comes back.
            val code = connection.responseCode
            if (code !in 200..299) {
                Log.e(TAG, "下载图片失败: code=$code, url=$imageUrl")
                connection.disconnect()
                return@withContext null
            }

            // connection.url is the address after redirects. Content type is checked before the
            // URL: e.g. "image/jpeg" from a URL ending .webp gives webp, and anything else, GIF
            // included, is saved as .jpg.
            val finalUrl = connection.url.toString()
            val contentType = connection.contentType.orEmpty()
            val extension = when {
                contentType.contains("png", true) || finalUrl.contains(".png", true) -> "png"
                contentType.contains("webp", true) || finalUrl.contains(".webp", true) -> "webp"
                else -> "jpg"
            }
            val filename = "${prefix}_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}.$extension"
            val targetFile = File(directory, filename)

            connection.inputStream.use { input ->
                FileOutputStream(targetFile).use { output ->
                    input.copyTo(output)
                }
            }
            connection.disconnect()

            // A zero-length body gives null, even though the file has been created.
            if (targetFile.exists() && targetFile.length() > 0L) {
                FileProvider.getUriForFile(context, context.packageName + ".fileprovider", targetFile)
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "下载图片到永久存储失败: $imageUrl", e)
            null
        }
    }

    /**
     * Writes sourceUri into destFile in up to four ways and stops at the first that leaves a
     * non-empty file: a raw byte copy, then sampled decodes at 1920 (quality 90) and 1024 (quality
     * 80). The 512 decode at quality 70 runs only when the 1024 step throws OutOfMemoryError, not
     * when it fails in another way. Returns the content URI of destFile, or null.
     */
    private fun saveImageWithFallback(context: Context, sourceUri: Uri, destFile: File): Uri? {
        // 方式1: 直接复制文件（无损）
        try {
            Log.d(TAG, "尝试方式1：直接复制文件流")
            // If openInputStream returns null, the use block is skipped and method 2 is tried.
            context.contentResolver.openInputStream(sourceUri)?.use { input ->
                FileOutputStream(destFile).use { output ->
                    input.copyTo(output) // 直接拷贝，保留原质量
                }
                
                // The length check catches a source that opened but gave no bytes.
                if (destFile.exists() && destFile.length() > 0) {
                    val finalUri = FileProvider.getUriForFile(
                        context,
                        context.packageName + ".fileprovider",
                        destFile
                    )
                    Log.d(TAG, "方式1成功: $finalUri")
                    return finalUri
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "方式1失败: ${e.message}")
        }
        
        // 方式2: 按最大尺寸采样解码后压缩
        try {
            Log.d(TAG, "尝试方式2：Bitmap解码压缩")
            // reqWidth and reqHeight only set inSampleSize. The decoded bitmap is not scaled to
            // fit, so it can stay larger than 1920 pixels (see calculateInSampleSize).
            val maxSize = 1920 // 最大宽度/高度
            val bitmap = decodeSampledBitmapFromUri(context, sourceUri, maxSize, maxSize)
            
            if (bitmap != null) {
                FileOutputStream(destFile).use { output ->
                    val format = if (bitmap.hasAlpha()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                    val quality = 90
                    bitmap.compress(format, quality, output)
                }
                // The bitmap is recycled only after the stream is closed and the pixels are
                // written.
                bitmap.recycle()
                
                if (destFile.exists() && destFile.length() > 0) {
                    val finalUri = FileProvider.getUriForFile(
                        context,
                        context.packageName + ".fileprovider",
                        destFile
                    )
                    Log.d(TAG, "方式2成功: $finalUri")
                    return finalUri
                }
            }
        } catch (e: OutOfMemoryError) {
            Log.w(TAG, "方式2内存溢出: ${e.message}")
        } catch (e: Exception) {
            Log.w(TAG, "方式2失败: ${e.message}")
        }
        
        // 方式3: 更激进的压缩
        try {
            Log.d(TAG, "尝试方式3：激进压缩")
            val maxSize = 1024 // 降低最大尺寸
            val bitmap = decodeSampledBitmapFromUri(context, sourceUri, maxSize, maxSize)
            
            if (bitmap != null) {
                FileOutputStream(destFile).use { output ->
                    val format = if (bitmap.hasAlpha()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                    val quality = 80
                    bitmap.compress(format, quality, output)
                }
                bitmap.recycle()
                
                if (destFile.exists() && destFile.length() > 0) {
                    val finalUri = FileProvider.getUriForFile(
                        context,
                        context.packageName + ".fileprovider",
                        destFile
                    )
                    Log.d(TAG, "方式3成功: $finalUri")
                    return finalUri
                }
            }
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "方式3内存溢出，尝试更小尺寸")
            // System.gc is only a hint to the runtime, asked for before the smallest decode.
            System.gc()
            
            // 方式4: 极小尺寸备用方案
            try {
                val maxSize = 512
                val bitmap = decodeSampledBitmapFromUri(context, sourceUri, maxSize, maxSize)
                
                if (bitmap != null) {
                    FileOutputStream(destFile).use { output ->
                        val format = if (bitmap.hasAlpha()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                        val quality = 70
                        bitmap.compress(format, quality, output)
                    }
                    bitmap.recycle()
                    
                    if (destFile.exists() && destFile.length() > 0) {
                        val finalUri = FileProvider.getUriForFile(
                            context,
                            context.packageName + ".fileprovider",
                            destFile
                        )
                        Log.d(TAG, "极小尺寸压缩成功: $finalUri")
                        return finalUri
                    }
                }
            } catch (e2: Exception) {
                Log.e(TAG, "极小尺寸压缩也失败: ${e2.message}")
            }
        } catch (e: Exception) {
            Log.w(TAG, "方式3失败: ${e.message}")
        }
        
        return null
    }
    
    /**
     * 从Uri解码采样Bitmap
     */
    private fun decodeSampledBitmapFromUri(
        context: Context,
        uri: Uri,
        reqWidth: Int,
        reqHeight: Int
    ): Bitmap? {
        return try {
            // First decode with inJustDecodeBounds=true to check dimensions
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }

            // A size that is zero or less means the header could not be parsed or the first stream
            // did not open.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                Log.e(TAG, "无法获取图片尺寸")
                return null
            }

            Log.d(TAG, "原始图片尺寸: ${options.outWidth}x${options.outHeight}")

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
            Log.d(TAG, "计算的采样率: ${options.inSampleSize}")

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false
            // ARGB_8888 takes four bytes per pixel, e.g. a 2000x1500 decode needs about 12 MB.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }
        } catch (e: Exception) {
            Log.e(TAG, "解码采样Bitmap失败: ${e.message}")
            null
        }
    }

    /**
     * 将配送凭证照片保存到永久存储目录
     */
    fun saveDeliveryProofToPermanentStorage(context: Context, sourceUri: Uri): Uri? {
        try {
            Log.d(TAG, "开始将配送凭证保存到永久存储: $sourceUri")
            
            val permanentDir = getDeliveryProofsDirectory(context)
            
            // 确保目录存在
            if (!permanentDir.exists() && !permanentDir.mkdirs()) {
                Log.e(TAG, "无法创建配送凭证存储目录: ${permanentDir.absolutePath}")
                return sourceUri // 返回原始URI
            }
            
            val timestamp = System.currentTimeMillis()
            val extension = getFileExtension(context, sourceUri)
            val randomId = UUID.randomUUID().toString().substring(0, 8)
            val filename = "delivery_${timestamp}_$randomId.$extension"
            val destFile = File(permanentDir, filename)
            
            context.contentResolver.openInputStream(sourceUri)?.use { input ->
                FileOutputStream(destFile).use { output ->
                    input.copyTo(output) // 原图直拷，绝不压缩和缩放
                }
                
                val finalUri = FileProvider.getUriForFile(
                    context,
                    context.packageName + ".fileprovider",
                    destFile
                )
                Log.d(TAG, "成功将配送凭证无损原图保存到永久存储: $finalUri")
                return finalUri
            }
            
            Log.e(TAG, "无法打开源图片输入流")
            return sourceUri
            
        } catch (e: Exception) {
            Log.e(TAG, "保存配送凭证到永久存储失败", e)
            return sourceUri
        }
    }

    /**
     * 计算缩放比例
     */
    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        // Finds the largest power of two for which both halved dimensions divided by it still
        // reach the request, so the decode never drops below reqWidth x reqHeight. E.g. 4000x3000
        // against 1024 halves to 2000x1500: at 1 both pass, giving 2; at 2 the values 1000 and 750
        // fail, so the result is 2 and the decode is 2000x1500. Against 1920 it stays 1, since
        // 1500 < 1920; against 512 it reaches 4, giving 1000x750.
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            while (halfHeight / inSampleSize >= reqHeight &&
                halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * 尝试直接复制文件（保持原图不压缩）
     */
    private fun copyImageToDestination(
        context: Context,
        sourceUri: Uri,
        destFile: File,
        isDeliveryProof: Boolean = false
    ): Uri? {
        // Copies sourceUri into destFile and returns its content URI. If the copy throws, delivery
        // proofs return null at once, while other images get one retry that decodes the full image
        // and writes it as JPEG at quality 95. A null stream skips both and gives null.
        try {
            // 直接复制文件流，不进行任何压缩
            context.contentResolver.openInputStream(sourceUri)?.use { input ->
                FileOutputStream(destFile).use { output ->
                    input.copyTo(output)
                }
                val finalUri = FileProvider.getUriForFile(
                    context,
                    context.packageName + ".fileprovider",
                    destFile
                )
                Log.d(TAG, "成功将图片保存到永久存储: $finalUri")
                return finalUri
            }
        } catch (e: Exception) {
            if (isDeliveryProof) {
                Log.e(TAG, "无法复制配送凭证照片", e)
                return null
            } else {
                Log.e(TAG, "直接复制文件失败，尝试通过Bitmap保存", e)
                // 如果直接复制失败，尝试通过Bitmap保存原图
                try {
                    // The retry opens a new stream, because use has already closed the first one.
                    context.contentResolver.openInputStream(sourceUri)?.use { input ->
                        val bitmap = BitmapFactory.decodeStream(input)
                        FileOutputStream(destFile).use { output ->
                            // 最后的手段才以高质量保存
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output)
                        }
                        val finalUri = FileProvider.getUriForFile(
                            context,
                            context.packageName + ".fileprovider",
                            destFile
                        )
                        Log.d(TAG, "通过Bitmap成功将图片保存到永久存储: $finalUri")
                        return finalUri
                    }
                } catch (e2: Exception) {
                    Log.e(TAG, "通过Bitmap保存图片也失败了", e2)
                }
            }
        }
        
        return null
    }

    /**
     * 获取永久图片存储目录
     */
    private fun getPermanentImageDirectory(context: Context): File {
        // 优先保存到外部存储的Pictures目录
        val externalDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // Only builds the path; callers create it with mkdirs. The choice is made on every call,
        // so files saved while external storage was missing stay under filesDir, and
        // resolveFileFromUri's name search looks in both product_images locations.
        return if (externalDir != null) {
            File(externalDir, PRODUCT_IMAGES_DIR)
        } else {
            // 如果外部存储不可用，使用内部存储
            File(context.filesDir, PRODUCT_IMAGES_DIR)
        }
    }
    
    /**
     * 获取配送凭证存储目录
     */
    private fun getDeliveryProofsDirectory(context: Context): File {
        // 优先保存到外部存储的Pictures目录
        val externalDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // Same rule as getPermanentImageDirectory, using delivery_proofs; resolveFileFromUri's
        // name search checks only the external copy of this directory.
        return if (externalDir != null) {
            File(externalDir, DELIVERY_PROOFS_DIR)
        } else {
            // 如果外部存储不可用，使用内部存储
            File(context.filesDir, DELIVERY_PROOFS_DIR)
        }
    }

    /**
     * 获取文件扩展名
     */
    private fun getFileExtension(context: Context, uri: Uri): String {
        // For content URIs the extension comes from the provider's MIME type through MimeTypeMap,
        // e.g. image/png gives png, and an unrecognised type gives jpg. Other URIs use the text
        // after the last dot in the path, e.g. /x/photo.jpeg gives jpeg. A path with no dot, or
        // one that ends in a dot, gives jpg.
        return when {
            uri.scheme == "content" -> {
                val mimeType = context.contentResolver.getType(uri)
                MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "jpg"
            }
            uri.path != null -> {
                val path = uri.path ?: ""
                val lastDotIndex = path.lastIndexOf(".")
                if (lastDotIndex >= 0 && lastDotIndex < path.length - 1) {
                    path.substring(lastDotIndex + 1)
                } else {
                    "jpg"
                }
            }
            else -> "jpg"
        }
    }
    
    /**
     * 创建JSON文件的文件名
     */
    fun createJsonFile(): String {
        // The name carries local time to the second, so two exports in the same second get the
        // same name.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        return "orders_export_$timeStamp.json"
    }
    
    /**
     * 创建XLS文件的文件名
     */
    fun createXlsFile(): String {
        // Same timestamp format as createJsonFile; only the extension is different.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        return "orders_export_$timeStamp.xls"
    }

    /**
     * A diagnostic that only logs. It records scheme, authority, path and this process's read and
     * write grants. For content URIs it also checks whether input and output streams open; for
     * file URIs it logs the file's attributes. Each check has its own try, so one failure does not
     * stop the rest, and the method neither returns a value nor throws.
     */
    fun dumpFileInfo(context: Context, uri: Uri?) {
        try {
            if (uri == null) {
                Log.e(TAG, "URI为null")
                return
            }
            
            Log.d(TAG, "==== 文件信息 ====")
            Log.d(TAG, "URI: $uri")
            Log.d(TAG, "Scheme: ${uri.scheme}")
            Log.d(TAG, "Authority: ${uri.authority}")
            Log.d(TAG, "Path: ${uri.path}")
            
            // 检查可读写
            try {
                // checkUriPermission with this process's pid and uid tells whether this app
                // currently holds the given grant.
                val canRead = context.checkUriPermission(uri, android.os.Process.myPid(), android.os.Process.myUid(), 
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED
                val canWrite = context.checkUriPermission(uri, android.os.Process.myPid(), android.os.Process.myUid(), 
                    android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED
                Log.d(TAG, "可读: $canRead, 可写: $canWrite")
            } catch (e: Exception) {
                Log.e(TAG, "检查权限出错: ${e.message}")
            }

            try {
                if (uri.scheme == "content") {
                    Log.d(TAG, "MIME类型: ${context.contentResolver.getType(uri)}")
                    
                    // 尝试打开流
                    try {
                        context.contentResolver.openInputStream(uri)?.use {
                            Log.d(TAG, "可以打开输入流")
                        } ?: Log.e(TAG, "输入流为null")
                    } catch (e: Exception) {
                        Log.e(TAG, "打开输入流失败: ${e.message}")
                    }
                    
                    try {
                        // Mode "wa" opens for append, so checking write access does not truncate
                        // the content.
                        context.contentResolver.openOutputStream(uri, "wa")?.use {
                            Log.d(TAG, "可以打开输出流")
                        } ?: Log.e(TAG, "输出流为null")
                    } catch (e: Exception) {
                        Log.e(TAG, "打开输出流失败: ${e.message}")
                    }
                } else if (uri.scheme == "file" && uri.path != null) {
                    val file = File(uri.path!!)
                    Log.d(TAG, "文件存在: ${file.exists()}")
                    if (file.exists()) {
                        Log.d(TAG, "可读: ${file.canRead()}, 可写: ${file.canWrite()}, 可执行: ${file.canExecute()}")
                        Log.d(TAG, "长度: ${file.length()} 字节")
                        Log.d(TAG, "最后修改时间: ${Date(file.lastModified())}")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "获取文件信息失败: ${e.message}")
            }
            
            Log.d(TAG, "================")
        } catch (e: Exception) {
            Log.e(TAG, "dumpFileInfo出错", e)
        }
    }
    
    /**
     * 将退货凭证照片保存到永久存储目录
     */
    fun saveReturnProofToPermanentStorage(context: Context, sourceUri: Uri): Uri? {
        // Copies the photo as it is into return_proofs under the external Pictures files
        // directory, with no internal fallback. Returns the new content URI, or sourceUri when the
        // directory cannot be created. It returns null when the stream does not open or anything
        // throws, where the delivery-proof method would return sourceUri.
        try {
            // 保存到外部存储的Pictures目录
            val permanentDir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "return_proofs")
            if (!permanentDir.exists()) {
                val created = permanentDir.mkdirs()
                if (!created) return sourceUri // 如果创建目录失败，返回原始URI
            }
            
            val timestamp = System.currentTimeMillis()
            val extension = getFileExtension(context, sourceUri)
            val randomId = UUID.randomUUID().toString().substring(0, 8)
            val filename = "return_${timestamp}_$randomId.$extension"
            val destFile = File(permanentDir, filename)
            
            // 直接复制照片文件，保持原始质量
            context.contentResolver.openInputStream(sourceUri)?.use { input ->
                FileOutputStream(destFile).use { output ->
                    input.copyTo(output)
                }
                return FileProvider.getUriForFile(
                    context,
                    context.packageName + ".fileprovider",
                    destFile
                )
            }
        } catch (e: Exception) {
            // Failures go to standard error through printStackTrace instead of Log with TAG, and
            // the method goes on to return null.
            e.printStackTrace()
        }
        return null
    }
}
