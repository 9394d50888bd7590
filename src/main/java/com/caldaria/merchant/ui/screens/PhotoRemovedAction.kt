/*
 * Removes one picked delivery photo from the shared Compose list state before it is submitted.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.ui.components.DeliveryPhoto

@Suppress(
    "NOTHING_TO_INLINE",
    "ReplaceGetOrSet",
    "unused",
    "UNUSED_PARAMETER",
    "UNCHECKED_CAST",
    "UNUSED_ANONYMOUS_PARAMETER",
    "CAST_NEVER_SUCCEEDS",
    "RimeRawStringWrongTrimIndent",
    "LocalVariableName",
    "LocalVariableName"
)
internal class PhotoRemovedAction(
    private val deliveryPhotos: MutableState<List<DeliveryPhoto>>
) : (DeliveryPhoto) -> Unit {
    override fun invoke(photoToDelete: DeliveryPhoto) {
        // Assigns a new filtered list rather than changing the old one in place. Every entry equal
        // to the argument is dropped, and a photo that is not in the list leaves the contents
        // unchanged.
        deliveryPhotos.value = deliveryPhotos.value.filter { it != photoToDelete }
    }
}
