/*
 * Describes one service photo: device and server timestamps, location, and upload state. Two
 * computed getters choose which address to load.
 */
package com.caldaria.merchant.data.model

data class AgriServicePhoto(
    val id: String,
    val url: String,
    val capturedAtDevice: Long,
    val receivedAtServer: Long? = null,
    val address: String = "",
    val addressSource: String = "SERVICE_ADDRESS",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val coordinateType: String = "",
    val localUri: String? = null,
    val uploadState: String = "SYNCED",
    val isDeleted: Boolean = false,
    val stage: String = "UNSPECIFIED"
) {
    val remoteUrl: String?
        get() = url.takeIf { it.startsWith("http://") || it.startsWith("https://") }
    /**
     * Tries remoteUrl, then localUri, then the raw url. For example, url "file:/a" with localUri
     * "content:/b" gives "content:/b".
     */
    val displayUrl: String
        get() = remoteUrl ?: localUri ?: url
}
