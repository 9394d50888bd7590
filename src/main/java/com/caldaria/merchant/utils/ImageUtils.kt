/*
 * Turns an image referenced by a Uri into a JPEG Base64 string whose longer edge is capped at a
 * given size. It also checks whether a Uri points at a decodable image and writes Base64 data back
 * to a file. uriToBase64 sends file Uris to handleFileUri, which falls back to
 * copyAndProcessFileToAppDir when the path is missing or unreadable; it reads every other scheme
 * through the content resolver. Every route ends in resizeBitmap, JPEG compression at quality 70
 * and Base64 encoding. Each public method catches all exceptions and reports failure as an empty
 * string, null or false instead of throwing, and the object keeps no state besides its log tag.
 */
package com.caldaria.merchant.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream

object ImageUtils {
    
    private const val TAG = "ImageUtils"
    
    /**
     * 将URI指向的图片转换为Base64字符串
     * @param context 上下文
     * @param uri 图片URI
     * @param maxSize 最大尺寸（宽或高），默认800像素
     * @return Base64字符串
     */
    fun uriToBase64(context: Context, uri: Uri, maxSize: Int = 800): String {
        // The try is an expression, so each early return inside it leaves the function directly.
        // Anything thrown elsewhere falls to the catch at the end and also yields an empty string,
        // so callers must treat an empty result as failure.
        return try {
            Log.d(TAG, "开始将URI转换为Base64: $uri")
            
            // 检查URI是否为空或错误格式
            val uriString = uri.toString()
            if (uriString.isEmpty() || uri == Uri.EMPTY) {
                Log.e(TAG, "URI为空或无效")
                return ""
            }
            
            // 检查URI的scheme
            val scheme = uri.scheme
            Log.d(TAG, "URI scheme: $scheme")
            
            // Only the exact scheme "file" takes the path route; content, null and any other
            // scheme go through the content resolver below.
            if (scheme == "file") {
                // 文件URI可能有特殊的访问权限问题
                return handleFileUri(context, uri, maxSize)
            } else {
                // 内容URI或其他
                val inputStream: InputStream? = try {
                    context.contentResolver.openInputStream(uri)
                } catch (e: Exception) {
                    Log.e(TAG, "无法打开URI的输入流: ${e.message}")
                    e.printStackTrace()
                    return ""
                }
                
                if (inputStream == null) {
                    Log.e(TAG, "无法获取输入流")
                    return ""
                }
                
                // decodeStream loads the full image at its native size before any scaling, so
                // memory use follows the source dimensions, not maxSize.
                val bitmap: Bitmap? = try {
                    BitmapFactory.decodeStream(inputStream)
                } catch (e: Exception) {
                    Log.e(TAG, "无法解码bitmap: ${e.message}")
                    e.printStackTrace()
                    inputStream.close()
                    return ""
                }
                
                if (bitmap == null) {
                    Log.e(TAG, "无法从输入流创建Bitmap")
                    inputStream.close()
                    return ""
                }
                
                Log.d(TAG, "成功从URI加载Bitmap，大小: ${bitmap.width}x${bitmap.height}")
                // The stream is closed on each path after a successful open, including both decode
                // failures above.
                inputStream.close()
                
                // 调整图片大小
                val resizedBitmap = resizeBitmap(bitmap, maxSize)
                Log.d(TAG, "调整后的Bitmap大小: ${resizedBitmap.width}x${resizedBitmap.height}")
                
                // 转换为Base64
                val byteArrayOutputStream = ByteArrayOutputStream()
                // Quality 70 is fixed, and JPEG has no alpha channel, so transparent areas of a
                // PNG source are not kept in the output.
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream)
                val byteArray = byteArrayOutputStream.toByteArray()
                
                // 清理资源
                bitmap.recycle()
                // When resizeBitmap had nothing to scale it returns the same object, so this
                // identity check keeps that bitmap from being recycled a second time.
                if (resizedBitmap != bitmap) {
                    resizedBitmap.recycle()
                }
                
                // Base64.DEFAULT wraps the output with line breaks, so the returned string
                // contains newlines that a receiver has to accept or strip.
                val base64 = Base64.encodeToString(byteArray, Base64.DEFAULT)
                Log.d(TAG, "Base64编码成功，长度: ${base64.length} 字符")
                base64
            }
        } catch (e: Exception) {
            Log.e(TAG, "URI转Base64过程中发生异常: ${e.message}")
            e.printStackTrace()
            ""
        }
    }
    
    /**
     * 处理file://协议的URI
     */
    private fun handleFileUri(context: Context, uri: Uri, maxSize: Int): String {
        return try {
            Log.d(TAG, "处理File URI: $uri")
            
            // 获取文件路径
            val path = uri.path
            if (path.isNullOrEmpty()) {
                Log.e(TAG, "File URI路径为空")
                return ""
            }
            
            // 检查文件是否存在且可读
            val file = java.io.File(path)
            // A path that is missing or unreadable is retried by streaming the same Uri through
            // the content resolver into the cache directory, instead of failing here.
            if (!file.exists() || !file.canRead()) {
                Log.e(TAG, "文件不存在或无法读取: $path")
                
                // 尝试复制到应用缓存目录后再处理
                return copyAndProcessFileToAppDir(context, uri, maxSize)
            }
            
            // 直接读取文件
            val bitmap = BitmapFactory.decodeFile(path)
            if (bitmap == null) {
                Log.e(TAG, "无法从文件路径解码bitmap: $path")
                return ""
            }
            
            // 调整图片大小
            val resizedBitmap = resizeBitmap(bitmap, maxSize)
            
            // 转换为Base64
            val byteArrayOutputStream = ByteArrayOutputStream()
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()
            
            bitmap.recycle()
            if (resizedBitmap != bitmap) {
                resizedBitmap.recycle()
            }
            
            val base64 = Base64.encodeToString(byteArray, Base64.DEFAULT)
            Log.d(TAG, "File URI成功转换为Base64，长度: ${base64.length} 字符")
            base64
        } catch (e: Exception) {
            Log.e(TAG, "处理File URI时发生异常: ${e.message}")
            e.printStackTrace()
            ""
        }
    }
    
    /**
     * 复制文件到应用私有目录并处理
     */
    private fun copyAndProcessFileToAppDir(context: Context, uri: Uri, maxSize: Int): String {
        return try {
            Log.d(TAG, "尝试将文件复制到应用私有目录: $uri")
            
            // 创建临时文件
            val tempDir = java.io.File(context.cacheDir, "temp_images")
            if (!tempDir.exists()) {
                tempDir.mkdirs()
            }
            
            // The name only has to last until the decode below, whose finally block deletes the
            // file.
            val tempFile = java.io.File(tempDir, "temp_${System.currentTimeMillis()}.jpg")
            
            // 复制文件
            context.contentResolver.openInputStream(uri)?.use { input ->
                tempFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            } ?: run {
                // This branch runs only when openInputStream returns null, because the use block
                // yields the copied byte count, which is never null.
                Log.e(TAG, "无法打开源文件输入流")
                return ""
            }
            
            // A zero-length copy means the source gave no bytes, so decoding is skipped and the
            // result is empty.
            if (!tempFile.exists() || tempFile.length() == 0L) {
                Log.e(TAG, "文件复制失败或文件为空")
                return ""
            }
            
            Log.d(TAG, "文件已复制到: ${tempFile.absolutePath}")
            
            // 处理复制的文件
            val bitmap = try {
                // The finally deletes the copy whether decoding succeeds, returns null or throws,
                // so no cached image outlives this call.
                BitmapFactory.decodeFile(tempFile.absolutePath)
            } finally {
                tempFile.delete()
            }
            if (bitmap == null) {
                Log.e(TAG, "无法从复制的文件解码bitmap")
                return ""
            }
            
            // 调整图片大小并转换为Base64
            val resizedBitmap = resizeBitmap(bitmap, maxSize)
            val byteArrayOutputStream = ByteArrayOutputStream()
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()
            
            // 清理资源
            bitmap.recycle()
            if (resizedBitmap != bitmap) {
                resizedBitmap.recycle()
            }
            
            // 删除临时文件
            try {
                // The file is already deleted once decoded; this call has nothing left to remove
                // in the normal case.
                tempFile.delete()
            } catch (e: Exception) {
                Log.w(TAG, "删除临时文件失败: ${e.message}")
            }
            
            val base64 = Base64.encodeToString(byteArray, Base64.DEFAULT)
            Log.d(TAG, "复制文件处理成功，Base64长度: ${base64.length} 字符")
            base64
        } catch (e: Exception) {
            Log.e(TAG, "复制并处理文件时发生异常: ${e.message}")
            e.printStackTrace()
            ""
        }
    }
    
    /**
     * 获取URI指向的文件的MIME类型
     */
    private fun getMimeType(context: Context, uri: Uri): String? {
        // Returns whatever type the content resolver reports for the Uri, or null when it reports
        // none.
        return context.contentResolver.getType(uri)
    }
    
    /**
     * 调整Bitmap大小
     * @param bitmap 原始Bitmap
     * @param maxSize 最大尺寸（宽或高）
     * @return 调整后的Bitmap
     */
    private fun resizeBitmap(bitmap: Bitmap, maxSize: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        
        // 如果图片尺寸已经小于maxSize，直接返回
        if (width <= maxSize && height <= maxSize) {
            // Images already within maxSize on both edges are returned unchanged, so callers may
            // get back the very instance they passed in.
            return bitmap
        }
        
        // 计算缩放比例
        val ratio = width.toFloat() / height.toFloat()
        
        val newWidth: Int
        val newHeight: Int
        
        // Example with maxSize 800: 1600x1200 gives ratio 1.333, the wide branch and 800x600.
        // 1000x3000 gives ratio 0.3333, so height is 800 and width is 266 after toInt truncation.
        // A square 1000x1000 takes the else branch and becomes 800x800.
        if (width > height) {
            // 宽图
            newWidth = maxSize
            newHeight = (maxSize / ratio).toInt()
        } else {
            // 高图或方图
            newHeight = maxSize
            newWidth = (maxSize * ratio).toInt()
        }
        
        // 调整大小
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }
    
    /**
     * 将Base64字符串保存为文件
     * @param context 上下文
     * @param base64String Base64字符串
     * @param fileName 文件名
     * @return 保存的文件
     */
    fun saveBase64ToFile(context: Context, base64String: String, fileName: String): java.io.File? {
        return try {
            // An empty string is rejected here; any other invalid Base64 makes decode throw, which
            // the catch turns into null.
            if (base64String.isEmpty()) {
                Log.e(TAG, "Base64字符串为空，无法保存")
                return null
            }
            
            val bytes = Base64.decode(base64String, Base64.DEFAULT)
            // The file goes into the app-specific external files directory and overwrites any
            // existing file with the same name.
            val file = java.io.File(context.getExternalFilesDir(null), fileName)
            file.outputStream().use { fos ->
                fos.write(bytes)
            }
            Log.d(TAG, "成功保存Base64图片到文件: ${file.absolutePath}")
            file
        } catch (e: Exception) {
            Log.e(TAG, "保存Base64到文件时发生错误: ${e.message}")
            e.printStackTrace()
            null
        }
    }
    
    /**
     * 检查URI是否指向有效的图片
     */
    fun validateImageUri(context: Context, uri: Uri): Boolean {
        return try {
            Log.d(TAG, "验证图片URI: $uri")
            
            // 检查URI scheme
            if (uri.scheme == "file") {
                // For file Uris the result depends only on the path being present and existing;
                // the image content is never decoded in this branch, unlike the content branch
                // below.
                val path = uri.path
                if (path.isNullOrEmpty()) {
                    Log.e(TAG, "File URI路径为空")
                    return false
                }
                
                val file = java.io.File(path)
                if (!file.exists()) {
                    Log.e(TAG, "文件不存在: $path")
                    return false
                }
                
                if (!file.canRead()) {
                    // 仅记录日志，仍视为有效
                    Log.e(TAG, "文件无法读取: $path")
                }
                
                true
            } else {
                // 对于内容URI，尝试打开输入流
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    // 尝试解码图片尺寸
                    val options = BitmapFactory.Options().apply {
                        // Bounds-only decoding reads just the header and allocates no pixel
                        // memory. It fills outWidth and outHeight with the image size, or leaves
                        // them non-positive when the stream is not a decodable image.
                        inJustDecodeBounds = true
                    }
                    BitmapFactory.decodeStream(stream, null, options)
                    
                    if (options.outWidth > 0 && options.outHeight > 0) {
                        Log.d(TAG, "URI有效，可解码为图片，尺寸: ${options.outWidth}x${options.outHeight}")
                        true
                    } else {
                        Log.e(TAG, "URI无法解码为有效图片")
                        false
                    }
                } ?: run {
                    // Reached only when openInputStream returns null; a stream that opens but
                    // holds no image is handled by the size check above.
                    Log.e(TAG, "无法从URI获取输入流")
                    false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "验证图片URI时发生错误: ${e.message}")
            e.printStackTrace()
            false
        }
    }
}
