/*
 * One device session: device details, creation and last-active times, optional app version, IP and
 * user agent, recent activities, and current and revoked flags.
 */
package com.caldaria.merchant.data.api

data class DeviceSessionItem(
    val id: String,
    val deviceId: String,
    val deviceName: String,
    val platform: String,
    val appVersion: String?,
    val createdAt: Long,
    val lastActiveAt: Long,
    val ipAddress: String?,
    val userAgent: String?,
    val recentActivities: List<DeviceActivityItem>,
    val isCurrent: Boolean,
    val isRevoked: Boolean
)
