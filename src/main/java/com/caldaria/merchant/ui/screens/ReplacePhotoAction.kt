/*
 * Remembers which photo is being replaced, then opens the system picker for a single replacement
 * image.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.AgriServicePhoto

private class ReplacePhotoAction(
    private val photo: AgriServicePhoto,
    private val replacePhoto: androidx.activity.compose.ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, Uri?>,
    private val replacingPhotoId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The id is stored before the picker opens, so it is already set whenever the picker's
        // result arrives.
        replacingPhotoId.value = photo.id
        replacePhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}
