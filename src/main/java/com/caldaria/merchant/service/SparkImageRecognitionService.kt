/*
 * Turns photos, speech and audio into data for a farm-supply merchant app through remote AI
 * services: product package photos become product fields, paper receipts and spoken orders become
 * order drafts, recordings become transcripts, and product photos become clean catalogue pictures.
 * Each public suspend entry point moves to Dispatchers.IO and hands off to a private …InBackground
 * method. Those methods upload local images to get a URL a model can fetch, build JSON chat bodies
 * with Chinese prompts, send them with OkHttp and read the reply's JSON object. The single apiKey
 * set by init or updateApiKey is sent as a Bearer header on the direct AI calls, while the two OCR
 * gateway calls go through ApiConfig.httpClient and first check ApiConfig.isConfigured().
 * Top-level internal functions after the object clean up recognized brand, name, specification,
 * weight, category and unit, and parseResponse runs them in a fixed order.
 */
package com.caldaria.merchant.service

import android.content.Context
import android.net.Uri
import android.util.Log
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiStorageService
import com.caldaria.merchant.utils.ReceiptImageOrientationHelper
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 智谱GLM-4V 图片识别服务
 * 用于识别农资商品包装上的文字和信息
 */
object SparkImageRecognitionService {
    /**
     * The same string is also written literally in several log calls further down, so changing
     * this constant does not rename those log tags.
     */
    private const val TAG = "ImageRecognition"
    
    // 智谱AI API地址
    private const val API_URL = "https://open.bigmodel.cn/api/paas/v4/chat/completions"
    private const val ASR_API_URL = "https://open.bigmodel.cn/api/paas/v4/audio/transcriptions"
    private const val OCR_API_URL = "https://open.bigmodel.cn/api/paas/v4/layout_parsing"
    /**
     * Only requestImageGeneration reads this constant; the transcription and layout parsing calls
     * write their URLs inline.
     */
    private const val IMAGE_GENERATION_API_URL = "https://open.bigmodel.cn/api/paas/v4/images/generations"

    // API Key，通过 init 或 updateApiKey 设置
    private var apiKey: String = ""

    // Built from ApiConfig.httpClient, so requests for the AI gateway reach the configured backend.
    private val uploadHttpClient = ApiConfig.httpClient.newBuilder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
    
    /**
     * 初始化服务，设置API Key
     */
    fun init(key: String) {
        // The key is stored unchecked; with a blank key isConfigured reports false, but nothing
        // here stops requests from being sent.
        apiKey = key
        Log.d(TAG, "GLM-4V 图片识别服务已初始化")
    }
    
    /**
     * 检查API是否已配置
     */
    fun isConfigured(): Boolean {
        // Covers only the local key. The gateway calls check ApiConfig.isConfigured() on their
        // own.
        return apiKey.isNotBlank()
    }
    
    /**
     * On success imageUrl is the generated picture and promptSummary is the prompt title or the
     * first 40 characters of the prompt. promptSummary can also be set on a failure, when the
     * prompt was built but no image URL came back.
     */
    data class ProductImageCleanupResult(
        val success: Boolean,
        val imageUrl: String? = null,
        val promptSummary: String? = null,
        val errorMessage: String? = null
    )

    /**
     * Unknown fields stay null. A result with success=false carries only errorMessage. The model
     * prompt asks for weight as a bare kilogram number and for the N/P/K nutrients as bare
     * numbers, so these strings are meant to be numeric text.
     */
    data class ProductRecognitionResult(
        val success: Boolean,
        val productName: String? = null,
        val brand: String? = null,
        val model: String? = null,
        val registrationNumber: String? = null,
        val specification: String? = null,
        val category: String? = null,
        val seedSubcategory: String? = null,
        val nutrientN: String? = null,
        val nutrientP: String? = null,
        val nutrientK: String? = null,
        val description: String? = null,
        val weight: String? = null,
        val packageForm: String? = null,
        val unit: String? = null,
        val errorMessage: String? = null
    )

    /**
     * 识别商品图片
     * @param context 上下文
     * @param imageUri 图片URI
     * @return 识别结果
     */
    suspend fun recognizeProductImage(
        context: Context,
        imageUri: Uri
    ): ProductRecognitionResult = withContext(Dispatchers.IO) {
        /**
         * The callee catches every Exception and maps it to a user-facing message, so callers get
         * success=false instead of a thrown error.
         */
        recognizeProductImageInBackground(imageUri, context)
    }

    suspend fun recognizeOrderImage(
        context: Context,
        imageUri: Uri,
        catalogHints: List<String> = emptyList()
    ): OrderRecognitionResult = withContext(Dispatchers.IO) {
        // catalogHints reach only the vision-model and text-structuring prompts, not the receipt
        // OCR gateway.
        recognizeOrderImageInBackground(imageUri, context, catalogHints)
    }

    suspend fun recognizeOrderSpeech(
        transcript: String,
        catalogHints: List<String> = emptyList()
    ): OrderRecognitionResult = withContext(Dispatchers.IO) {
        // Takes text that has already been transcribed; audio goes through transcribeOrderAudio
        // first.
        recognizeOrderSpeechInBackground(transcript, catalogHints)
    }

    suspend fun transcribeOrderAudio(
        audioFile: File,
        hotwords: List<String> = emptyList()
    ): String = withContext(Dispatchers.IO) {
        // Unlike the other entry points this one throws on a missing file, an HTTP failure or an
        // empty transcript, so the caller must catch.
        transcribeOrderAudioInBackground(audioFile, hotwords)
    }

    suspend fun cleanupProductImage(
        context: Context,
        imageUri: Uri
    ): ProductImageCleanupResult = withContext(Dispatchers.IO) {
        // Runs the whole chain of upload, prompt, image generation and URL extraction, and reports
        // failures as success=false.
        cleanupProductImageInBackground(imageUri, context)
    }

    private suspend fun resolveVisionImageInput(
        context: Context,
        imageUri: Uri,
        prefix: String,
        preferPortrait: Boolean = false
    ): String? {
        // For receipts, the orientation helper may return a prepared copy of the image. A null
        // from it falls back to the original URI, so orientation trouble never stops recognition.
        val uploadUri = if (preferPortrait) {
            ReceiptImageOrientationHelper.prepareReceiptImage(context, imageUri, prefix) ?: imageUri
        } else {
            imageUri
        }
        val uriStr = uploadUri.toString()
        return when {
            uriStr.startsWith("http://") || uriStr.startsWith("https://") -> uriStr
            else -> {
                // The file name has the form <prefix>_<epoch millis>_<first 8 hex characters of a
                // random UUID>, so two uploads in the same millisecond still get different names.
                val timestamp = System.currentTimeMillis()
                val random = UUID.randomUUID().toString().substring(0, 8)
                val fileName = "${prefix}_${timestamp}_$random"

                // Only a non-blank return value counts as a usable public URL; null or blank is
                // treated as an upload failure.
                val uploadResult = ApiStorageService.uploadAiRecognitionImage(uriStr, fileName)
                if (!uploadResult.isNullOrBlank()) {
                    Log.d(TAG, "AI识别图片上传成功: $uploadResult")
                    uploadResult
                } else {
                    Log.e(TAG, "AI识别图片上传失败，无法生成可被模型访问的公网地址")
                    // A null return makes every caller stop with its own "image upload failed"
                    // result instead of calling a model.
                    null
                }
            }
        }
    }

    /**
     * Trims, drops blanks, removes duplicates after trimming and keeps at most 30 words. For
     * example [" 尿素", "尿素", ""] becomes "农资开单常用词：尿素". Returns null when nothing is left, so no
     * prompt form field is sent.
     */
    private fun buildSpeechHintPrompt(hotwords: List<String>): String? {
        val hintWords = hotwords
            .map(String::trim)
            .filter { it.isNotBlank() }
            .distinct()
            .take(30)
        if (hintWords.isEmpty()) return null
        return "农资开单常用词：" + hintWords.joinToString("，")
    }

    /**
     * Shared by speech transcripts and handwriting OCR text. sendRequest throws on HTTP errors,
     * while parseOrderResponse turns reply problems into success=false.
     */
    private suspend fun structureOrderText(sourceText: String, catalogHints: List<String>): OrderRecognitionResult {
        val requestBody = buildOrderSpeechRequestBody(sourceText, catalogHints)
        val response = sendRequest(requestBody)
        return parseOrderResponse(response)
    }

    /**
     * The gateway's OCR text and model answer, each trimmed and null when blank.
     */
    private data class ProductOcrGatewayResult(
        val rawText: String? = null,
        val modelResponse: String? = null
    )

