/*
 * Turns picked photo URI strings into DeliveryPhoto entries and appends them to the shared list
 * that SubmitPhotosAction later reads.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.ui.components.DeliveryPhoto

import java.util.Date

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
internal class PhotosPickedAction(
    private val deliveryPhotos: MutableState<List<DeliveryPhoto>>
) : (List<String>) -> Unit {
    override fun invoke(newPhotoUris: List<String>) {
        // Each entry gets its own Date taken when it is picked, which SubmitPhotosAction stores as
        // milliseconds. For example, 2 existing photos plus 3 picked gives 5, with the new ones
        // last.
        val list = newPhotoUris.map { DeliveryPhoto(it, Date()) }
        deliveryPhotos.value = deliveryPhotos.value + list
    }
}
