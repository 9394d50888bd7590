/*
 * Uploads a local image to the backend storage API and returns the remote URL it reports, or null.
 * Each public upload function only picks a folder string and hands off to uploadImage. On the IO
 * dispatcher, uploadImage skips blank or already-remote inputs and copies the URI's content into a
 * cache file through uriToTempFile. It then posts that file as multipart form data with a
 * dedicated OkHttp client, reads the JSON reply and always deletes the temporary file. Images of
 * 500 KB or more are downscaled and re-encoded before upload, while smaller ones are sent byte for
 * byte.
 */
package com.caldaria.merchant.data.api

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.utils.ImageBitmapStorage
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * 存储服务 - 将本地图片上传到后端，返回云端 URL
 */
object ApiStorageService {

    private const val TAG = "ApiStorageService"

    /** 上传专用客户端：基于 ApiConfig 的客户端（后端地址），附加认证头与店铺头，超时 60 秒 */
    private val uploadHttpClient = ApiConfig.httpClient.newBuilder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val builder = chain.request().newBuilder()
            // The token and shop id are read on every request, not when the client is built, so a
            // token refreshed by the authenticator is picked up by later calls; the Authorization
            // header is simply left off while no token is set.
            ApiConfig.accessToken?.let { token ->
                builder.header("Authorization", "Bearer $token")
            }
            // A null or blank shop id leaves the shop header off instead of sending an empty
            // value.
            MerchantApplication.getCurrentShopId()?.takeIf { it.isNotBlank() }?.let { shopId ->
                builder.header("X-Heji-Shop-Id", shopId)
            }
            chain.proceed(builder.build())
        }
        .authenticator(ApiConfig.tokenAuthenticator)
        .build()

    /**
     * 上传产品图片，返回 URL。
     */
    suspend fun uploadProductImage(localUri: String, productId: String): String? {
        return uploadImage(localUri, "product", productId)
    }

    /**
     * 上传客户头像，返回 URL。
     */
    suspend fun uploadCustomerAvatar(localUri: String, customerId: String): String? {
        return uploadImage(localUri, "customer", customerId)
    }

    /**
     * 上传用户头像，返回 URL。
     */
    suspend fun uploadUserAvatar(localUri: String, userId: String): String? {
        return uploadImage(localUri, "user_avatar", userId)
    }

    suspend fun uploadOrderProof(localUri: String, orderId: String, proofType: String): String? {
        // The order id and proof type become path segments of the folder, so uploadImage's
        // "order/" branch turns them straight into the URL, for example orderId "A1" and proofType
        // "pickup" give .../api/upload/order/A1/pickup; the objectId argument is not used by that
        // branch.
        return uploadImage(localUri, "order/$orderId/$proofType", orderId)
    }

    suspend fun uploadOrderMedia(localUri: String, mediaId: String): String? {
        return uploadImage(localUri, "order_media", mediaId)
    }

    suspend fun uploadDeliveryProof(localUri: String, taskId: String): String? {
        return uploadImage(localUri, "delivery", taskId)
    }

    suspend fun uploadPaperReceipt(localUri: String, orderId: String): String? {
        return uploadImage(localUri, "paper_receipt", orderId)
    }

    /**
     * AI 图片识别上传
     * folder: "ai_recognition", objectId: mediaId
     */
    suspend fun uploadAiRecognitionImage(localUri: String, mediaId: String): String? {
        return uploadImage(localUri, "ai_recognition", mediaId)
    }

    /**
     * 上传农事图片到后端。
     *
     * @param localUri 本地文件 URI
     * @param caseId 农事记录 ID
     * @return 远程 URL（成功时），或 null（失败时）
     */
    suspend fun uploadAgriServiceImage(localUri: String, caseId: String): String? {
        return uploadImage(localUri, "agri_service", caseId)
    }

    /**
     * Returns null for blank input, a missing application instance, an unreadable file, a non-2xx
     * reply, a reply without success=true, or any exception; returns the input unchanged when it
     * already starts with "http".
     */
    private suspend fun uploadImage(localUri: String, folder: String, objectId: String): String? = withContext(Dispatchers.IO) {
        Log.d(TAG, "=== 📤 开始上传图片 ===")
        Log.d(TAG, "localUri: $localUri")
        Log.d(TAG, "folder: $folder, objectId: $objectId")

        // The literal text "null" is treated like an empty value, which covers a null that was
        // turned into a string before reaching here.
        if (localUri.isBlank() || localUri == "null") {
            Log.w(TAG, "❌ 跳过上传: URI为空或null")
            return@withContext null
        }
        // Any value starting with "http", including "https", counts as already uploaded and is
        // returned without a network call.
        if (localUri.startsWith("http")) {
            Log.d(TAG, "⏭️ 跳过上传: 已是云端URL")
            return@withContext localUri
        }

        val context = MerchantApplication.instance
        if (context == null) {
            Log.e(TAG, "❌ 上传失败: MerchantApplication.instance 为 null")
            return@withContext null
        }

        // Declared outside the try so the finally block can delete the cache copy whether the
        // upload succeeds, fails or throws.
        var tempFile: File? = null
        try {
            tempFile = uriToTempFile(context, localUri)
            if (tempFile == null) {
                Log.e(TAG, "❌ 无法读取文件: $localUri")
                return@withContext null
            }
            Log.d(TAG, "✅ 临时文件创建成功: ${tempFile.absolutePath}, 大小: ${tempFile.length()} 字节")

            // 根据 folder 类型确定上传 URL
            val uploadUrl = when {
                // Only "product" and "customer" put objectId in the path, and "order/..." folders
                // use the folder itself as the path; every other folder, "order_media" included,
                // falls through to the same query-string form with folder and objectId inserted as
                // given.
                folder == "product" -> "https://api.storage-host.example/api/upload/product/$objectId"
                folder == "customer" -> "https://api.storage-host.example/api/upload/customer/$objectId"
                folder.startsWith("order/") -> "https://api.storage-host.example/api/upload/${folder}"
                folder == "order_media" -> "https://api.storage-host.example/api/upload/image?folder=${folder}&objectId=${objectId}"
                else -> "https://api.storage-host.example/api/upload/image?folder=${folder}&objectId=${objectId}"
            }
            Log.d(TAG, "★★★ 构建上传URL: $uploadUrl")

            // The part is named "file" and keeps the cache file's generated name; if the MIME
            // string cannot be parsed, toMediaTypeOrNull yields null and the part is sent without
            // a content type.
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    tempFile.name,
                    tempFile.asRequestBody(ImageBitmapStorage.mimeType(tempFile).toMediaTypeOrNull())
                )
                .build()

            val request = Request.Builder()
                .url(uploadUrl)
                .post(requestBody)
                .build()

            Log.d(TAG, "🚀 正在上传到服务器: $uploadUrl")
            // execute() blocks the thread, which is why the whole function runs on Dispatchers.IO;
            // use closes the response, and the body is read once into a string.
            uploadHttpClient.newCall(request).execute().use { response ->
                val body = response.body?.string()
                // An "url" missing from a successful reply comes back as an empty string from
                // optString, not null; a body that is not valid JSON makes JSONObject throw, which
                // the catch below turns into null.
                if (response.isSuccessful && body != null) {
                    val json = JSONObject(body)
                    if (json.optBoolean("success", false)) {
                        val url = json.optString("url")
                        Log.d(TAG, "✅ 上传成功! URL: $url")
                        url
                    } else {
                        Log.e(TAG, "❌ 上传失败: ${json.optString("error", "未知错误")}")
                        null
                    }
                } else {
                    Log.e(TAG, "❌ 上传失败 (${response.code}): $body")
                    null
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ 上传图片异常", e)
            null
        } finally {
            // 清理临时文件
            runCatching { tempFile?.delete() }
        }
    }

    /**
     * 将 content:// 或 file:// URI 转换为本地临时文件（达到 500KB 时压缩）。
     */
    internal fun uriToTempFile(context: Context, uriString: String): File? {
        // Any failure while reading, decoding or writing is logged and turned into null, so
        // callers only need to check for null.
        return try {
            val uri = Uri.parse(uriString)
            val inputStream = when (uri.scheme) {
                "file" -> uri.path?.let { File(it).inputStream() }
                else -> context.contentResolver.openInputStream(uri)
            } ?: run {
                Log.e(TAG, "无法打开输入流: $uriString")
                return null
            }

            // The whole image is held in memory, because it is read twice: once for the header and
            // possibly again for a full decode.
            val bytes = inputStream.use { it.readBytes() }

            // 检测 MIME 类型决定扩展名（用于最终保存的文件）
            val originalExt = when (BitmapFactory.Options().apply {
                // A bounds-only decode reads just the header to fill outMimeType without
                // allocating pixels; an unrecognised or undecodable type falls back to the "jpg"
                // extension.
                inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, this)
            }.outMimeType) {
                "image/jpeg" -> "jpg"
                "image/png" -> "png"
                "image/webp" -> "webp"
                "image/gif" -> "gif"
                else -> "jpg"
            }

            Log.d(TAG, "原始图片大小: ${bytes.size / 1024} KB")

            // 达到 500KB 时进行压缩
            if (bytes.size >= 500 * 1024) {
                Log.d(TAG, "图片较大，开始压缩...")

                // 解码原始图片
                val originalBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: run {
                        Log.e(TAG, "无法解码图片")
                        return null
                    }

                // 计算缩放比例（限制最大边长为 1200px）
                val maxDimension = 1200
                // The longer side is scaled down to 1200 px, for example 4000x3000 gives 1200/4000
                // = 0.3 and so 1200x900. Square images take the height branch with the same
                // result, and 800x600 keeps scale 1 and is not resized.
                val scale = if (originalBitmap.width > originalBitmap.height) {
                    if (originalBitmap.width > maxDimension) {
                        maxDimension.toFloat() / originalBitmap.width
                    } else 1f
                } else {
                    if (originalBitmap.height > maxDimension) {
                        maxDimension.toFloat() / originalBitmap.height
                    } else 1f
                }

                // 创建缩放后的 Bitmap
                val scaledBitmap = if (scale < 1f) {
                    val newWidth = (originalBitmap.width * scale).toInt()
                    val newHeight = (originalBitmap.height * scale).toInt()
                    Log.d(TAG, "缩放图片: ${originalBitmap.width}x${originalBitmap.height} -> ${newWidth}x${newHeight}")
                    Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true)
                } else {
                    originalBitmap
                }

                // 以质量 85 写入缓存文件
                val resultFile = ImageBitmapStorage.write(
                    scaledBitmap,
                    File(context.cacheDir, "upload_${java.util.UUID.randomUUID()}.jpg"),
                    85
                )

                // 回收 Bitmap
                if (scaledBitmap != originalBitmap) {
                    // With scale 1 both names point to the same bitmap, so this check stops it
                    // from being recycled twice; recycling happens only after
                    // ImageBitmapStorage.write has produced the .jpg file at quality 85.
                    scaledBitmap.recycle()
                }
                originalBitmap.recycle()

                Log.d(TAG, "压缩后图片大小: ${resultFile.length() / 1024} KB")
                resultFile
            } else {
                // 小于 500KB，直接使用，保持原格式（不压缩）
                val resultFile = File(context.cacheDir, "upload_${java.util.UUID.randomUUID()}.$originalExt")
                // Small images keep their original bytes and the extension detected from the
                // header, so PNG or GIF files stay in their own format.
                FileOutputStream(resultFile).use { it.write(bytes) }
                Log.d(TAG, "图片较小，直接使用原图")
                resultFile
            }
        } catch (e: Exception) {
            Log.e(TAG, "URI转文件失败: $uriString", e)
            null
        }
    }

    private fun detectMimeType(context: Context, uri: Uri): String {
        val mimeType = context.contentResolver.getType(uri)
        if (mimeType != null) return mimeType
        // The ContentResolver's type wins when it has one; otherwise only the path suffix decides,
        // and the else branch returns from the whole function, so any unknown suffix or a null
        // path gives application/octet-stream.
        val ext = uri.path?.let {
            when {
                it.endsWith(".png", ignoreCase = true) -> "image/png"
                it.endsWith(".jpg", ignoreCase = true)
                    || it.endsWith(".jpeg", ignoreCase = true) -> "image/jpeg"
                it.endsWith(".webp", ignoreCase = true) -> "image/webp"
                else -> return "application/octet-stream"
            }
        }
        return ext ?: "application/octet-stream"
    }
}