    /**
     * Throws instead of returning a failure; recognizeProductImageInBackground and the cleanup
     * fallback catch it. No Authorization header is added here, because the call goes through
     * ApiConfig.httpClient rather than the AI key.
     */
    private fun requestProductOcr(imageUrl: String): ProductRecognitionResult {
        if (!ApiConfig.isConfigured()) {
            throw IllegalStateException("登录状态已失效，请重新登录后再试")
        }

        val bodyJson = JSONObject().put("imageUrl", imageUrl).toString()
        val request = Request.Builder()
            .url("https://ocr-gateway.example/api/ocr/product")
            .post(bodyJson.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        ApiConfig.httpClient.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // The body may not be JSON, so parsing the error field is wrapped; a non-JSON body
                // or a blank "error" falls back to the generic message.
                val errorMessage = runCatching { JSONObject(responseBody).optString("error") }
                    .getOrNull()
                    ?.takeIf { it.isNotBlank() }
                throw IllegalStateException(errorMessage ?: "商品识别服务暂时不可用，请稍后重试")
            }

            // A 2xx body that is not JSON makes the constructor throw, and that propagates to the
            // caller.
            val json = JSONObject(responseBody)
            if (!json.optBoolean("success", false)) {
                throw IllegalStateException(json.optString("error").ifBlank { "商品识别未返回可用结果" })
            }

            // org.json's optString returns "" for a missing key, and takeIf then turns that into
            // null.
            val gateway = ProductOcrGatewayResult(
                rawText = json.optString("rawText")?.trim()?.takeIf { it.isNotBlank() },
                modelResponse = json.optString("modelResponse")?.trim()?.takeIf { it.isNotBlank() }
            )
            // The model answer wins only when parseResponse succeeds and at least one main field
            // is non-blank; otherwise the raw OCR text goes through the heuristics. The return
            // inside this inline block returns from requestProductOcr, and use still closes the
            // response.
            gateway.modelResponse?.let { modelResponse ->
                val parsed = parseResponse(modelResponse)
                if (parsed.success && hasUsableProductData(parsed)) {
                    return parsed
                }
            }
            // Reached even when rawText is null; the fallback then returns success=false with a
            // retake-photo message.
            return parseProductOcrFallback(gateway.rawText)
        }
    }

    private fun parseProductOcrFallback(rawText: String?): ProductRecognitionResult {
        // Each line loses list marks and repeated spaces, and lines without letters or digits,
        // one-character lines and web links are dropped.
        val lines = (rawText ?: "")
            .lineSequence()
            .map(::productOcrLine)
            .filter(::isProductOcrLineKept)
            .toList()
        if (lines.isEmpty()) {
            return ProductRecognitionResult(
                success = false,
                errorMessage = "识别结果为空，请更换清晰的商品正面照片"
            )
        }

        // Keyword checks run on all kept lines joined with spaces, so a term split across two OCR
        // lines gets a space in the middle and is not found.
        val joined = lines.joinToString(" ")
        // Case-insensitive: one of four prefixes, an optional separator, then a digit and 3 to 23
        // letters, digits or hyphens. Example "pd: 20181234" is uppercased to "PD: 20181234", and
        // the second regex strips spaces, colons and hyphens to give "PD20181234".
        val registrationNumber = Regex("(?i)(?:PD|WP|LS|EX)\\s*[-:：]?\\s*[0-9][A-Z0-9-]{3,23}")
            .find(joined)
            ?.value
            ?.uppercase()
            ?.replace(Regex("[\\s:：-]+"), "")
        // Set only when the fixed brand word appears anywhere in the text; no other brand is taken
        // from raw OCR.
        val xinlianxinBrand = "心连心".takeIf { joined.contains("心连心") }
        // Takes the first line with a 品种 or 品种名称 label followed by a colon and 2–20 Chinese
        // characters, letters or digits.
        val seedName = lines.asSequence()
            .mapNotNull(::seedVarietyName)
            .firstOrNull()
        // 复合肥 is checked before 尿素, so text mentioning both gives 复合肥.
        val fertilizerType = when {
            joined.contains("复合肥") -> "复合肥"
            joined.contains("尿素") -> "尿素"
            else -> null
        }
        val brand = xinlianxinBrand
        // enrichXinlianxinProductName returns fertilizerType unchanged unless the brand word and a
        // series word appear. For example, text with the brand word, a listed series word S and 尿素
        // gives "S尿素". Otherwise it falls back to the seed variety, then the first line of 2–30
        // characters containing a letter (Chinese characters count), then the first line.
        val productName = enrichXinlianxinProductName(
            brand = brand,
            productName = fertilizerType,
            model = null,
            seriesName = joined,
            description = joined
        ) ?: seedName
            ?: lines.firstOrNull { it.length in 2..30 && it.any { char -> char.isLetter() && !char.isDigit() } }
            ?: lines.first()
        // A registration number or 农药 wins over seed evidence; this path never sets a fertilizer
        // category.
        val category = when {
            registrationNumber != null || joined.contains("农药") -> "农药"
            seedName != null || joined.contains("种子") -> "种子"
            else -> null
        }

        // The name is cut to 40 characters and the description to 160. Lines are joined with 、 to
        // match the description style the model prompt asks for.
        return ProductRecognitionResult(
            success = true,
            productName = productName.take(40),
            brand = brand,
            registrationNumber = registrationNumber,
            category = category,
            seedSubcategory = if (joined.contains("玉米种子") || (seedName != null && joined.contains("玉米"))) "玉米" else null,
            description = lines.joinToString("、").take(160)
        )
    }

    /**
     * Nutrients, weight, unit, packageForm and seedSubcategory do not count, so a reply with only
     * those is treated as unusable.
     */
    private fun hasUsableProductData(result: ProductRecognitionResult): Boolean {
        return listOf(
            result.productName,
            result.brand,
            result.model,
            result.registrationNumber,
            result.specification,
            result.category,
            result.description
        ).any { !it.isNullOrBlank() }
    }

    /**
     * provider is copied from the gateway but not read in this file.
     */
    private data class ReceiptOcrGatewayResult(
        val provider: String? = null,
        val rawText: String? = null,
        val modelResponse: String? = null
    )

    /**
     * Returns null instead of throwing when ApiConfig is not configured, so the order flow skips
     * straight to the vision model. HTTP or success=false failures throw, and the caller's
     * runCatching turns those into null too.
     */
    private fun requestReceiptOcr(imageUrl: String): ReceiptOcrGatewayResult? {
        if (!ApiConfig.isConfigured()) {
            return null
        }

        val bodyJson = JSONObject().put("imageUrl", imageUrl).toString()
        val request = Request.Builder()
            .url("https://ocr-gateway.example/api/ocr/receipt")
            .post(bodyJson.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        ApiConfig.httpClient.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IllegalStateException("票据 OCR 服务暂时不可用")
            }

            val json = JSONObject(responseBody)
            if (!json.optBoolean("success", false)) {
                throw IllegalStateException("票据 OCR 未返回可用结果")
            }

            return ReceiptOcrGatewayResult(
                provider = json.optString("provider")?.takeIf { it.isNotBlank() },
                rawText = json.optString("rawText")?.trim()?.takeIf { it.isNotBlank() },
                modelResponse = json.optString("modelResponse")?.trim()?.takeIf { it.isNotBlank() }
            )
        }
    }

    /**
     * Reliable means at least half of the items have names that look like real product names.
     * Example: 3 items with 2 good names gives 4 >= 3, so true; with 1 good name it gives 2 >= 3,
     * so false.
     */
    private fun hasReliableReceiptItems(result: OrderRecognitionResult): Boolean {
        if (!result.success || result.items.isEmpty()) return false

        fun looksReliableName(name: String): Boolean {
            val cleaned = name.trim()
            // Placeholder names that parseOrderResponse gives to nameless rows start with 未识别商品
            // and never count as reliable.
            if (cleaned.isBlank() || cleaned.startsWith("未识别商品")) return false
            // Needs at least one letter (Chinese characters count), so pure numbers such as "120"
            // are rejected.
            if (!cleaned.any { it.isLetter() && !it.isDigit() }) return false
            // Rejects names made only of digits, full-width digits, ×/x, a few count and package
            // characters, dots and spaces. "2袋" passes the letter check but fails here, while
            // "尿素2袋" is kept.
            return !cleaned.matches(Regex("^[0-9０-９×xX亩瓶袋包件个代.\\s]+$"))
        }

        val usableItems = result.items.count { item -> looksReliableName(item.productName) }
        return usableItems * 2 >= result.items.size
    }

    /**
     * Keys are tried in order. A key that is missing, null or unparsable falls through to the next
     * one, and the first parsed number wins. Example "1，200元": the full-width comma becomes ",",
     * commas are removed, other non-numeric characters are stripped, and the result is 1200.0. A
     * string with two dots fails and the next key is tried.
     */
    private fun parseFlexibleDouble(json: JSONObject, vararg keys: String): Double? {
        keys.forEach { key ->
            if (!json.has(key) || json.isNull(key)) return@forEach
            val raw = json.opt(key)
            when (raw) {
                is Number -> return raw.toDouble()
                is String -> raw
                    .replace("，", ",")
                    .replace(",", "")
                    .replace(Regex("[^0-9.\\-]"), "")
                    .toDoubleOrNull()
                    ?.let { return it }
            }
        }
        return null
    }

    /**
     * cleanPrompt is always set; title and note come only from a model reply and stay null in the
     * fallback prompt.
     */
    private data class ProductImageCleanupPrompt(
        val cleanPrompt: String,
        val productTitle: String? = null,
        val note: String? = null
    )

    /**
     * orderDateText keeps the date string as given, while orderTimeMillis is its parsed local
     * time. rawText, sourceImageUrl and transcript record what the draft came from, for manual
     * checking.
     */
    data class OrderRecognitionResult(
        val success: Boolean,
        val customerName: String? = null,
        val customerPhone: String? = null,
        val customerAddress: String? = null,
        val items: List<OrderRecognitionItem> = emptyList(),
        val totalAmount: Double? = null,
        val orderDateText: String? = null,
        val orderDateYearExplicit: Boolean? = null,
        val orderTimeMillis: Long? = null,
        val note: String? = null,
        val rawText: String? = null,
        val sourceImageUrl: String? = null,
        val transcript: String? = null,
        val errorMessage: String? = null
    )

    /**
     * productName is never blank here; parseOrderResponse fills a numbered placeholder for
     * nameless rows. Numbers are null when they could not be read.
     */
    data class OrderRecognitionItem(
        val productName: String,
        val specification: String? = null,
        val unit: String? = null,
        val quantity: Double? = null,
        val price: Double? = null,
        val amount: Double? = null,
        val remark: String? = null
    )

    /**
     * Also works on a failed or empty result: with no brand, name or specification the subject
     * becomes "农资商品".
     */
    private fun buildFallbackCleanupPrompt(result: ProductRecognitionResult): String {
        val name = listOfNotNull(result.brand, result.productName, result.specification)
            .joinToString(" ")
            .ifBlank { "农资商品" }

        /**
         * Only the four listed category values get a specific package subject; any other value,
         * including null, gets the generic one.
         */
        val subject = when (result.category) {
            "化肥" -> "化肥包装袋"
            "农药" -> "农药瓶装"
            "种子" -> "种子包装袋"
            "农膜" -> "农膜卷材"
            else -> "农资商品包装"
        }

        /**
         * Weight is written with a kg suffix, on the assumption that it is a kilogram number as
         * the recognition prompt asks.
         */
        val specParts = listOfNotNull(
            result.description?.takeIf { it.isNotBlank() },
            result.weight?.takeIf { it.isNotBlank() }?.let { "重量规格${it} kg" }
        ).joinToString("，")

        return buildString {
            append("生成一张干净的农资商品电商主图，商品为$name，主体是$subject。")
            append("保持原包装的主色调、品牌字样和规格信息，去掉背景、水印、桌面、手部、杂物、阴影、二维码和无关贴纸。")
            append("背景使用纯白电商背景，主体完整居中，四周留白，不要裁切，不要额外添加新文字或新品牌。")
            if (specParts.isNotBlank()) {
                append("补充特征：$specParts。")
            }
        }
    }

    /**
     * Returns the raw response body; extractGeneratedImageUrl reads it. A non-2xx reply throws
     * with the status code and body, which toRecognitionErrorMessage later checks for known
     * phrases.
     */
    private fun requestImageGeneration(prompt: String): String {
        val json = JSONObject()
        json.put("model", "cogview-3-flash")
        json.put("prompt", prompt)
        json.put("size", "1024x1024")
        json.put("watermark_enabled", false)
        // When no user is logged in, a fixed identifier is sent so the field is never empty.
        json.put("user_id", MerchantApplication.getCurrentUserId() ?: "heji_merchant")

        // Image generation gets a 120-second read timeout instead of the shared 60 seconds.
        val client = uploadHttpClient.newBuilder().readTimeout(120, TimeUnit.SECONDS).build()
        val request = Request.Builder()
            .url(IMAGE_GENERATION_API_URL)
            .addHeader("Authorization", "Bearer $apiKey")
            .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            val responseText = response.body?.string().orEmpty()
            Log.d(TAG, "图像生成响应: ${responseText.take(500)}")
            if (!response.isSuccessful) {
                throw IllegalStateException("图像生成失败: ${response.code} - $responseText")
            }
            return responseText
        }
    }

    /**
     * An error object throws so the caller's catch maps it to a message. Only the first entry of
     * data is used, and a missing array or blank URL gives null, which the caller reports as "no
     * image returned".
     */
    private fun extractGeneratedImageUrl(response: String): String? {
        val json = JSONObject(response)
        if (json.has("error")) {
            val error = json.getJSONObject("error")
            throw IllegalStateException(error.optString("message", "图像生成失败"))
        }

        val data = json.optJSONArray("data") ?: return null
        return data.optJSONObject(0)?.optString("url")?.takeIf { it.isNotBlank() }
    }

    /**
     * 识别手写单文字，返回整理后的逐行文字。
     */
    private suspend fun requestHandwritingOcr(
        imageInput: String
    ): String? = withContext(Dispatchers.IO) {
        // Errors propagate; recognizeOrderImageInBackground calls this inside runCatching.
        requestHandwritingOcrInBackground(imageInput)
    }

    /**
     * layout_details is read as an array of pages, each an array of blocks with content and a
     * bbox_2d of left, top, and so on. Blocks are sorted into reading order and joined with
     * newlines. The markdown text is used only when no block has content.
     */
    private fun parseHandwritingOcrText(response: String): String? {
        val json = JSONObject(response)
        if (json.has("error")) {
            val error = json.getJSONObject("error")
            throw IllegalStateException(error.optString("message", "未知错误"))
        }

        val layoutDetails = json.optJSONArray("layout_details")
        val lines = mutableListOf<Triple<Int, Int, String>>()
        if (layoutDetails != null) {
            for (pageIndex in 0 until layoutDetails.length()) {
                val page = layoutDetails.optJSONArray(pageIndex) ?: continue
                for (itemIndex in 0 until page.length()) {
                    val item = page.optJSONObject(itemIndex) ?: continue
                    val content = item.optString("content").trim()
                    if (content.isBlank()) continue
                    val bbox = item.optJSONArray("bbox_2d")
                    val left = bbox?.optInt(0) ?: 0
                    // Without a box, the block's index times 20 stands in as its top, so such
                    // blocks keep their input order.
                    val top = bbox?.optInt(1) ?: itemIndex * 20
                    // 以页号为主、纵坐标为次排序
                    lines += Triple(pageIndex * 100000 + top, left, content)
                }
            }
        }

        if (lines.isNotEmpty()) {
            // Sort key example: page 0 top 300 gives 300 and page 1 top 20 gives 100020, so page
            // order holds whenever tops stay below 100000. Ties on the key are ordered left to
            // right.
            return lines
                .sortedWith(compareBy<Triple<Int, Int, String>> { it.first }.thenBy { it.second })
                .joinToString("\n") { it.third }
                .takeIf { it.isNotBlank() }
        }

        // optString gives "" when md_results is absent, which ends as null. Markdown marks, tables
        // and image links are removed line by line.
        return json.optString("md_results")
            .lineSequence()
            .map(::markdownLineText)
            .filter(::isMarkdownTextLine)
            .joinToString("\n")
            .takeIf { it.isNotBlank() }
    }

    /**
     * 发送请求到智谱API
     */
    private fun sendRequest(requestBody: String): String {
        // Only the length of the body is logged, not its content.
        Log.d(TAG, "发送请求到: $API_URL")
        Log.d(TAG, "请求体长度: ${requestBody.length}")

        val request = Request.Builder()
            .url(API_URL)
            .addHeader("Authorization", "Bearer $apiKey")
            .post(requestBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // A non-2xx reply throws a plain Exception whose message includes the body;
        // toRecognitionErrorMessage looks for phrases in it.
        uploadHttpClient.newCall(request).execute().use { response ->
            Log.d(TAG, "API响应码: ${response.code}")
            val responseText = response.body?.string().orEmpty()
            Log.d(TAG, "API响应: ${responseText.take(500)}...")
            if (!response.isSuccessful) {
                throw Exception("API请求失败: ${response.code} - $responseText")
            }
            return responseText
        }
    }
    
    /**
     * 解析智谱AI的响应
     */
    private fun parseResponse(response: String): ProductRecognitionResult {
        // Never throws: every problem, including malformed JSON in the model's text, becomes
        // success=false with a message.
        try {
            val json = JSONObject(response)
            
            if (json.has("error")) {
                val error = json.getJSONObject("error")
                return ProductRecognitionResult(
                    success = false,
                    errorMessage = error.optString("message", "未知错误")
                )
            }
            
            val choices = json.optJSONArray("choices")
            if (choices == null || choices.length() == 0) {
                return ProductRecognitionResult(
                    success = false,
                    errorMessage = "AI未返回结果"
                )
            }
            
            // Only the first choice is read; a delta object is accepted in place of message.
            val choice = choices.getJSONObject(0)
            val message = choice.optJSONObject("message") 
                ?: choice.optJSONObject("delta")
                ?: return ProductRecognitionResult(
                    success = false,
                    errorMessage = "AI未返回消息"
                )
            
            val content = message.optString("content", "")
            Log.d(TAG, "AI返回内容: $content")
            
            // 尝试解析JSON
            val jsonStart = content.indexOf("{")
            // Slices from the first '{' to the last '}', so prose or code fences around the JSON
            // are ignored and nested objects stay whole.
            val jsonEnd = content.lastIndexOf("}") + 1
            
            if (jsonStart >= 0 && jsonEnd > jsonStart) {
                val jsonStr = content.substring(jsonStart, jsonEnd)
                val resultJson = JSONObject(jsonStr)

                // Brand is cleaned first because it uses the raw name, model and category. Name
                // cleanup then needs that brand, the seed completion needs the cleaned name, and
                // the official-name step needs both. Reordering these calls changes the results.
                val brand = resultJson.optString("brand").takeIf { it.isNotBlank() }
                val model = resultJson.optString("model").takeIf { it.isNotBlank() }
                val packageForm = resultJson.optString("packageForm").takeIf { it.isNotBlank() }
                val description = resultJson.optString("description").takeIf { it.isNotBlank() }
                val rawProductName = resultJson.optString("productName").takeIf { it.isNotBlank() }
                val seriesName = resultJson.optString("seriesName").takeIf { it.isNotBlank() }
                val officialCandidateName = resultJson.optString("officialCandidateName").takeIf { it.isNotBlank() }
                val category = resultJson.optString("category").takeIf { it.isNotBlank() }
                val normalizedBrand = normalizeRecognizedBrand(brand, rawProductName, model, category)
                val completedProductName = completeRecognizedSeedProductName(
                    productName = normalizeRecognizedProductName(
                        brand = normalizedBrand,
                        productName = rawProductName,
                        model = model
                    ),
                    model = model,
                    seriesName = seriesName,
                    category = category
                )
                // A candidate name is taken only when it exactly matches the fixed official list
                // after the brand prefix is removed; otherwise the series-word enrichment runs on
                // the completed name.
                val officialProductName = validatedXinlianxinOfficialName(
                    brand = normalizedBrand,
                    candidate = officialCandidateName
                ) ?: enrichXinlianxinProductName(
                    brand = normalizedBrand,
                    productName = completedProductName,
                    model = model,
                    seriesName = seriesName,
                    description = description
                )
                val rawSpecification = resultJson.optString("specification").takeIf { it.isNotBlank() }
                val rawWeight = resultJson.optString("weight").takeIf { it.isNotBlank() }
                // Gets the raw model category, not the normalized one, so a fertilizer category
                // must literally contain 化肥 or 肥料 for the weight and specification to be
                // cross-filled.
                val (specification, weightKg) = reconcileRecognizedSpecificationAndWeight(
                    specification = rawSpecification,
                    weight = rawWeight,
                    category = category
                )
                // Runs after the specification step and on the final product name, so bottle-type
                // specifications and name keywords can fill in a missing category.
                val normalizedCategory = normalizeRecognizedProductCategory(
                    category = category,
                    packageForm = packageForm,
                    specification = specification,
                    description = description,
                    productName = officialProductName
                )
                // Uses the normalized category for its default unit, so it has to run after the
                // category step.
                val unit = normalizeRecognizedProductUnit(
                    unit = resultJson.optString("unit").takeIf { it.isNotBlank() },
                    packageForm = packageForm,
                    specification = specification,
                    category = normalizedCategory
                )

                return ProductRecognitionResult(
                    success = true,
                    productName = officialProductName,
                    brand = normalizedBrand,
                    model = model,
                    registrationNumber = resultJson.optString("registrationNumber").takeIf { it.isNotBlank() }
                        ?.uppercase()
                        ?.replace(Regex("[\\s:：-]+"), ""),
                    specification = specification,
                    category = normalizedCategory,
                    seedSubcategory = resultJson.optString("seedSubcategory").takeIf { it.isNotBlank() },
                    nutrientN = resultJson.optString("nutrientN").takeIf { it.isNotBlank() },
                    nutrientP = resultJson.optString("nutrientP").takeIf { it.isNotBlank() },
                    nutrientK = resultJson.optString("nutrientK").takeIf { it.isNotBlank() },
                    description = description,
                    weight = weightKg,
                    packageForm = packageForm,
                    unit = unit
                )
            }
            
            // Reached when the reply has no '{'…'}' pair at all.
            return ProductRecognitionResult(
                success = false,
                errorMessage = "无法解析AI返回的内容"
            )
            
        } catch (e: Exception) {
            Log.e(TAG, "解析响应失败: ${e.message}", e)
            return ProductRecognitionResult(
                success = false,
                errorMessage = "解析响应失败: ${e.message}"
            )
        }
    }

    /**
     * An error object makes extractMessageContent throw; the catch below turns that into
     * success=false, so this method never throws.
     */
    private fun parseOrderResponse(response: String): OrderRecognitionResult {
        try {
            val content = extractMessageContent(response)
            if (content.isNullOrBlank()) {
                return OrderRecognitionResult(
                    success = false,
                    errorMessage = "AI未返回内容"
                )
            }

            Log.d(TAG, "订单AI返回内容: $content")

            val jsonObject = extractJsonObject(content)
                ?: return OrderRecognitionResult(
                    success = false,
                    errorMessage = "无法解析AI返回的订单内容"
                )

            // Several alternative key names are accepted, and a missing array means zero items,
            // which ends as a failure.
            val itemsArray = firstAvailableJsonArray(jsonObject, "items", "products", "orderItems", "details")
                ?: JSONArray()
            val items = mutableListOf<OrderRecognitionItem>()

            for (index in 0 until itemsArray.length()) {
                val itemJson = itemsArray.optJSONObject(index) ?: continue
                // Nameless rows are kept with 1-based placeholders such as 未识别商品2, so the row
                // count matches the ticket.
                val productName = firstAvailableString(itemJson, "productName", "product", "name", "title")
                    .trim()
                    .ifBlank { "未识别商品${index + 1}" }
                val quantity = parseFlexibleDouble(itemJson, "quantity", "qty", "count", "number")
                val price = parseFlexibleDouble(itemJson, "price", "unit_price", "unitPrice", "singlePrice")
                // A missing amount is computed from quantity and price, for example 2 × 85.5 =
                // 171.0; if either is missing, amount stays null.
                val amount = parseFlexibleDouble(itemJson, "amount", "subtotal", "subTotal", "total")
                    ?: if (quantity != null && price != null) quantity * price else null

                items += OrderRecognitionItem(
                    productName = productName,
                    specification = firstAvailableNullableString(itemJson, "specification", "spec", "规格"),
                    unit = firstAvailableNullableString(itemJson, "unit", "单位"),
                    quantity = quantity,
                    price = price,
                    amount = amount,
                    remark = firstAvailableNullableString(itemJson, "remark", "note", "desc", "description")
                )
            }

            // Defaults to false when the model gives no flag, so parseRecognizedOrderTime then
            // puts the current year in place of any leading 19xx/20xx year.
            val orderDateYearExplicit = firstAvailableNullableBoolean(
                jsonObject,
                "orderDateYearExplicit",
                "yearExplicit",
                "hasExplicitYear"
            ) ?: false

            return OrderRecognitionResult(
                success = items.isNotEmpty(),
                customerName = firstAvailableNullableString(jsonObject, "customerName", "customer", "customer_name", "clientName"),
                customerPhone = firstAvailableNullableString(jsonObject, "customerPhone", "phone", "mobile", "customerMobile"),
                customerAddress = firstAvailableNullableString(jsonObject, "customerAddress", "address", "region", "customerRegion", "area"),
                items = items,
                totalAmount = parseFlexibleDouble(jsonObject, "totalAmount", "total", "orderTotal", "sumAmount")
                    ?: items.sumOf { it.amount ?: 0.0 }.takeIf { it > 0.0 },
                orderDateText = firstAvailableNullableString(jsonObject, "orderDate", "date", "writtenDate", "createdAt", "billDate"),
                orderDateYearExplicit = orderDateYearExplicit,
                orderTimeMillis = parseRecognizedOrderTime(
                    firstAvailableNullableString(jsonObject, "orderDate", "date", "writtenDate", "createdAt", "billDate"),
                    orderDateYearExplicit
                ),
                note = firstAvailableNullableString(jsonObject, "note", "remark", "remarks", "comment"),
                errorMessage = if (items.isEmpty()) "AI未识别到商品" else null
            )
        } catch (e: Exception) {
            Log.e(TAG, "解析订单响应失败: ${e.message}", e)
            return OrderRecognitionResult(
                success = false,
                errorMessage = "解析响应失败: ${e.message}"
            )
        }
    }

    /**
     * Unlike parseResponse, an error object throws here; callers either catch it or let it
     * propagate to their own handler.
     */
    private fun extractMessageContent(response: String): String? {
        val json = JSONObject(response)
        if (json.has("error")) {
            val error = json.getJSONObject("error")
            throw IllegalStateException(error.optString("message", "未知错误"))
        }

        val choices = json.optJSONArray("choices")
        if (choices == null || choices.length() == 0) {
            return null
        }

        val choice = choices.getJSONObject(0)
        val message = choice.optJSONObject("message") ?: choice.optJSONObject("delta") ?: return null
        return message.optString("content", "").takeIf { it.isNotBlank() }
    }

    /**
     * Same first-'{'-to-last-'}' slice as parseResponse. A malformed slice throws JSONException,
     * which callers catch.
     */
    private fun extractJsonObject(content: String): JSONObject? {
        val jsonStart = content.indexOf("{")
        val jsonEnd = content.lastIndexOf("}") + 1
        if (jsonStart < 0 || jsonEnd <= jsonStart) {
            return null
        }
        return JSONObject(content.substring(jsonStart, jsonEnd))
    }

    /**
     * optJSONArray returns null when the key holds something other than an array, so the next key
     * is tried.
     */
    private fun firstAvailableJsonArray(json: JSONObject, vararg keys: String): JSONArray? {
        keys.forEach { key ->
            json.optJSONArray(key)?.let { return it }
        }
        return null
    }

    private fun firstAvailableString(json: JSONObject, vararg keys: String): String {
        keys.forEach { key ->
            val value = json.optString(key)
            // org.json's optString turns a JSON null into the text "null", so that value is
            // skipped like a blank one.
            if (value.isNotBlank() && value != "null") {
                return value
            }
        }
        return ""
    }

    private fun firstAvailableNullableString(json: JSONObject, vararg keys: String): String? {
        return firstAvailableString(json, *keys).takeIf { it.isNotBlank() }
    }

    /**
     * Numbers count as true when nonzero. Strings are matched case-insensitively against yes/no
     * words in English and Chinese, and an unrecognized string falls through to the next key.
     */
    private fun firstAvailableNullableBoolean(json: JSONObject, vararg keys: String): Boolean? {
        keys.forEach { key ->
            if (!json.has(key) || json.isNull(key)) return@forEach
            when (val value = json.opt(key)) {
                is Boolean -> return value
                is Number -> return value.toInt() != 0
                is String -> when (value.trim().lowercase(Locale.ROOT)) {
                    "true", "1", "是", "有" -> return true
                    "false", "0", "否", "无" -> return false
                }
            }
        }
        return null
    }

    internal fun parseRecognizedOrderTime(rawValue: String?, yearWasExplicit: Boolean? = null): Long? {
        // Returns epoch milliseconds in the device's time zone, or null when nothing can be
        // parsed.
        if (rawValue.isNullOrBlank()) return null
        // Chinese date marks, slashes and dots all become hyphens or spaces. Example "3月5日 14:30"
        // becomes "3-5 14:30", and "3.5" becomes "3-5".
        val normalized = rawValue
            .trim()
            .replace("年", "-")
            .replace("月", "-")
            .replace("日", " ")
            .replace("号", " ")
            .replace("/", "-")
            .replace(".", "-")
            .replace(Regex("\\s+"), " ")
            .trim()
            .let { normalizedText ->
                if (yearWasExplicit == false) {
                    // Only an explicit false replaces the year; with null, the default, a written
                    // year is kept.
                    val currentYear = LocalDate.now(ZoneId.systemDefault()).year
                    normalizedText.replaceFirst(Regex("^(?:19|20)\\d{2}-"), "$currentYear-")
                } else normalizedText
            }

        val zoneId = ZoneId.systemDefault()
        val currentDate = LocalDate.now(zoneId)
        val datePatterns = listOf("yyyy-M-d H:m", "yyyy-M-d H:m:s", "yyyy-M-d HH:mm", "yyyy-M-d HH:mm:ss", "M-d H:m", "M-d HH:mm", "M-d H:m:s", "M-d HH:mm:ss")
        for (pattern in datePatterns) {
            try {
                // Month-day patterns are parsed by putting the current year in front, so "3-5
                // 14:30" becomes 14:30 on March 5 of this year.
                val text = if (pattern.startsWith("M-")) "${currentDate.year}-$normalized" else normalized
                val fullPattern = if (pattern.startsWith("M-")) "yyyy-$pattern" else pattern
                return LocalDateTime.parse(text, DateTimeFormatter.ofPattern(fullPattern))
                    .atZone(zoneId)
                    .toInstant()
                    .toEpochMilli()
            } catch (_: Throwable) {
                // Try next pattern.
            }
        }

        // Date-only input falls back to local midnight of that day.
        val datePatternsOnly = listOf("yyyy-M-d", "M-d")
        for (pattern in datePatternsOnly) {
            try {
                val date = if (pattern == "M-d") {
                    LocalDate.parse("${currentDate.year}-$normalized", DateTimeFormatter.ofPattern("yyyy-M-d"))
                } else {
                    LocalDate.parse(normalized, DateTimeFormatter.ofPattern(pattern))
                }
                return date.atStartOfDay(zoneId).toInstant().toEpochMilli()
            } catch (_: Throwable) {
                // Try next pattern.
            }
        }

        // Last resort: the first one- or two-digit pair joined by a hyphen anywhere in the text,
        // for example "送货 3-5". An impossible pair, such as a month over 12, makes LocalDate.of
        // throw and the method returns null without searching further.
        val match = Regex("(\\d{1,2})-(\\d{1,2})").find(normalized) ?: return null
        return runCatching {
            LocalDate.of(currentDate.year, match.groupValues[1].toInt(), match.groupValues[2].toInt())
                .atStartOfDay(zoneId)
                .toInstant()
                .toEpochMilli()
        }.getOrNull()
    }

    /**
     * 构建商品识别请求体
     */
    private fun buildRequestBody(imageUrl: String): String {
        val contentArray = JSONArray()
        
        val urlObj = JSONObject()
        urlObj.put("type", "image_url")
        
        val imageUrlObj = JSONObject()
        imageUrlObj.put("url", imageUrl)
        urlObj.put("image_url", imageUrlObj)
        
        contentArray.put(urlObj)
        
        val promptText = """识别这张农资商品包装图片，提取关键信息，返回JSON格式：

{"brand":"品牌名","seriesName":"包装正面的系列名或商标词","model":"商品型号","productName":"完整商品名","specification":"规格","weight":"重量纯数字单位kg","category":"化肥/农药/种子/农膜/其他","seedSubcategory":"玉米/棉花/籽用西葫芦/向日葵/菜种子/花种子或包装明确作物","nutrientN":"氮含量纯数字","nutrientP":"磷含量纯数字","nutrientK":"钾含量纯数字","description":"技术参数描述"}

重要要求：
1. brand是品牌名称（如"荣丰"、"先正达"），model是商品型号（如"620"、"Y两优900"）
2. productName是完整商品名：如果brand和model有重复部分，只写一次。例如品牌"荣丰"型号"620"则productName写"荣丰620"，不要写"荣丰荣丰620"
3. nutrientN/P/K只填纯数字，不要百分号%，如总氮≥46.0%则填"46"
4. weight只填纯数字，单位是kg，如50kg则填"50"，500g则填"0.5"。种子类如果只有粒数没有重量，weight留空
5. specification规格非常重要，必须准确识别：
   - 种子类：识别"净含量"后面的数字和单位，格式统一为"XXX粒/包"，如包装写"净含量:6600粒"则填"6600粒/包"
   - 化肥类：规格必须填重量规格如"50KG"、"40KG"、"25KG"，不要填粒径(如d0.85mm)、颗粒大小等技术参数
   - 农药类：如"500ML/瓶"、"1L/瓶"
   - 农膜类：如"14kg/卷"、"15公斤/卷"
   - 注意：粒径、颗粒大小、粒度等技术参数应放在description中，不要放在specification中
6. category分类判断：看到玉米种子、小麦种子等种子包装图片，category必须填"种子"
7. 种子类必须输出 seedSubcategory：玉米、棉花、籽用西葫芦、向日葵、菜种子、花种子；若包装明确是其他作物，填写该作物名称，不能留空。
8. description用中文顿号分隔，只写技术参数，如"审定编号国审玉20210252、适宜区域新疆"
9. 不要写厂家、地址、电话等无关信息
10. 化肥包装必须重点识别品牌旁边或包装正面的系列名、商标词、功能名称，并填入seriesName。心连心产品常见系列词包括“聚能网”“黑力旺”“超控士”“水触膜”“天香果色”，图片中只要清晰出现就不能遗漏。
11. 心连心化肥的productName必须包含识别到的系列词和肥料类型，例如“聚能网尿素”“黑力旺腐植酸尿素”，不能只写“心连心尿素”。含量仍严格按实拍包装读取，不得根据系列名猜测。
12. 只返回JSON"""
        
        val textObj = JSONObject()
        textObj.put("type", "text")
        textObj.put("text", promptText)
        
        contentArray.put(textObj)
        
        val messageObj = JSONObject()
        messageObj.put("role", "user")
        messageObj.put("content", contentArray)
        
        val messagesArray = JSONArray()
        messagesArray.put(messageObj)
        
        val requestBody = JSONObject()
        requestBody.put("model", "glm-4v-flash")
        requestBody.put("messages", messagesArray)
        requestBody.put("max_tokens", 1024)
        requestBody.put("temperature", 0.3)
        
        return requestBody.toString()
    }

    /**
     * Rule 2 of the prompt changes with the catalog: with no hints the model must copy names as
     * written, with hints it may correct obvious misspellings against them. The JSON template uses
     * the first key names that parseOrderResponse reads.
     */
    private fun buildOrderImageRequestBody(
        imageUrl: String,
        catalogHints: List<String>
    ): String {
        val catalogPrompt = buildCatalogPrompt(catalogHints)
        // The current year is taken in the system zone each time the body is built, the same year
        // parseRecognizedOrderTime uses when it replaces a year.
        val dateInstruction =
            "9. 如果识别到开单日期，orderDate 统一输出为 YYYY-MM-DD 或 YYYY-MM-DD HH:mm，并同时输出 orderDateYearExplicit。只有票面清楚写出四位年份时它才为 true；票面只写月日、月日号、或根本未写年份时必须为 false，且年份固定使用当前 ${LocalDate.now(ZoneId.systemDefault()).year} 年，绝不能凭空写成往年（如 2023）。"
        val promptText = """识别这张农资手写单、销货单或纸面订单图片，提取可用于开单的结构化信息，并且只返回JSON：

{"customerName":"","customerPhone":"","customerAddress":"","orderDate":"","orderDateYearExplicit":false,"items":[{"productName":"","specification":"","unit":"","quantity":0,"price":0,"amount":0,"remark":""}],"totalAmount":0,"note":""}

要求：
1. 必须逐行读取票据。每一条能辨认出商品、数量、单价、金额中任意信息的商品行都必须输出到 items，绝不能因为商品未录入、名称不完整或无法匹配本地商品而省略。
2. ${if (catalogHints.isEmpty()) "本次是原始票据提取：不要依赖、不要强行匹配本地商品目录。商品名称按票面可辨识文字原样输出；看不清的字保留已看清部分，并在 remark 标明“待核对”。" else "可参考末尾店铺商品候选纠正明显错别字，但没有可靠匹配时必须保留票面原名并输出该行，不能省略。"}
3. items里要尽量识别商品名、规格、单位、数量、单价、金额；空字段返回 null 或空字符串，但仍保留该行。
4. quantity、price、amount 只返回数字；如果没有就返回 null。
5. 如果识别到数量和单价但没有金额，请自动计算 amount。
6. 如果数量、单价、金额互相矛盾，优先信任单行金额/小计；能看清单价时用 amount ÷ price 反推 quantity。
7. 如果识别到金额但没识别到单价，可以保留 amount，price 返回 null。
8. 如果识别到客户姓名、电话、地区/村名/地址，分别写入 customerName、customerPhone、customerAddress。
$dateInstruction
10. totalAmount 必须优先取票面“合计/总计/总金额”；同时逐行输出明细，方便人工核对差异。
11. 农药手写校对词仅用于纠正看得清的近形字、同音字，不能凭空补商品；无法确认时仍保留票面原字并在 remark 标记“待核对”。
${buildAgrochemicalHandwritingLexiconPrompt()}
12. 只返回 JSON，不要额外解释。
$catalogPrompt"""

        val contentArray = JSONArray()

        val imageUrlObj = JSONObject()
        imageUrlObj.put("type", "image_url")
        imageUrlObj.put("image_url", JSONObject().apply { put("url", imageUrl) })
        contentArray.put(imageUrlObj)

        val textObj = JSONObject()
        textObj.put("type", "text")
        textObj.put("text", promptText)
        contentArray.put(textObj)

        val messageArray = JSONArray().apply {
            put(
                JSONObject().apply {
                    put("role", "user")
                    put("content", contentArray)
                }
            )
        }

        // Order images use a larger token limit and a lower temperature than the product and
        // cleanup requests.
        return JSONObject().apply {
            put("model", "glm-4.1v-thinking-flash")
            put("messages", messageArray)
            put("max_tokens", 4096)
            put("temperature", 0.1)
        }.toString()
    }

    /**
     * Maps raw exception text to one of three user messages. The first branch looks for a
     * token-limit phrase or a specific error code echoed in the body by sendRequest or
     * requestImageGeneration. The second looks for balance or resource-pack wording.
     */
    private fun toRecognitionErrorMessage(error: Exception): String {
        val message = error.message ?: ""
        return when {
            message.contains("max_tokens", ignoreCase = true) || message.contains("\"code\":\"1210\"") ->
                "识别服务参数已更新，请更新 App 后重试"
            message.contains("余额不足") || message.contains("资源包") -> "识别服务暂时不可用，请稍后再试"
            else -> "识别服务暂时不可用，请稍后重试"
        }
    }

    /**
     * Fixed text shared by the image and speech order prompts, so changing it changes both.
     */
    private fun buildAgrochemicalHandwritingLexiconPrompt(): String {
        return """
农药手写校对词表（仅供识别校正）：
- 类别：杀虫剂、杀菌剂、除草剂、杀螨剂、杀线虫剂、植物生长调节剂、种衣剂。
- 杀虫/杀螨常用有效成分：吡虫啉、噻虫嗪、啶虫脒、阿维菌素、甲维盐、甲氨基阿维菌素苯甲酸盐、高效氯氟氰菊酯、氯氰菊酯、联苯菊酯、毒死蜱、氟虫腈、虫螨腈、乙螨唑、螺螨酯、哒螨灵。
- 杀菌剂常用有效成分：苯醚甲环唑、戊唑醇、丙环唑、嘧菌酯、吡唑醚菌酯、代森锰锌、多菌灵、甲基硫菌灵、烯酰吗啉、霜霉威、精甲霜灵、氰霜唑、氯氟醚菌唑、三唑酮。
- 除草剂常用有效成分：草甘膦、草铵膦、乙草胺、异丙甲草胺、二甲戊灵、烟嘧磺隆、精喹禾灵、高效氟吡甲禾灵、莠去津、硝磺草酮、二氯喹啉酸、二甲四氯。
- 植调剂常用名：多效唑、烯效唑、乙烯利、芸苔素内酯、复硝酚钠、氯吡脲、赤霉酸、胺鲜酯。
- 常见品牌/厂商：先正达、拜耳、巴斯夫、科迪华、陶氏、富美实、安道麦、利民、国光。
- 常见剂型/规格：乳油、悬浮剂、水分散粒剂、可湿性粉剂、水剂、可溶液剂、微乳剂、颗粒剂；5%、10%、20%、25%、30%、40%、50%；10毫升/包、20毫升/包、100毫升/瓶、200毫升/瓶、500毫升/瓶、1升/瓶、5公斤/袋。
""".trim()
    }

    /**
     * The transcript is placed into the prompt as given, and the message content is plain text
     * rather than an image-and-text array.
     */
    private fun buildOrderSpeechRequestBody(
        transcript: String,
        catalogHints: List<String>
    ): String {
        val catalogPrompt = buildCatalogPrompt(catalogHints)
        val promptText = """把下面这段农资开单口述整理成订单JSON，只返回JSON：

{"customerName":"","customerPhone":"","customerAddress":"","orderDate":"","orderDateYearExplicit":false,"items":[{"productName":"","specification":"","unit":"","quantity":0,"price":0,"amount":0,"remark":""}],"totalAmount":0,"note":""}

口述内容：
$transcript

要求：
1. 尽量拆出每个商品的商品名、规格、单位、数量、单价、金额。
2. quantity、price、amount 只返回数字；无法判断时返回 null。
3. 如果有数量和单价但没有金额，请自动计算 amount。
4. 如果数量、单价、金额互相矛盾，优先信任小计/金额；能确认单价时用 amount ÷ price 反推 quantity。
5. 如果口述里有客户名、电话、地区/村名/地址、开单日期，也分别写到 customerName、customerPhone、customerAddress、orderDate。
6. orderDate 统一输出为 YYYY-MM-DD 或 YYYY-MM-DD HH:mm，并输出 orderDateYearExplicit。只有原文明确写出四位年份时才为 true；只写月日或未写年份时必须为 false，并固定使用当前 ${LocalDate.now(ZoneId.systemDefault()).year} 年，不能凭空使用往年。
7. 不确定的信息写到 note，不要编造。
8. 如果商品名里有一个字说错、识别错、同音字、品牌字错，请优先纠正并匹配到最接近的店铺商品，像“薄膜/农膜/地膜”优先匹配为店里对应商品。
9. 如果口述里提到总共/合计/总金额，也要写入 totalAmount，并用它校验 items。
10. 只返回 JSON，不要附带解释。
${buildAgrochemicalHandwritingLexiconPrompt()}
$catalogPrompt"""

        val messageArray = JSONArray().apply {
            put(
                JSONObject().apply {
                    put("role", "user")
                    put("content", promptText)
                }
            )
        }

        return JSONObject().apply {
            put("model", "glm-4-flash")
            put("messages", messageArray)
            put("max_tokens", 2048)
            put("temperature", 0.2)
        }.toString()
    }

    /**
     * Same image-then-text message shape as the order image body, with a JSON template that
     * parseCleanupPrompt reads.
     */
    private fun buildProductCleanupPromptRequestBody(
        imageUrl: String
    ): String {
        val promptText = """
请观察这张农资商品图片，生成一个适合图像生成模型使用的清理提示词，只返回JSON：

{"cleanPrompt":"","productTitle":"","note":""}

要求：
1. cleanPrompt 必须是一段中文提示词，用来生成“干净的商品主图”。
2. 目标图片要保留商品主体、包装颜色、品牌、规格、袋型/瓶型/盒型等核心外观特征。
3. 需要去掉原图中的背景、水印、杂物、桌面、手部、阴影、反光、二维码和多余文字贴纸。
4. 背景统一改成纯白或浅灰电商背景，主体居中完整，四周留白，不裁切。
5. 不要额外增加新品牌、新文案、新装饰，不要把商品改成别的品类。
6. productTitle 简洁概括商品，如“地膜卷材主图”“农药瓶装主图”。
7. note 只写需要额外注意的风险，没有就留空。
8. 只返回 JSON，不要额外解释。
        """.trim()

        val contentArray = JSONArray()

        val imageUrlObj = JSONObject()
        imageUrlObj.put("type", "image_url")
        imageUrlObj.put("image_url", JSONObject().apply { put("url", imageUrl) })
        contentArray.put(imageUrlObj)

        val textObj = JSONObject()
        textObj.put("type", "text")
        textObj.put("text", promptText)
        contentArray.put(textObj)

        val messageArray = JSONArray().apply {
            put(
                JSONObject().apply {
                    put("role", "user")
                    put("content", contentArray)
                }
            )
        }

        return JSONObject().apply {
            put("model", "glm-4v-flash")
            put("messages", messageArray)
            put("max_tokens", 1024)
            put("temperature", 0.2)
        }.toString()
    }

    /**
     * Trims, drops blanks and duplicates, and keeps at most 120 hints joined with full-width
     * semicolons. Returns "" when nothing is usable, so the prompt templates simply end without a
     * catalog section.
     */
    private fun buildCatalogPrompt(catalogHints: List<String>): String {
        if (catalogHints.isEmpty()) return ""
        val catalogText = catalogHints
            .map(String::trim)
            .filter { it.isNotBlank() }
            .distinct()
            .take(120)
            .joinToString("；")
        if (catalogText.isBlank()) return ""
        return "\n当前店铺商品候选如下，请优先从中选最接近的一项并纠正错别字，同时尽量沿用商品自己的计量单位：$catalogText"
    }

    /**
     * Each missing step throws; cleanupProductImageInBackground catches this and builds a fallback
     * prompt from recognized fields instead.
     */
    private fun parseCleanupPrompt(response: String): ProductImageCleanupPrompt {
        val content = extractMessageContent(response)
            ?: throw IllegalStateException("AI未返回商品图清理提示词")
        val json = extractJsonObject(content)
            ?: throw IllegalStateException("无法解析商品图清理提示词")
        val cleanPrompt = firstAvailableNullableString(json, "cleanPrompt", "prompt", "generationPrompt")
            ?: throw IllegalStateException("商品图清理提示词为空")
        return ProductImageCleanupPrompt(
            cleanPrompt = cleanPrompt,
            productTitle = firstAvailableNullableString(json, "productTitle", "title"),
            note = firstAvailableNullableString(json, "note", "remark")
        )
    }

    /**
     * 根据原始图片文件，在线识别商品信息。
     */
    private suspend fun recognizeProductImageInBackground(
        imageUri: Uri,
        context: Context
    ): ProductRecognitionResult = withContext(Dispatchers.IO) {
        // Upload, then the product OCR gateway. Any exception, including the gateway's own login
        // or error text, is replaced by toRecognitionErrorMessage's user message.
        try {
            Log.d("ImageRecognition", "开始识别商品图片: $imageUri")

            val imageInput = resolveVisionImageInput(
                context = context,
                imageUri = imageUri,
                prefix = "product"
            )
            if (imageInput == null) {
                ProductRecognitionResult(success = false, errorMessage = "图片上传失败，无法调用AI识别")
            } else {
                requestProductOcr(imageInput)
            }
        } catch (e: Exception) {
            Log.e("ImageRecognition", "识别失败: ${e.message}", e)
            ProductRecognitionResult(success = false, errorMessage = toRecognitionErrorMessage(e))
        }
    }

    /**
     * 语音转写结果的订单结构化复用入口。
     *
     * 这一层只负责把已经得到的 ASR transcript 交给文本结构化链路。
     */
    private suspend fun recognizeOrderSpeechInBackground(
        transcript: String,
        catalogHints: List<String>
    ): OrderRecognitionResult = withContext(Dispatchers.IO) {
        // A blank transcript fails without a network call. The transcript is copied onto success
        // and failure results alike, and here the error message keeps the raw exception text.
        try {
            if (transcript.isBlank()) {
                OrderRecognitionResult(success = false, errorMessage = "语音内容为空")
            } else {
                Log.d("ImageRecognition", "开始整理语音订单草稿: $transcript")
                // 结构化结果中保留原始 transcript
                structureOrderText(transcript, catalogHints).copy(transcript = transcript)
            }
        } catch (e: Exception) {
            Log.e("ImageRecognition", "语音订单整理失败: ${e.message}", e)
            OrderRecognitionResult(
                success = false,
                transcript = transcript,
                errorMessage = "识别失败: ${e.message}"
            )
        }
    }

    /**
     * 对已有本地录音文件执行标准语音转写，只返回 transcript。
     */
    private suspend fun transcribeOrderAudioInBackground(
        audioFile: File,
        hotwords: List<String>
    ): String = withContext(Dispatchers.IO) {
        // Throws IllegalArgumentException before any request; nothing in this method catches it.
        require(audioFile.exists()) { "录音文件不存在" }

        // The file part is always declared as WAV whatever its name. The optional prompt field
        // carries the hotwords.
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("model", "glm-asr-2512")
            .addFormDataPart(
                "file",
                audioFile.name,
                audioFile.asRequestBody("audio/wav".toMediaType())
            )
            .apply {
                // 热词以 prompt 提示词的形式传入
                buildSpeechHintPrompt(hotwords)?.let { prompt ->
                    addFormDataPart("prompt", prompt)
                }
            }
            .build()

        val request = Request.Builder()
            .url("https://open.bigmodel.cn/api/paas/v4/audio/transcriptions")
            .addHeader("Authorization", "Bearer ${apiKey}")
            .post(requestBody)
            .build()

        uploadHttpClient.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            Log.d("ImageRecognition", "语音转写响应: ${responseBody.take(500)}")

            if (!response.isSuccessful) {
                throw IllegalStateException("语音识别失败: ${response.code} - $responseBody")
            }

            val parsed = JSONObject(responseBody)
            // Reads only the top-level text field; a blank transcript throws instead of returning
            // an empty string.
            parsed.optString("text").trim().ifBlank {
                throw IllegalStateException("没有识别到语音内容")
            }
        }
    }

    /**
     * 根据已上传好的图片 URL，执行一次标准手写 OCR 请求。
     */
    private suspend fun requestHandwritingOcrInBackground(
        imageUrl: String
    ): String? = withContext(Dispatchers.IO) {
        // The layout parsing request sends the already uploaded image URL in its file field.
        val requestBody = JSONObject().apply {
            put("model", "glm-ocr")
            put("file", imageUrl)
        }

        val request = Request.Builder()
            .url("https://open.bigmodel.cn/api/paas/v4/layout_parsing")
            .addHeader("Authorization", "Bearer ${apiKey}")
            .addHeader("Content-Type", "application/json")
            .post(requestBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        uploadHttpClient.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            Log.d("ImageRecognition", "手写OCR响应: ${responseBody.take(500)}")

            if (!response.isSuccessful) {
                throw IllegalStateException("OCR请求失败: ${response.code} - $responseBody")
            }

            parseHandwritingOcrText(responseBody)
        }
    }

    /**
     * The receipt OCR gateway's model answer is used when its items look reliable; otherwise the
     * vision model reads the (portrait-turned) image, and as a last try the handwriting OCR text is
     * structured as order text.
     */
    private suspend fun recognizeOrderImageInBackground(
        imageUri: Uri,
        context: Context,
        catalogHints: List<String>
    ): OrderRecognitionResult {
        return try {
            Log.d(TAG, "开始识别订单图片: $imageUri")
            // preferPortrait lets the receipt helper prepare the image before upload. The same URL
            // is used for the gateway, vision and handwriting steps and is returned as
            // sourceImageUrl.
            val imageInput = resolveVisionImageInput(context, imageUri, prefix = "order", preferPortrait = true)
                ?: return OrderRecognitionResult(success = false, errorMessage = "图片上传失败，无法调用AI识别")
            // Gateway failures are logged and turned into null, so the vision model is always
            // tried next.
            val gateway = runCatching { requestReceiptOcr(imageInput) }
                .onFailure { Log.w(TAG, "票据 OCR 失败，改用视觉模型: ${it.message}") }
                .getOrNull()
            gateway?.modelResponse?.let { modelResponse ->
                val parsed = parseOrderResponse(modelResponse)
                if (hasReliableReceiptItems(parsed)) {
                    // Keeps any rawText from the parsed answer and otherwise uses the gateway's
                    // OCR text for manual checking.
                    return parsed.copy(rawText = parsed.rawText ?: gateway.rawText, sourceImageUrl = imageInput)
                }
            }
            // The vision step has no runCatching, so a failure here jumps to the outer catch and
            // skips the handwriting fallback.
            val visionResult = parseOrderResponse(sendRequest(buildOrderImageRequestBody(imageInput, catalogHints)))
            if (hasReliableReceiptItems(visionResult)) {
                return visionResult.copy(sourceImageUrl = imageInput)
            }
            // The gateway's OCR text is reused when present; a separate handwriting OCR request is
            // made only when the gateway gave none.
            val handwritingText = gateway?.rawText
                ?: runCatching { requestHandwritingOcr(imageInput) }.getOrNull()
            if (!handwritingText.isNullOrBlank()) {
                val structured = structureOrderText(handwritingText, catalogHints)
                // The structured result needs only success, meaning at least one item; it is not
                // held to the name reliability test.
                if (structured.success) {
                    return structured.copy(rawText = handwritingText, sourceImageUrl = imageInput)
                }
            }
            // When every step fails the reliability test, the vision result is returned as is, so
            // it may still be success=true with weak names or a failure.
            visionResult.copy(sourceImageUrl = imageInput)
        } catch (e: Exception) {
            Log.e(TAG, "订单图片识别失败: ${e.message}", e)
            OrderRecognitionResult(success = false, errorMessage = toRecognitionErrorMessage(e))
        }
    }

    /**
     * The vision model writes a cleanup prompt for the photo (or one is built from the recognized
     * product fields), and the image model draws the clean product picture from it.
     */
    private suspend fun cleanupProductImageInBackground(
        imageUri: Uri,
        context: Context
    ): ProductImageCleanupResult {
        return try {
            // The cleanup upload uses its own file name prefix and no orientation preparation.
            val imageInput = resolveVisionImageInput(context, imageUri, prefix = "product_cleanup")
                ?: return ProductImageCleanupResult(success = false, errorMessage = "图片上传失败，无法调用AI识别")
            // First choice is a model-written prompt. On any failure the product fields are
            // recognized instead, and if that also fails an empty result still gives a generic
            // prompt, so the image generation step is always reached.
            val prompt = runCatching {
                parseCleanupPrompt(sendRequest(buildProductCleanupPromptRequestBody(imageInput)))
            }.getOrElse { error ->
                Log.w(TAG, "清理提示词生成失败，改用识别字段: ${error.message}")
                val recognized = runCatching { requestProductOcr(imageInput) }
                    .getOrElse { ProductRecognitionResult(success = false) }
                ProductImageCleanupPrompt(cleanPrompt = buildFallbackCleanupPrompt(recognized))
            }
            // Generation errors throw and are caught below; only a reply without a URL gives the
            // "no product image" failure.
            val imageUrl = extractGeneratedImageUrl(requestImageGeneration(prompt.cleanPrompt))
                ?: return ProductImageCleanupResult(
                    success = false,
                    promptSummary = prompt.productTitle,
                    errorMessage = "AI未返回商品主图"
                )
            ProductImageCleanupResult(
                success = true,
                imageUrl = imageUrl,
                promptSummary = prompt.productTitle ?: prompt.cleanPrompt.take(40)
            )
        } catch (e: Exception) {
            Log.e(TAG, "商品图清理失败: ${e.message}", e)
            ProductImageCleanupResult(success = false, errorMessage = toRecognitionErrorMessage(e))
        }
    }

    /** One OCR line with list marks and repeated spaces taken out. */
    private fun productOcrLine(line: String): String =
        line.trim()
            .trimStart('-', '*', '•', '·', '>', '#', ' ')
            .replace(Regex("\\s+"), " ")
            .trim()

    /** Keeps lines of two or more characters that hold a letter or digit and are not web links. */
    private fun isProductOcrLineKept(line: String): Boolean =
        line.length >= 2 &&
            line.any { it.isLetterOrDigit() } &&
            !line.contains("http", ignoreCase = true) &&
            !line.contains("www.", ignoreCase = true)

    /** The variety name of a seed label line such as "品种名称：郑单958". */
    private fun seedVarietyName(line: String): String? =
        Regex("品种(?:名称)?\\s*[:：]\\s*([\\u4e00-\\u9fa5A-Za-z0-9]{2,20})")
            .find(line)
            ?.groupValues
            ?.get(1)

    /** The visible text of a markdown line: heading, list, quote, bold and table marks removed. */
    private fun markdownLineText(line: String): String =
        line.trim()
            .replace(Regex("!\\[[^\\]]*]\\([^)]*\\)"), "")
            .replace(Regex("\\[([^\\]]*)]\\([^)]*\\)"), "$1")
            .replace(Regex("<[^>]+>"), " ")
            .trimStart('#', '>', '-', '*', '+', ' ')
            .replace("**", "")
            .replace("__", "")
            .replace('|', ' ')
            .replace(Regex("\\s+"), " ")
            .trim()

    /** Drops blank lines and table rules such as "--- ---". */
    private fun isMarkdownTextLine(text: String): Boolean =
        text.isNotBlank() && !text.matches(Regex("[-:=\\s]+"))

    fun updateApiKey(newApiKey: String) {
        // Same effect as init; there is no separate reset.
        apiKey = newApiKey
        Log.d(TAG, "API Key已更新")
    }
}

