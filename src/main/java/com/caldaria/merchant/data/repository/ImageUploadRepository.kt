package com.caldaria.merchant.data.repository

import android.content.Context
import android.net.Uri
import com.caldaria.merchant.data.api.ApiConfig
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 图片上传仓库：把选中的图片上传到后端指定目录，返回图片地址
 */
class ImageUploadRepository {

    suspend fun uploadImage(context: Context, uri: Uri, folder: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IllegalStateException("无法读取图片")
            val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "upload_${UUID.randomUUID()}.jpg", bytes.toRequestBody(mimeType.toMediaType()))
                .build()
            val url = "https://merchant-api.example/api/upload/image".toHttpUrl().newBuilder()
                .addQueryParameter("folder", folder)
                .addQueryParameter("objectId", UUID.randomUUID().toString())
                .build()
            ApiConfig.httpClient.newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
                val json = JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
                val imageUrl = json.optString("url")
                if (!response.isSuccessful || imageUrl.isBlank()) {
                    throw IllegalStateException(json.optString("error").ifBlank { "上传失败: ${response.code}" })
                }
                imageUrl
            }
        }
    }
}
