/*
 * Keeps the lists of product specifications and unit names that the app offers. Each list joins
 * fixed built-in values with entries the user has added or hidden, and all of it is stored in one
 * SharedPreferences file. The general and package specification lists are cached in memory. They
 * are loaded once as JSON arrays by initialize() and rewritten in full after each change, and the
 * methods that use them call initialize() first while the flag is unset. Per-category
 * specifications and units are not cached: each call reads string sets, edits copies and writes
 * them back with commit(). A visible list is built as defaults plus custom entries, deduplicated,
 * minus a hidden set, so hiding is how a built-in value is removed.
 */
package com.caldaria.merchant.data.repository

import android.content.SharedPreferences
import com.caldaria.merchant.CaldaRiaApp
import com.caldaria.merchant.data.model.ProductCategory
import org.json.JSONArray

/**
 * 规格管理器
 */
object SpecificationManager {
    
    /**
     * This one preferences file holds both JSON keys below and every hidden, category and unit key
     * that later methods build inline.
     */
    private const val PREFS_NAME = "specification_prefs"
    private const val KEY_CUSTOM_SPECIFICATIONS = "custom_specifications"
    private const val KEY_CUSTOM_PACKAGE_SPECIFICATIONS = "custom_package_specifications"
    private const val TAG = "SpecificationManager"
    
    // 预定义规格
    private val predefinedSpecifications = listOf(
        "",        // 空选项
        "40kg/袋",
        "25kg/袋",
        "50kg/袋",
        "6600粒kg/袋",
        "6000粒/袋",
        "7000粒/袋",
        "500ml/瓶"
    )
    
    // 自定义规格列表
    private val customSpecifications = mutableListOf<String>()

    // 自定义包装/打包规格列表（与普通规格隔离）
    private val customPackageSpecifications = mutableListOf<String>()
    
    // 初始化标记
    private var isInitialized = false
    
    /**
     * 初始化规格管理器
     */
    fun initialize() {
        // Only the first call reads storage, so later calls cannot reload and overwrite in-memory
        // edits.
        if (isInitialized) {
            return
        }
        
        // 加载自定义规格
        loadCustomSpecifications()

        // 加载自定义包装/打包规格
        loadCustomPackageSpecifications()
        
        // The flag is set whether or not the loaders found an application instance or saved data,
        // so the loaders run at most once.
        isInitialized = true
        // The count covers only general custom specifications, not package ones.
        println("$TAG: 初始化完成，已加载 ${customSpecifications.size} 个自定义规格")
    }
    
    /**
     * 获取所有规格（预定义 + 自定义）
     */
    fun getAllSpecifications(): List<String> {
        if (!isInitialized) {
            initialize()
        }
        
        // Order is the predefined entries as declared, then custom entries in insertion order,
        // then "自定义". Example: custom ["30kg/袋", "25kg/袋"] gives the eight predefined entries,
        // "30kg/袋" and "自定义"; "25kg/袋" is dropped because it is already predefined.
        val allSpecs = mutableListOf<String>()
        
        // 添加预定义规格
        allSpecs.addAll(predefinedSpecifications)
        
        // 添加自定义规格（排除已在预定义中的规格）
        allSpecs.addAll(customSpecifications.filter { it !in predefinedSpecifications })
        
        // 添加"自定义"选项
        if (!allSpecs.contains("自定义")) {
            // If a custom entry is literally "自定义", it is not appended again, so it appears once,
            // at its custom position rather than last.
            allSpecs.add("自定义")
        }
        
        return allSpecs
    }
    
    /**
     * 添加自定义规格
     */
    fun addCustomSpecification(specification: String): Boolean {
        if (!isInitialized) {
            initialize()
        }
        
        // Matching is exact and untrimmed, so " 25kg/袋" with a leading space counts as a new
        // value.
        if (specification.isBlank() || 
            specification in predefinedSpecifications || 
            specification in customSpecifications) {
            return false
        }
        
        customSpecifications.add(specification)
        // The whole list is rewritten. The return value reports only the in-memory add, because
        // saveCustomSpecifications catches its own exceptions and returns nothing.
        saveCustomSpecifications()
        
        println("$TAG: 添加自定义规格 '$specification'")
        return true
    }

    /**
     * 获取自定义打包规格列表（支持系统默认 + 用户追加，隔离于普通规格）
     */
    fun getAllPackageSpecifications(): List<String> {
        if (!isInitialized) {
            initialize()
        }
        // The hidden set is read from storage on every call; without an application instance
        // nothing is treated as hidden.
        val prefs = CaldaRiaApp.getInstance()
            ?.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
        val hidden = prefs?.getStringSet("hidden_package_specifications", emptySet()) ?: emptySet()
        // These defaults are listed first. They can disappear only through the hidden set, which
        // removePackageSpecification fills.
        val defaults = listOf("10瓶/箱", "20瓶/箱", "40瓶/箱", "50小包/件", "100小包/件")
        // Example: custom ["20瓶/箱", "30瓶/箱"] and hidden {"40瓶/箱"} give 10瓶/箱, 20瓶/箱, 50小包/件,
        // 100小包/件, 30瓶/箱.
        return (defaults + customPackageSpecifications)
            .distinct()
            .filterNot { it in hidden }
    }

