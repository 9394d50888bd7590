/*
 * Matches a product name and brand against a catalog of official product images and copies the
 * chosen image into app storage, returning a FileProvider Uri for it. The catalog JSON asset is
 * parsed once by entries and cached for the life of the process. bestMatch first requires a brand
 * alias, then tries a root-and-series shortcut, then ranks entries by normalized name similarity
 * and rejects ties. copyToProductStorage writes through a temp file named by the hash prefix, so
 * later calls reuse the same file.
 */
package com.caldaria.merchant.utils

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import org.json.JSONArray

/**
 * 官方商品图库：从 assets 读取目录，按商品名与品牌匹配官方商品图片。
 */
object OfficialProductImageCatalog {

    private const val TAG = "OfficialProductImages"
    private const val CATALOG_PATH = "official_products/xinlianxin/catalog.json"
    /**
     * Order matters for normalize: longer aliases must come before the shorter ones they contain,
     * otherwise removing the short alias first leaves the rest of the long one behind.
     */
    private val brandAliases = listOf("心连心化肥", "河南心连心", "心连心")

    data class Entry(
        val brand: String,
        val category: String,
        val name: String,
        val summary: String = "",
        val assetPath: String,
        val sourceUrl: String,
        val sha256: String
    )
    data class Match(val entry: Entry, val localUri: Uri)

    /**
     * Volatile so the unlocked read in entries sees a fully built list; a failed load caches an
     * empty list and is never retried.
     */
    @Volatile private var cachedEntries: List<Entry>? = null

    fun matchKey(productName: String, brand: String): String = "${normalize(productName)}|${normalize(brand)}"

    /**
     * 匹配官方商品并把图片复制到本地存储，返回命中条目与本地 Uri；未命中或复制失败时返回 null。
     */
    fun findAndMaterialize(context: Context, productName: String, brand: String): Match? {
        val entry = bestMatch(entries(context), productName, brand) ?: return null
        val uri = copyToProductStorage(context, entry) ?: return null
        return Match(entry, uri)
    }

    /** 返回图库中的全部条目。 */
    fun all(context: Context): List<Entry> = entries(context)

    /** 将指定条目的图片复制到本地存储并返回 Uri。 */
    fun materialize(context: Context, entry: Entry): Uri? = copyToProductStorage(context, entry)

    internal fun bestMatch(entries: List<Entry>, productName: String, brand: String): Entry? {
        val context = "$brand $productName"
        // The alias may appear in either the brand or the product name, since both are joined
        // before the check.
        if (brandAliases.none { context.contains(it, ignoreCase = true) }) return null
        val key = normalize(productName)
        // A name made only of aliases and punctuation normalizes to empty and is rejected here.
        if (key.length < 3) return null
        val root = listOf("聚能网", "黑力旺", "超控士", "水触膜", "天香果色")
            .firstOrNull { key.contains(it) }
        val series = listOf("复合肥", "尿素", "黄腐酸肥", "水溶肥")
            .firstOrNull { key.contains(it) }
        // The shortcut is taken only when exactly one raw entry name contains the root (and the
        // series, if one was found); otherwise scoring decides.
        if (root != null) {
            val seriesMatches = entries.filter { entry ->
                val name = entry.name
                name.contains(root) && (series == null || name.contains(series))
            }
            if (seriesMatches.size == 1) return seriesMatches.first()
        }
        // Exact match scores 100, key inside candidate 90, candidate inside key 88; otherwise Dice
        // similarity of at least 0.76 times 80, e.g. 0.8 gives 64.
        val ranked = entries.mapNotNull { entry ->
            val candidate = normalize(entry.name)
            when {
                key == candidate -> 100 to entry
                key.length >= 4 && candidate.contains(key) -> 90 to entry
                candidate.length >= 4 && key.contains(candidate) -> 88 to entry
                else -> bigramSimilarity(key, candidate).takeIf { it >= 0.76 }?.let { (it * 80).toInt() to entry }
            }
        }.sortedByDescending { it.first }
        val first = ranked.firstOrNull() ?: return null
        val second = ranked.getOrNull(1)
        // 多个官方品名得分过于接近时不推荐。
        if (second != null && second.first >= first.first - 4) return null
        return first.second
    }

    internal fun normalize(value: String): String {
        var text = value.lowercase(Locale.ROOT)
        brandAliases.forEach { text = text.replace(it.lowercase(Locale.ROOT), "") }
        // Keeps only digits, ASCII letters and CJK unified ideographs.
        return text.replace(Regex("[^0-9a-z\\u4e00-\\u9fff]"), "")
    }

    private fun bigrams(value: String): Set<String> =
        if (value.length < 2) emptySet() else (0 until value.lastIndex).map { value.substring(it, it + 2) }.toSet()

    private fun bigramSimilarity(left: String, right: String): Double {
        val a = bigrams(left)
        val b = bigrams(right)
        if (a.isEmpty() || b.isEmpty()) return 0.0
        // Dice coefficient: {ab, bc} against {ab, bd} gives 2*1/4 = 0.5.
        return 2.0 * a.intersect(b).size / (a.size + b.size)
    }

    private fun entries(context: Context): List<Entry> = cachedEntries ?: synchronized(this) {
        // Any parse error or missing required field makes the whole catalog empty.
        cachedEntries ?: runCatching {
            val text = context.assets.open(CATALOG_PATH).bufferedReader().use { it.readText() }
            val array = JSONArray(text)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                Entry(
                    brand = item.getString("brand"),
                    category = item.getString("category"),
                    name = item.getString("name"),
                    summary = item.optString("summary"),
                    assetPath = item.getString("assetPath"),
                    sourceUrl = item.getString("sourceUrl"),
                    sha256 = item.getString("sha256")
                )
            }
        }.onFailure { Log.e(TAG, "读取官方商品图库失败", it) }.getOrDefault(emptyList())
            .also { cachedEntries = it }
    }

    private fun copyToProductStorage(context: Context, entry: Entry): Uri? = runCatching {
        val base = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
        val directory = File(base, "product_images").apply { mkdirs() }
        // Falls back to png when the asset path has no dot.
        val extension = entry.assetPath.substringAfterLast('.', "png")
        // 以 sha256 前缀命名，已存在且非空的文件直接复用
        val output = File(directory, "official_xlx_${entry.sha256.take(16)}.$extension")
        // A file already present and non-empty is reused without rechecking its content.
        if (!output.exists() || output.length() == 0L) {
            // Copying to a temp file and then renaming keeps a half-written image from being
            // reused under the final name.
            val temp = File(directory, "${output.name}.tmp")
            context.assets.open(entry.assetPath).use { input ->
                temp.outputStream().use { input.copyTo(it) }
            }
            if (!temp.renameTo(output)) {
                temp.delete()
                error("无法保存官方商品图: ${output.name}")
            }
        }
        // Any exception, including from getUriForFile, is logged and the result is null.
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", output)
    }.onFailure { Log.e(TAG, "复制官方商品图失败: ${entry.name}", it) }.getOrNull()
}