/**
 * Repeatedly strips a leading brand, ignoring case, plus the separators listed. Example: brand
 * "Xa" and name "Xa-Xa 620" give "-Xa 620", then "Xa 620", then "620".
 */
internal fun normalizeRecognizedProductName(brand: String?, productName: String?, model: String?): String? {
    val normalizedBrand = brand?.trim()?.takeIf { it.isNotBlank() }
    val normalizedProductName = productName?.trim()?.takeIf { it.isNotBlank() }
    val normalizedModel = model?.trim()?.takeIf { it.isNotBlank() }

    val cleaned = normalizedProductName
        ?.let { raw ->
            if (normalizedBrand == null) return@let raw
            var result = raw
            while (result.startsWith(normalizedBrand, ignoreCase = true)) {
                result = result.substring(normalizedBrand.length)
                    .trimStart(' ', '·', '-', '—', '_', '/', '：', ':')
            }
            result
        }
        ?.takeIf { it.isNotBlank() }
    // A non-blank remainder is the name; the rest covers names that were only the brand.
    if (cleaned != null) return cleaned

    val cleanedModel = normalizedModel?.takeIf { !it.equals(normalizedBrand, ignoreCase = true) }
    // Falls back to the model unless it equals the brand. Example: name "B", brand "B", no model
    // gives null; a name with no brand at all is returned unchanged.
    return cleanedModel ?: if (normalizedProductName != null && normalizedBrand == null) normalizedProductName else null
}