    /**
     * 添加自定义打包规格
     */
    fun addCustomPackageSpecification(specification: String): Boolean {
        if (!isInitialized) {
            initialize()
        }
        // Trimming makes " 30瓶/箱 " and "30瓶/箱" the same entry for adding, hiding and lookup.
        val normalized = specification.trim()
        if (normalized.isBlank()) {
            return false
        }
        val prefs = CaldaRiaApp.getInstance()
            ?.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            ?: return false
        // A mutable copy is edited, because the set returned by getStringSet must not be changed
        // in place.
        val hidden = prefs.getStringSet("hidden_package_specifications", emptySet())?.toMutableSet() ?: mutableSetOf()
        val removedHidden = hidden.remove(normalized)
        // Re-adding a hidden default both un-hides it and stores it as a custom entry, so it stays
        // visible even if the default list changes.
        val added = if (normalized in customPackageSpecifications) false else customPackageSpecifications.add(normalized)
        saveCustomPackageSpecifications()
        prefs.edit().putStringSet("hidden_package_specifications", hidden).commit()
        // Returns false only when the value was already in the custom list and was not hidden.
        return added || removedHidden
    }

    fun removePackageSpecification(specification: String): Boolean {
        if (!isInitialized) {
            initialize()
        }
        val normalized = specification.trim()
        if (normalized.isBlank()) {
            return false
        }
        // Besides leaving the custom list, the value is added to the hidden set, which is what
        // removes a built-in default from getAllPackageSpecifications.
        customPackageSpecifications.remove(normalized)
        saveCustomPackageSpecifications()
        val prefs = CaldaRiaApp.getInstance()
            ?.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            ?: return false
        val hidden = prefs.getStringSet("hidden_package_specifications", emptySet())?.toMutableSet() ?: mutableSetOf()
        hidden.add(normalized)
        // The result reflects only whether the hidden-set write committed, not whether the value
        // existed.
        return prefs.edit().putStringSet("hidden_package_specifications", hidden).commit()
    }

    /**
     * Categories outside these four have no defaults, so their list holds only user-added values.
     */
    private fun categoryDefaults(category: ProductCategory): List<String> {
        return when (category) {
            ProductCategory.FERTILIZER -> listOf("50KG", "40KG", "25KG", "20KG", "1KG")
            ProductCategory.SEED -> listOf("5kg/包", "6000粒/包", "6600粒/包", "12000粒/包")
            ProductCategory.PESTICIDE -> listOf("100ML/瓶", "200ML/瓶", "500ML/瓶", "1L/瓶", "10克/包", "20克/包")
            ProductCategory.TOOL -> listOf("14kg/卷", "15公斤/卷")
            else -> emptyList()
        }
    }

    /**
     * No initialize() is needed because nothing here is cached. Without an application instance,
     * only the defaults are returned and no hiding applies.
     */
    fun getSpecifications(category: ProductCategory): List<String> {
        val prefs = CaldaRiaApp.getInstance()?.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            ?: return categoryDefaults(category)
        val custom = prefs.getStringSet("category_custom_${category.name}", emptySet()) ?: emptySet()
        val hidden = prefs.getStringSet("category_hidden_${category.name}", emptySet()) ?: emptySet()
        // Example: SEED with custom {"3kg/包"} and hidden {"5kg/包"} gives 6000粒/包, 6600粒/包,
        // 12000粒/包, 3kg/包. Custom entries follow the stored set's iteration order, which a set
        // does not fix.
        return (categoryDefaults(category) + custom).distinct().filterNot { it in hidden }
    }

    fun addSpecification(category: ProductCategory, value: String): Boolean {
        val normalized = value.trim()
        if (normalized.isBlank()) return false
        val prefs = CaldaRiaApp.getInstance()?.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            ?: return false
        val custom = prefs.getStringSet("category_custom_${category.name}", emptySet())
            ?.toMutableSet() ?: mutableSetOf()
        // Returns true when the custom set grew; a value already stored as custom returns false
        // even if this call un-hides it.
        val added = custom.add(normalized)
        prefs.edit()
            .putStringSet("category_custom_${category.name}", custom)
            .putStringSet("category_hidden_${category.name}", prefs.getStringSet("category_hidden_${category.name}", emptySet())?.minus(normalized) ?: emptySet())
            .commit()
        return added
    }

