/*
 * Immutable snapshot of device identity, as built by DeviceIdManager.getDeviceInfo.
 */
package com.caldaria.merchant.utils

/**
 * 设备信息
 */
data class DeviceInfo(
    val deviceId: String,
    val deviceName: String,
    val manufacturer: String,
    val model: String,
    val androidVersion: String
) {
    /**
     * 获取可显示的设备描述
     */
    fun toDisplayString(): String {
        // The device ID and Android version are left out of this text.
        return "$deviceName ($manufacturer $model)"
    }
}