internal fun completeRecognizedSeedProductName(
    productName: String?,
    model: String?,
    seriesName: String?,
    category: String?
): String? {
    // Only categories containing 种子 are changed; every other product name passes through.
    val normalizedCategory = category ?: return productName
    if (!normalizedCategory.contains("种子")) return productName

    // Matches 1–10 Chinese characters or letters, then 玉, 1–4 digits and an optional 号. Example
    // "产品甲玉 12号" gives "甲玉12号" once spaces and the leading 产品 are removed.
    val codeRegex = Regex("""[\p{IsHan}A-Za-z]{1,10}玉\s*\d{1,4}\s*号?""")
    fun normalizeCode(raw: String): String? {
        return raw
            .replace(Regex("\\s+"), "")
            .removePrefix("产品")
            .removePrefix("品种")
            .takeUnless { it.contains("审定") || it.contains("国审") || it.contains("新审") }
    }

    // Sources are tried in the order name, series, model, and the first valid code wins.
    listOfNotNull(productName, seriesName, model)
        .forEach { source ->
            val match = codeRegex.find(source)
            if (match != null) normalizeCode(match.value)?.let { return it }
        }

    val cleanedProduct = productName?.trim()?.takeIf { it.isNotBlank() }
    if (cleanedProduct != null) {
        val cleanedModel = model?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.replace(Regex("\\s+"), "")
        // Otherwise the model is appended unless the name already has it, ignoring spaces.
        // Example: "甲单" with model "12" gives "甲单12".
        if (cleanedModel != null && !cleanedProduct.replace(" ", "").contains(cleanedModel)) {
            return "$cleanedProduct$cleanedModel"
        }
        return cleanedProduct
    }

    return model?.trim()?.takeIf { it.isNotBlank() }
}

