/*
 * Keeps the list of place names in memory as a StateFlow and mirrors every change into
 * SharedPreferences as a JSON array string. initialize must run first to load the saved list;
 * until then regions holds an empty list. Each mutator assigns a whole new list and then calls
 * saveRegions, so collectors see the change and storage stays in step. A missing or unparsable
 * saved value falls back to the built-in defaults, which are then written back.
 */
package com.caldaria.merchant.data.repository

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

/**
 * 种植地点仓库，管理地点列表并持久化到 SharedPreferences。
 */
object RegionRepository {
    private const val PREFS_NAME = "region_prefs"
    private const val KEY_REGIONS = "regions"

    private val DEFAULT_REGIONS = listOf(
        "苏木村", "滚祖呼村", "四牧场", "二牧场", "羊场", "牛场",
        "八十七团", "汇河", "前进", "猛进", "前哨", "前进牧场", "扎乡", "塔秀乡"
    )

    private val _regions = MutableStateFlow<List<String>>(emptyList())
    val regions: StateFlow<List<String>> = _regions.asStateFlow()

    fun initialize(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_REGIONS, null)
        if (saved != null) {
            try {
                val arr = JSONArray(saved)
                // Rebuilds the list from indexes 0 until length, keeping the stored order.
                _regions.value = (0 until arr.length()).map { arr.getString(it) }
            } catch (e: Exception) {
                e.printStackTrace()
                // Corrupt stored JSON is overwritten with the defaults instead of being kept.
                resetToDefaults(context)
            }
        } else {
            resetToDefaults(context)
        }
    }

    fun resetToDefaults(context: Context) {
        _regions.value = DEFAULT_REGIONS
        saveRegions(context)
    }

    fun addRegion(context: Context, region: String) {
        // Blank names and exact duplicates cause no change and no write. The match is exact, so "
        // 羊场" with a leading space counts as new.
        if (region.isNotBlank() && !_regions.value.contains(region)) {
            _regions.value = _regions.value + region
            saveRegions(context)
        }
    }

    fun removeRegion(context: Context, region: String) {
        // Only the first equal entry is removed. The list is saved even when the name was not
        // present.
        _regions.value = _regions.value - region
        saveRegions(context)
    }

    fun updateRegion(context: Context, oldRegion: String, newRegion: String) {
        if (newRegion.isNotBlank() && oldRegion != newRegion) {
            // The rename keeps the original position. newRegion is not checked against existing
            // entries, so renaming to a listed name leaves two equal entries.
            val index = _regions.value.indexOf(oldRegion)
            if (index != -1) {
                val newList = _regions.value.toMutableList().apply { this[index] = newRegion }
                _regions.value = newList
                saveRegions(context)
            }
        }
    }

    fun replaceRegions(context: Context, regions: List<String>) {
        // For example, [" 汇河", "", "汇河"] becomes ["汇河"]; distinct keeps first occurrences in
        // order.
        _regions.value = regions
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        saveRegions(context)
    }

    private fun saveRegions(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val arr = JSONArray()
        for (r in _regions.value) arr.put(r)
        // apply() queues the write in the background and returns without waiting for it.
        prefs.edit().putString(KEY_REGIONS, arr.toString()).apply()
    }
}