    /**
     * The value is used as given, without trimming, so it must match the stored text exactly.
     */
    fun removeSpecification(category: ProductCategory, value: String): Boolean {
        val prefs = CaldaRiaApp.getInstance()?.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            ?: return false
        val customKey = "category_custom_${category.name}"
        val hiddenKey = "category_hidden_${category.name}"
        val custom = prefs.getStringSet(customKey, emptySet())?.toMutableSet() ?: mutableSetOf()
        custom.remove(value)
        val hidden = prefs.getStringSet(hiddenKey, emptySet())?.toMutableSet() ?: mutableSetOf()
        hidden.add(value)
        return prefs.edit().putStringSet(customKey, custom).putStringSet(hiddenKey, hidden).commit()
    }

    /**
     * Rename is done as hide-old plus add-new, so it works for built-in defaults too. Example:
     * FERTILIZER "20KG" to "30KG" gives 50KG, 40KG, 25KG, 1KG, 30KG.
     */
    fun renameSpecification(category: ProductCategory, oldValue: String, newValue: String): Boolean {
        val old = oldValue.trim()
        val updated = newValue.trim()
        // The old value is not checked for existence; renaming an unknown value still hides it and
        // adds the new one.
        if (old.isBlank() || updated.isBlank() || old == updated) return false
        val prefs = CaldaRiaApp.getInstance()?.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            ?: return false
        val customKey = "category_custom_${category.name}"
        val hiddenKey = "category_hidden_${category.name}"
        val custom = prefs.getStringSet(customKey, emptySet())?.toMutableSet() ?: mutableSetOf()
        custom.remove(old)
        custom.add(updated)
        val hidden = prefs.getStringSet(hiddenKey, emptySet())?.toMutableSet() ?: mutableSetOf()
        hidden.add(old)
        hidden.remove(updated)
        return prefs.edit().putStringSet(customKey, custom).putStringSet(hiddenKey, hidden).commit()
    }

    /**
     * Same merge as the category lists, with one global custom set and one global hidden set.
     */
    fun getUnits(): List<String> {
        val prefs = CaldaRiaApp.getInstance()
            ?.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            ?: return defaultUnits()
        val custom = prefs.getStringSet("custom_units", emptySet()) ?: emptySet()
        val hidden = prefs.getStringSet("hidden_units", emptySet()) ?: emptySet()
        // Example: custom {"箱"} and hidden {"吨"} give the nine remaining defaults followed by 箱.
        return (defaultUnits() + custom).distinct().filterNot { it in hidden }
    }

    fun addUnit(value: String): Boolean {
        val normalized = value.trim()
        if (normalized.isBlank()) return false
        val prefs = CaldaRiaApp.getInstance()
            ?.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            ?: return false
        val custom = prefs.getStringSet("custom_units", emptySet())?.toMutableSet() ?: mutableSetOf()
        val hidden = prefs.getStringSet("hidden_units", emptySet())?.toMutableSet() ?: mutableSetOf()
        // The add runs on its own line so it always happens; inside the || below it would be
        // skipped whenever the remove succeeds.
        val addedCustom = custom.add(normalized)
        val added = hidden.remove(normalized) || addedCustom
        prefs.edit()
            .putStringSet("custom_units", custom)
            .putStringSet("hidden_units", hidden)
            .commit()
        // True when the unit was newly stored or un-hidden; the commit result is not part of the
        // return value.
        return added
    }

    fun removeUnit(value: String): Boolean {
        val normalized = value.trim()
        if (normalized.isBlank()) return false
        val prefs = CaldaRiaApp.getInstance()
            ?.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            ?: return false
        val custom = prefs.getStringSet("custom_units", emptySet())?.toMutableSet() ?: mutableSetOf()
        custom.remove(normalized)
        val hidden = prefs.getStringSet("hidden_units", emptySet())?.toMutableSet() ?: mutableSetOf()
        // Hiding is what removes a default unit, since defaults never sit in the custom set.
        hidden.add(normalized)
        return prefs.edit()
            .putStringSet("custom_units", custom)
            .putStringSet("hidden_units", hidden)
            .commit()
    }

    fun renameUnit(oldValue: String, newValue: String): Boolean {
        val old = oldValue.trim()
        val updated = newValue.trim()
        if (old.isBlank() || updated.isBlank() || old == updated) return false
        val prefs = CaldaRiaApp.getInstance()
            ?.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            ?: return false
        val custom = prefs.getStringSet("custom_units", emptySet())?.toMutableSet() ?: mutableSetOf()
        custom.remove(old)
        custom.add(updated)
        val hidden = prefs.getStringSet("hidden_units", emptySet())?.toMutableSet() ?: mutableSetOf()
        // Hiding the old name and un-hiding the new one keeps a rename back to an earlier name
        // working. For example, after renaming 包 to 小包, renaming 小包 back to 包 shows 包 again.
        hidden.add(old)
        hidden.remove(updated)
        return prefs.edit()
            .putStringSet("custom_units", custom)
            .putStringSet("hidden_units", hidden)
            .commit()
    }