/**
 * Exact names accepted by validatedXinlianxinOfficialName after it removes the brand prefix; a
 * near match does not count.
 */
private val xinlianxinOfficialNames: Set<String> = setOf(
    "黑力旺腐植酸尿素", "水触膜控失尿素", "超控士超安稳定性尿素", "控失尿素", "聚能网尿素", "普通尿素",
    "黑力旺黄腐酸肥", "天香果色黄腐酸硝基复合肥", "水触膜控失复合肥", "新一代控失复合肥",
    "珍维多高塔硝硫基", "高塔硝硫基复合肥", "新一代辛得利玉米专用肥", "新一代猛得利小麦专用肥",
    "新一代稻香归水稻专用肥", "新一代膨得利花生专用肥", "薯好达薯类专用肥", "天下茶香茶叶肥",
    "聚能网复合肥", "甲多好复合肥", "高聚能复合肥", "大量元素水溶肥", "心乌金", "闪冲仕水溶肥", "高塔肥系列"
)

internal fun enrichXinlianxinProductName(
    brand: String?,
    productName: String?,
    model: String?,
    seriesName: String?,
    description: String?
): String? {
    // Every given field is searched as one text, so a series word or nutrient term found only in
    // the description still counts.
    val context = listOfNotNull(brand, productName, model, seriesName, description).joinToString(" ")
    if (!context.contains("心连心")) return productName

    // The first listed series word found wins, and a name that already contains it is returned
    // unchanged.
    val family = listOf("聚能网", "黑力旺", "超控士", "水触膜", "天香果色")
        .firstOrNull { context.contains(it) }
        ?: return productName
    if ((productName ?: "").contains(family)) return productName
    // The nutrient term is chosen in a fixed priority, with 复合肥 first. With none found, the
    // existing name is appended after the series word.
    val nutrient = when {
        context.contains("复合肥") -> "复合肥"
        context.contains("尿素") -> "尿素"
        context.contains("黄腐酸肥") -> "黄腐酸肥"
        context.contains("水溶肥") -> "水溶肥"
        context.contains("肥料") -> "肥料"
        else -> productName ?: ""
    }
    // For one series word, when 腐植酸 also appears, it is inserted between the series word and the
    // nutrient term.
    val subject = if (family == "黑力旺" && context.contains("腐植酸")) "腐植酸" else ""
    // If nothing was added after the series word, the original name is kept instead of a bare
    // series word.
    return "$family$subject$nutrient".takeIf { it.length > family.length } ?: productName
}

