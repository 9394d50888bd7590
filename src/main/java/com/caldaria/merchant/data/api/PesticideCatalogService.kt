/*
 * Wraps an HTTP catalog backend for pesticide registration lookups: keyword search, scan-content
 * resolution, detail fetch by id and field-based matching. Each network method runs a blocking
 * OkHttp execute on Dispatchers.IO inside runCatching, so non-success statuses, error() messages
 * and Gson parse failures come back as Result.failure instead of thrown exceptions. searchCatalog
 * underlies both search and the local scan fallback, and getById backs resolveDetail. All methods
 * share one Gson instance and ApiConfig.httpClient.
 */
package com.caldaria.merchant.data.api

import com.caldaria.merchant.service.PesticideScanParser
import com.google.gson.Gson
import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 农药官方登记目录 BFF（/api/catalog/pesticides）。
 */
object PesticideCatalogService {
    /**
     * One Gson instance is reused to build every request body and to read every response.
     */
    private val gson = Gson()

    /**
     * 关键词拉取官方登记目录，返回 items + 目录元信息。
     */
    suspend fun searchCatalog(query: String): Result<CatalogSearchResult> = withContext(Dispatchers.IO) {
        runCatching {
            // The query is trimmed and URL-encoded so spaces or Chinese characters form a valid
            // parameter, and results are capped by the fixed limit of 50.
            val encoded = URLEncoder.encode(query.trim(), "UTF-8")
            val request = Request.Builder()
                .url("https://catalog.example/api/catalog/pesticides/search?q=$encoded&limit=50")
                .get()
                .build()
            // use closes the response even when error() throws on a failed status.
            ApiConfig.httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    error("目录查询失败（${response.code}）")
                }
                val body = response.body?.string().orEmpty()
                // A malformed body makes Gson throw here, and runCatching turns that into a
                // failure.
                val parsed = gson.fromJson(body, CatalogSearchResponse::class.java)
                CatalogSearchResult(
                    items = parsed.items,
                    catalogTotal = parsed.catalogTotal,
                    version = parsed.version,
                    updatedAt = parsed.updatedAt,
                    detailEnriched = parsed.detailEnriched,
                    detailCoveragePercent = parsed.detailCoveragePercent,
                )
            }
        }
    }

    /**
     * 拉取官方登记目录，仅返回 items。
     */
    suspend fun search(query: String): Result<List<PesticideCatalogItem>> {
        // A failure passes through unchanged; only a success value is narrowed to its items.
        return searchCatalog(query).map { it.items }
    }

    /**
     * 上传二维码/条码原始字符串，由 BFF 解析并查官方目录。
     * 远端失败时在本地解析，并按候选关键词逐个兼容查询目录。
     */
    suspend fun searchScannedContent(content: String): Result<PesticideScanResult> {
        // remote holds the server-side parse outcome. It is returned at once on success, and it is
        // returned again at the end when no local candidate yields items.
        val remote = withContext(Dispatchers.IO) {
            runCatching {
                val payload = gson.toJson(mapOf("content" to content.trim()))
                val request = Request.Builder()
                    .url("https://catalog.example/api/catalog/pesticides/scan")
                    .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                ApiConfig.httpClient.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        // If the body is not JSON or has no non-blank error field, the message
                        // falls back to the status code. For example, a 502 with an HTML body
                        // gives 二维码解析失败（502）.
                        val message = runCatching {
                            JSONObject(body).optString("error")
                        }.getOrNull()?.takeIf { it.isNotBlank() } ?: "二维码解析失败（${response.code}）"
                        error(message)
                    }
                    val raw = gson.fromJson(body, CatalogScanResponse::class.java)
                    PesticideScanResult(
                        candidates = raw.candidates,
                        registrationNumbers = raw.registrationNumbers,
                        inferredRegistrationNumbers = raw.inferredRegistrationNumbers,
                        traceUnitCodes = raw.traceUnitCodes,
                        resolvedUrl = raw.resolvedUrl,
                        tracePageFetched = raw.tracePageFetched,
                        codeType = raw.codeType,
                        officialLookupPerformed = raw.officialLookupPerformed,
                        detailsEnriched = raw.detailsEnriched,
                        catalogTotal = raw.catalogTotal,
                        catalogVersion = raw.catalogVersion,
                        message = raw.message,
                        traceItem = raw.traceItem,
                        traceFields = raw.traceFields,
                    )
                }
            }
        }
        if (remote.isSuccess) return remote

        // Local parsing only runs after the remote scan has failed.
        val parsed = PesticideScanParser.parse(content)
        // Candidates are tried in order and the first one whose search returns at least one item
        // wins. A failed search is treated like an empty one through getOrNull.
        for (candidate in parsed.searchCandidates) {
            val searched = searchCatalog(candidate).getOrNull()
            val items = searched?.items.orEmpty()
            if (items.isNotEmpty()) {
                // Builds a result of at most 20 items, each with a fixed score of 85 and a single
                // reason, plus the locally parsed identifiers. catalogTotal falls back to 0, and
                // fields that are not passed keep their constructor defaults.
                return Result.success(
                    PesticideScanResult(
                        candidates = items.take(20).map { item ->
                            PesticideCatalogCandidate(
                                item = item,
                                score = 85,
                                reasons = listOf("登记库兼容查询匹配"),
                            )
                        },
                        registrationNumbers = parsed.registrationNumbers,
                        inferredRegistrationNumbers = parsed.inferredRegistrationNumbers,
                        traceUnitCodes = parsed.traceUnitCodes,
                        codeType = parsed.codeType,
                        catalogTotal = searched?.catalogTotal ?: 0,
                        catalogVersion = searched?.version,
                        message = "已通过登记库兼容查询匹配",
                    )
                )
            }
        }
        // No candidate produced items, so the original remote failure is returned with its error
        // message.
        return remote
    }

    suspend fun getById(id: String): Result<PesticideCatalogItem> = withContext(Dispatchers.IO) {
        runCatching {
            // The id is URL-encoded as a path segment, but unlike the search query it is not
            // trimmed.
            val encoded = URLEncoder.encode(id, "UTF-8")
            val request = Request.Builder()
                .url("https://catalog.example/api/catalog/pesticides/$encoded")
                .get()
                .build()
            ApiConfig.httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    error("登记详情读取失败（${response.code}）")
                }
                val body = response.body?.string().orEmpty()
                gson.fromJson(body, PesticideCatalogItem::class.java)
            }
        }
    }

    /**
     * 读取搜索结果条目的完整登记详情。
     */
    suspend fun resolveDetail(item: PesticideCatalogItem): Result<PesticideCatalogItem> = getById(item.id)

    /**
     * Any combination of the five fields may be given. They are sent together as one JSON object,
     * and only the candidates list of the response is returned.
     */
    suspend fun match(
        registrationNumber: String? = null,
        productName: String? = null,
        brand: String? = null,
        activeIngredient: String? = null,
        formulation: String? = null
    ): Result<List<PesticideCatalogCandidate>> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = gson.toJson(
                mapOf(
                    "registrationNumber" to registrationNumber,
                    "productName" to productName,
                    "brand" to brand,
                    "activeIngredient" to activeIngredient,
                    "formulation" to formulation,
                )
            )
            val request = Request.Builder()
                .url("https://catalog.example/api/catalog/pesticides/match")
                .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            ApiConfig.httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    error("目录匹配失败（${response.code}）")
                }
                val body = response.body?.string().orEmpty()
                gson.fromJson(body, CatalogMatchResponse::class.java).candidates
            }
        }
    }
}