    /**
     * This is a fresh list on each call, always placed ahead of custom units.
     */
    private fun defaultUnits(): List<String> = listOf("包", "袋", "瓶", "桶", "盒", "罐", "卷", "件", "公斤", "吨")

    /**
     * 删除自定义规格
     */
    fun removeCustomSpecification(specification: String): Boolean {
        if (!isInitialized) {
            initialize()
        }
        
        // 不允许删除预定义规格
        if (specification in predefinedSpecifications) {
            return false
        }
        
        // The list is saved and logged only when something was actually removed.
        val removed = customSpecifications.remove(specification)
        if (removed) {
            saveCustomSpecifications()
            println("$TAG: 删除自定义规格 '$specification'")
        }
        
        return removed
    }
    
    /**
     * 从SharedPreferences加载自定义规格
     */
    private fun loadCustomSpecifications() {
        try {
            // All work is inside the try, so unreadable JSON is logged instead of thrown, and
            // initialize() still completes.
            val context = CaldaRiaApp.getInstance() ?: return
            val sharedPrefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            val json = sharedPrefs.getString(KEY_CUSTOM_SPECIFICATIONS, null)
            
            // A missing or empty saved value leaves the in-memory list as it is.
            if (json.isNullOrEmpty()) {
                println("$TAG: 没有找到已保存的自定义规格")
                return
            }
            
            // Clearing happens before parsing, so a parse failure leaves the list empty. Entries
            // are kept untrimmed, and blank ones are skipped.
            customSpecifications.clear()
            // 解析JSON数组
            val jsonArray = JSONArray(json)
            
            for (i in 0 until jsonArray.length()) {
                val spec = jsonArray.getString(i)
                if (spec.isNotBlank()) {
                    customSpecifications.add(spec)
                }
            }
            
            println("$TAG: 成功加载 ${customSpecifications.size} 个自定义规格")
            
        } catch (e: Exception) {
            println("$TAG: 加载自定义规格失败 - ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * 保存自定义规格到SharedPreferences
     */
    private fun saveCustomSpecifications() {
        try {
            val context = CaldaRiaApp.getInstance() ?: return
            val sharedPrefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            
            // 转换为JSON数组
            val jsonArray = JSONArray()
            // Insertion order is kept, so a reload restores the same order that
            // getAllSpecifications shows.
            for (spec in customSpecifications) {
                jsonArray.put(spec)
            }
            
            // 使用同步提交确保数据写入磁盘
            sharedPrefs.edit().putString(KEY_CUSTOM_SPECIFICATIONS, jsonArray.toString()).commit()
            println("$TAG: 已保存 ${customSpecifications.size} 个自定义规格")
            
        } catch (e: Exception) {
            println("$TAG: 保存自定义规格失败 - ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 从SharedPreferences加载自定义打包规格
     */
    private fun loadCustomPackageSpecifications() {
        // Unlike the general loader, a missing instance or key returns outside the try, and only
        // parsing is guarded.
        val context = CaldaRiaApp.getInstance() ?: return
        val sharedPrefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
        val json = sharedPrefs.getString(KEY_CUSTOM_PACKAGE_SPECIFICATIONS, null) ?: return
        
        try {
            val jsonArray = org.json.JSONArray(json)
            // Clearing happens only after the JSON has parsed, so malformed data leaves the
            // current list intact.
            customPackageSpecifications.clear()
            for (i in 0 until jsonArray.length()) {
                // Entries are trimmed and blank ones are skipped, matching the normalisation that
                // addCustomPackageSpecification applies.
                val spec = (jsonArray.optString(i) ?: "").trim()
                if (spec.isNotBlank()) {
                    customPackageSpecifications.add(spec)
                }
            }
        } catch (_: Throwable) {
            // ignore invalid json
        }
    }

    /**
     * 保存自定义打包规格到SharedPreferences
     */
    private fun saveCustomPackageSpecifications() {
        val context = CaldaRiaApp.getInstance() ?: return
        val sharedPrefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
        val jsonArray = org.json.JSONArray()
        // distinct() keeps duplicates out of storage, whatever the in-memory list holds. The
        // commit result is ignored.
        customPackageSpecifications.distinct().forEach { jsonArray.put(it) }
        sharedPrefs.edit().putString(KEY_CUSTOM_PACKAGE_SPECIFICATIONS, jsonArray.toString()).commit()
    }
}
