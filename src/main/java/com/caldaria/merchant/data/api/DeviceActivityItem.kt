/*
 * One recorded device activity: its time, optional IP address and source.
 */
package com.caldaria.merchant.data.api

data class DeviceActivityItem(
    val activeAt: Long,
    val ipAddress: String?,
    val source: String
)
