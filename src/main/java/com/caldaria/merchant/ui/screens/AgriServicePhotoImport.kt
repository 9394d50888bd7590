/*
 * Copies the picked images into local storage and adds them to the pending photo list.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.repository.AgriServiceMediaStore

internal suspend fun importAgriServicePhotos(
    uris: List<Uri>,
    context: Context,
    fieldState: MutableState<String>,
    selectedCustomerState: MutableState<Customer?>,
    imagesState: MutableState<List<PendingServicePhoto>>,
    photoTakenAtState: MutableLongState,
    uploadErrorState: MutableState<String?>
) {
    // A URI that importImage cannot copy returns null and is dropped, so there may be fewer paths
    // than URIs.
    val localPaths = uris.mapNotNull { uri -> AgriServiceMediaStore.importImage(context, uri) }
    // All photos in one batch share a single capture time.
    val takenAt = System.currentTimeMillis()
    // The trimmed field text wins over the customer's address. For example, field "  " and address
    // "Lot 4" give "Lot 4", and both blank give "".
    val addressHint = listOf(fieldState.value.trim(), selectedCustomerState.value?.address.orEmpty())
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
    val newPhotos = localPaths.map {
        PendingServicePhoto(it, takenAt, addressHint, "SERVICE_ADDRESS")
    }
    // Keeps the six most recent photos, one per local URI.
    imagesState.value = (imagesState.value + newPhotos).distinctBy { it.localUri }.takeLast(6)
    // The time and the error reset are applied even when no image was imported.
    photoTakenAtState.longValue = takenAt
    uploadErrorState.value = null
}
