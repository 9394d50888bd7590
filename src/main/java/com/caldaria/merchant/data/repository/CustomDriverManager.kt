/*
 * Keeps up to 10 recently used driver names in memory, newest first, and saves them as a JSON
 * array in SharedPreferences. init must run first. Until then nothing is loaded, and additions
 * change only memory because saveToPrefs returns early. customDrivers hands out a copy, so callers
 * cannot change the internal list.
 */
package com.caldaria.merchant.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 常用司机管理器
 * 存储最近添加的 10 位司机名称。
 */
object CustomDriverManager {
    private const val PREFS_NAME = "custom_drivers_prefs"
    private const val KEY_DRIVERS = "custom_drivers_list"
    private const val MAX_DRIVERS = 10

    private val _drivers = mutableListOf<String>()
    val customDrivers: List<String> get() = _drivers.toList()

    private var prefs: SharedPreferences? = null
    private val gson = Gson()

    fun init(context: Context) {
        // Later init calls are ignored, so in-memory changes are not overwritten by a reload.
        if (prefs != null) return
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        loadFromPrefs()
    }

    fun addDriver(name: String) {
        // Blank names and the two placeholder labels are never recorded.
        if (name.isBlank() || name == "未指定" || name == "其他") return
        // 如果已存在则先移除，后续添加到头部实现最近使用排序
        _drivers.remove(name)
        // For example, [A, B, C] with addDriver("B") becomes [B, A, C].
        _drivers.add(0, name)
        // 超过最大数量则裁剪
        while (_drivers.size > MAX_DRIVERS) {
            _drivers.removeAt(_drivers.size - 1)
        }
        saveToPrefs()
    }

    fun removeDriver(name: String) {
        if (_drivers.remove(name)) {
            saveToPrefs()
        }
    }

    private fun loadFromPrefs() {
        val json = prefs?.getString(KEY_DRIVERS, null)
        if (json != null) {
            try {
                val type = object : TypeToken<List<String>>() {}.type
                val list: List<String> = gson.fromJson(json, type)
                _drivers.clear()
                _drivers.addAll(list)
            } catch (_: Exception) {}
        }
    }

    private fun saveToPrefs() {
        val editor = prefs?.edit() ?: return
        editor.putString(KEY_DRIVERS, gson.toJson(_drivers))
        // apply writes asynchronously, so callers don't block on disk.
        editor.apply()
    }
}