/**
 * Returns null unless the brand contains the fixed brand word and the trimmed candidate, without
 * that prefix, is on the official list; parseResponse then falls back to enrichment.
 */
internal fun validatedXinlianxinOfficialName(brand: String?, candidate: String?): String? {
    val brandText = brand.orEmpty()
    if (!brandText.contains("心连心")) return null
    val normalized = candidate?.trim().orEmpty()
        .removePrefix("心连心")
        .trim()
    return normalized.takeIf { it in xinlianxinOfficialNames }
}

internal fun normalizeRecognizedBrand(
    brand: String?,
    productName: String?,
    model: String?,
    category: String?
): String? {
    val normalizedBrand = brand?.trim()?.takeIf { it.isNotBlank() }
    // Brands of categories without 种子 are only trimmed.
    if (category == null || !category.contains("种子")) return normalizedBrand

    // For seeds, the first of name, model or brand shaped like "2–8 Chinese characters, an
    // optional separator, a code with at least two digits" supplies the brand. Example "甲单 958"
    // gives "甲单", while generic words such as 玉米 are skipped.
    val codeRegex = Regex("""^[\p{IsHan}]{2,8}\s*[·\-—_]?\s*[A-Za-z]*\d{2,}[A-Za-z0-9\-]*$""")
    val codeSource = listOfNotNull(productName, model, normalizedBrand)
        .firstOrNull { codeRegex.matches(it.trim()) }

    Regex("""^([\p{IsHan}]{2,8}?)\s*[·\-—_]?\s*([A-Za-z]*\d{2,}[A-Za-z0-9\-]*)$""")
        .matchEntire(codeSource?.trim().orEmpty())
        ?.groupValues
        ?.getOrNull(1)
        ?.takeIf { candidate ->
            candidate !in setOf("玉米", "棉花", "种子", "杂交种") &&
                !candidate.endsWith("种子")
        }
        ?.let { return it }

    if (normalizedBrand == null) return null

    val companySuffixes = listOf("有限公司", "股份公司", "股份有限公司", "公司", "种业", "集团", "研究所", "研究院")
    // A brand without a company-type suffix is kept as the model gave it.
    if (companySuffixes.none { normalizedBrand.contains(it) }) return normalizedBrand

    // Company names: prefer the variety prefix in front of the code in product name / model
    Regex("""([\p{IsHan}]{2,8}?)(?=[A-Za-z]*\d{2,})""")
        .find(listOfNotNull(productName, model).joinToString(" "))
        ?.groupValues
        ?.getOrNull(1)
        ?.trim()
        ?.takeIf { prefix -> prefix.length >= 2 }
        ?.let { return it }

    // Otherwise company suffixes and a leading province are removed. Example "河南甲乙种业有限公司" gives
    // "甲乙". A result outside 2–8 characters gives null.
    val strippedBrand = normalizedBrand
        .replace(Regex("(?:种业)?(?:股份)?有限公司$|股份公司$|公司$|集团$|研究所$|研究院$"), "")
        .replace(Regex("^(?:新疆|内蒙古|甘肃|宁夏|陕西|河北|河南|山东|北京|上海)"), "")
        .trim()

    return strippedBrand.takeIf { it.length in 2..8 }
}

