/*
 * Builds a photo removal callback that does nothing while saving is true, so the list cannot
 * change during a save.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private fun PhotoRemoveHandler(
    savingDelegate: MutableState<Boolean>,
    imagesDelegate: MutableState<List<PendingServicePhoto>>
): (PendingServicePhoto) -> Unit = { photo ->
    if (!savingDelegate.value) imagesDelegate.value = imagesDelegate.value.minus(photo)
}
