/*
 * Gives this app install a stable device ID and an editable display name, both kept in a private
 * SharedPreferences file. Each getter checks its in-memory cache first, then the stored value, and
 * only when neither exists does it create a default and save it. setDeviceName overwrites both the
 * stored and the cached name. getDeviceInfo combines the two with build fields.
 */
package com.caldaria.merchant.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID

/**
 * 设备唯一标识管理器
 * 生成并持久化设备唯一标识
 */
object DeviceIdManager {
    
    private const val PREFS_NAME = "device_id_prefs"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_DEVICE_NAME = "device_name"
    
    /**
     * Once filled, these caches are returned without reading preferences again for the rest of the
     * process.
     */
    private var cachedDeviceId: String? = null
    private var cachedDeviceName: String? = null
    
    /**
     * 获取设备唯一标识
     * 如果不存在则生成新的
     */
    fun getDeviceId(context: Context): String {
        if (cachedDeviceId != null) return cachedDeviceId!!
        
        val prefs = getPrefs(context)
        var deviceId = prefs.getString(KEY_DEVICE_ID, null)
        
        // An ID is generated only when none is stored, so it stays the same across launches.
        if (deviceId == null) {
            // 生成新的设备ID
            deviceId = "DEVICE_${UUID.randomUUID()}"
            // apply() saves in the background; setting the cache below makes the new value visible
            // at once.
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply()
        }
        
        cachedDeviceId = deviceId
        return deviceId
    }
    
    /**
     * 获取设备名称（用于显示）
     */
    fun getDeviceName(context: Context): String {
        if (cachedDeviceName != null) return cachedDeviceName!!
        
        val prefs = getPrefs(context)
        var deviceName = prefs.getString(KEY_DEVICE_NAME, null)
        
        if (deviceName == null) {
            // 使用设备型号作为默认名称
            deviceName = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}"
            prefs.edit().putString(KEY_DEVICE_NAME, deviceName).apply()
        }
        
        cachedDeviceName = deviceName
        return deviceName
    }
    
    /**
     * 设置自定义设备名称
     */
    fun setDeviceName(context: Context, name: String) {
        getPrefs(context).edit().putString(KEY_DEVICE_NAME, name).apply()
        // Updating the cache keeps getDeviceName from returning the earlier name.
        cachedDeviceName = name
    }
    
    /**
     * 获取设备详细信息
     */
    fun getDeviceInfo(context: Context): DeviceInfo {
        return DeviceInfo(
            deviceId = getDeviceId(context),
            deviceName = getDeviceName(context),
            manufacturer = android.os.Build.MANUFACTURER,
            model = android.os.Build.MODEL,
            androidVersion = android.os.Build.VERSION.RELEASE
        )
    }
    
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