internal fun normalizeRecognizedSpecification(specification: String?, category: String?): String? {
    val raw = specification?.trim()?.takeIf { it.isNotBlank() } ?: return null
    // Text with description, company or contact words is not a specification and gives null, as
    // does anything over 48 characters.
    if (listOf("审定", "适宜", "特征", "特性", "用途", "说明", "公司", "地址", "电话", "生产商", "经销商")
            .any { it in raw }
    ) {
        return null
    }

    if (raw.length > 48) return null

    // Takes the first amount with a unit, an optional "× count" and an optional "/package".
    // Examples: "净含量:6600粒/包" gives "6600粒/包" and "500ml×20瓶" gives "500ML×20瓶". The lookahead on
    // m keeps "0.85mm" from reading as metres, so a grain-size-only text gives null.
    val match = Regex(
        """\d+(?:\.\d+)?\s*(?:kg|KG|千克|公斤|克|g|G|毫升|[mM][lL]|升|L|粒|枚|片|米|[mM](?![mM]))(?:\s*[×xX*/／]\s*\d+(?:\.\d+)?\s*(?:瓶|袋|包|桶|盒|罐|卷|件|粒|枚|片)?)?(?:\s*[/／]\s*(?:瓶|袋|包|桶|盒|罐|卷|件))?"""
    ).find(raw) ?: return null

    val value = match.value
    if (category?.contains("种子") == true && value.isBlank()) return null
    // Spaces are removed, the full-width slash becomes "/", and kg and ml are uppercased in any
    // case; other units keep their case.
    return value.replace(Regex("\\s+"), "")
        .replace('／', '/')
        .replace(Regex("kg", RegexOption.IGNORE_CASE), "KG")
        .replace(Regex("ml", RegexOption.IGNORE_CASE), "ML")
}

