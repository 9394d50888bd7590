/*
 * Describes a captured photo awaiting upload; coordinates stay null unless known, and the upload
 * state and stage default to PENDING and UNSPECIFIED.
 */
package com.caldaria.merchant.ui.screens

internal data class PendingServicePhoto(
    val localUri: String,
    val capturedAt: Long,
    val address: String,
    val addressSource: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val coordinateType: String = "",
    val originalId: String? = null,
    val originalUploadState: String = "PENDING",
    val originalStage: String = "UNSPECIFIED"
)
