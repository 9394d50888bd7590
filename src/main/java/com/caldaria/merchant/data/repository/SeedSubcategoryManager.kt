/*
 * Supplies seed subcategory names: a fixed default list plus user-added names stored as a JSON
 * array in SharedPreferences reached through the app instance. normalize trims input and maps two
 * gourd aliases onto the default name. resolveRecognized prefers a normalized recognized label and
 * otherwise keyword-matches the product text. getAll merges defaults with the stored names, and
 * add writes back only the non-default part. When the app instance is null, reads return just the
 * defaults and writes are skipped.
 */
package com.caldaria.merchant.data.repository

import android.content.Context
import com.caldaria.merchant.CaldaRiaApp
import org.json.JSONArray

object SeedSubcategoryManager {
    private const val PREFS_NAME = "seed_subcategory_preferences"
    private const val KEY_CUSTOM = "custom_seed_subcategories"

    val defaults: List<String> = listOf("玉米", "棉花", "籽用西葫芦", "向日葵", "菜种子", "花种子")

    fun normalize(name: String?): String? {
        val normalized = name?.trim().orEmpty()
        if (normalized.isBlank()) return null
        return if (normalized == "葫芦瓜" || normalized == "籽用葫芦瓜") {
            "籽用西葫芦"
        } else {
            normalized
        }
    }

    fun resolveRecognized(
        recognized: String?,
        productName: String?,
        description: String?
    ): String? {
        val normalized = normalize(recognized)
        if (!normalized.isNullOrBlank()) return normalized

        val text = listOf(productName, description).filterNotNull().joinToString(" ")
        // The first matching branch wins. For example, "玉米种子" gives "玉米", not "菜种子", and "花种" is
        // checked before the general "种子".
        return when {
            text.contains("西葫芦") || text.contains("葫芦瓜") -> "籽用西葫芦"
            text.contains("向日葵") -> "向日葵"
            text.contains("玉米") -> "玉米"
            text.contains("棉花") -> "棉花"
            text.contains("花卉") || text.contains("花种") -> "花种子"
            text.contains("种子") || text.contains("蔬菜") -> "菜种子"
            else -> null
        }
    }

    fun getAll(): List<String> {
        // A parse failure yields an empty custom list, so corrupt data shows only the defaults.
        val custom = runCatching {
            CaldaRiaApp.getInstance()
                ?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ?.getString(KEY_CUSTOM, null)
                ?.let { json ->
                    val array = JSONArray(json)
                    (0 until array.length()).mapNotNull { index ->
                        normalize(array.optString(index))
                    }
                }
                ?: emptyList()
        }.getOrDefault(emptyList())

        // Defaults come first. distinct drops stored names that repeat a default.
        return (defaults + custom).distinct()
    }

    fun add(name: String): Boolean {
        val normalized = normalize(name).orEmpty()
        // Returns false, with no write, for blank input or a name already listed, including a
        // default.
        if (normalized.isBlank() || getAll().contains(normalized)) return false
        val next = getCustom() + normalized
        persist(next)
        return true
    }

    /**
     * Rebuilds the custom list by removing defaults from the merged list, so names already
     * normalized on load are reused.
     */
    private fun getCustom(): List<String> = getAll().filterNot { it in defaults }

    private fun persist(values: List<String>) {
        val array = JSONArray()
        values.distinct().forEach { array.put(it) }
        CaldaRiaApp.getInstance()
            ?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putString(KEY_CUSTOM, array.toString())
            ?.apply()
    }
}