internal fun reconcileRecognizedSpecificationAndWeight(
    specification: String?,
    weight: String?,
    category: String?
): Pair<String?, String?> {
    val normalizedSpecification = normalizeRecognizedSpecification(specification, category)
    val normalizedWeight = weight?.trim()?.takeIf { it.isNotBlank() }

    // Only categories containing 化肥 or 肥料 are cross-filled; the rest return the cleaned
    // specification and the trimmed weight.
    if (category?.contains("化肥") != true && category?.contains("肥料") != true) {
        return normalizedSpecification to normalizedWeight
    }

    // A kilogram weight in the specification overrides the model's weight. Example: specification
    // "40KG" with weight "50" gives ("40KG", "40"); no specification with weight "25" gives
    // ("25KG", "25").
    val packageWeight = normalizedSpecification
        ?.let { Regex("""(\d+(?:\.\d+)?)\s*(?:KG|千克|公斤)""", RegexOption.IGNORE_CASE).find(it)?.groupValues?.getOrNull(1) }

    val effectiveWeight = packageWeight ?: normalizedWeight
    val effectiveSpecification = normalizedSpecification ?: effectiveWeight?.let { "${it}KG" }
    return effectiveSpecification to effectiveWeight
}

internal fun normalizeRecognizedProductCategory(
    category: String?,
    packageForm: String?,
    specification: String?,
    description: String?,
    productName: String?
): String? {
    val normalized = category?.trim()?.takeIf { it.isNotBlank() }
    // Keywords are checked in order: pesticide, fertilizer, seed, film. Example "杀菌剂" gives 农药 and
    // "叶面肥" gives 化肥. An "other" or "unknown" value becomes null so the heuristics below decide.
    val mapped = if (normalized != null) {
        when {
            listOf("农药", "杀虫", "杀菌", "除草", "调节剂").any { normalized.contains(it) } -> "农药"
            listOf("化肥", "肥料", "水溶肥", "叶面肥").any { normalized.contains(it) } -> "化肥"
            normalized.contains("种子") -> "种子"
            listOf("农膜", "地膜", "棚膜", "薄膜").any { normalized.contains(it) } -> "农膜"
            else -> normalized.takeUnless { it in setOf("其他", "其它", "未知") }
        }
    } else {
        null
    }
    if (mapped != null) return mapped

    val packageFormText = packageForm.orEmpty().lowercase()
    val specificationText = specification.orEmpty().lowercase()
    val productText = listOfNotNull(productName, description).joinToString(" ")
    // Bottle packaging or a volume-type specification marks the product as bottled, which is the
    // last hint for a pesticide.
    val bottled = "瓶" in packageFormText ||
        Regex("""(?:ml|毫升|升|l)(?:\s*/?\s*瓶)?""", RegexOption.IGNORE_CASE).containsMatchIn(specificationText) ||
        "/瓶" in specificationText

    if (listOf("肥料", "叶面肥", "水溶肥", "液体肥").any { it in productText }) return "化肥"
    if (listOf("种子", "品种", "审定编号").any { it in productText }) return "种子"
    if (listOf("农膜", "地膜", "棚膜", "薄膜").any { it in productText }) return "农膜"
    // With no keyword or bottle hint the trimmed input is returned, so an original "其他" comes back
    // as is and a missing category stays null.
    return when {
        listOf("农药", "有效成分", "悬浮剂", "乳油", "水剂", "可湿性粉剂", "水分散粒剂", "杀虫", "杀菌", "除草", "防治", "调节剂").any { it in productText } -> "农药"
        bottled -> "农药"
        else -> normalized
    }
}

internal fun normalizeRecognizedProductUnit(
    unit: String?,
    packageForm: String?,
    specification: String?,
    category: String?
): String? {
    // Maps free-form unit text to a known sales unit, or keeps it as is
    fun canonical(value: String?): String? {
        // The first listed package character in list order wins, so "公斤/袋" gives 袋. Kilogram words
        // give 公斤, and other text is kept.
        val normalized = value?.trim()?.takeIf { it.isNotBlank() } ?: return null
        return when {
            listOf("瓶", "袋", "包", "桶", "盒", "卷", "罐", "件", "吨").any { normalized.contains(it) } ->
                listOf("瓶", "袋", "包", "桶", "盒", "卷", "罐", "件", "吨").first { it in normalized }
            normalized.contains("公斤") || normalized.equals("kg", true) || normalized == "千克" -> "公斤"
            else -> normalized
        }
    }

    val specificationText = specification.orEmpty()
    // A "/package" in the specification, as in "500ML/瓶", beats the stated unit and the package
    // form.
    Regex("""[/／]\s*(瓶|袋|包|桶|盒|卷|罐|件)""")
        .find(specificationText)
        ?.groupValues
        ?.getOrNull(1)
        ?.let { return it }

    canonical(unit)?.let { return it }
    canonical(packageForm)?.let { return it }

    // Category defaults come last; a pesticide gets 瓶 only when its specification shows a volume
    // unit.
    return when (category) {
        "农药" -> if (Regex("""(?:ml|毫升|升|l)""", RegexOption.IGNORE_CASE).containsMatchIn(specificationText)) "瓶" else null
        "化肥" -> "袋"
        "农膜" -> "卷"
        "种子" -> "包"
        else -> null
    }
}
