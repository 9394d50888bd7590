/*
 * Composable slot that shows ProductImagePicker for the current image and writes each selection
 * back into the shared image state, turning Uri.EMPTY into null.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.caldaria.merchant.ui.components.ProductImagePicker

private class ProductEditImagePickerSlot(
        private val imageUri: MutableState<Uri?>,
    ) {
        @Composable
        operator fun invoke(scope: ColumnScope) {
            // Reading the state here makes the slot recompose when the image changes, so the
            // picker always gets the latest Uri.
            val uri = imageUri.value
            // The remember call has no keys, so the callback is created once and reused; it stays
            // correct because it captures the MutableState, not a Uri value.
            ProductImagePicker(currentImageUri = uri, onImageSelected = remember<(Uri) -> Unit> {
                { newUri ->
                    // Uri.EMPTY=删除 其他=更换
                    if (newUri == Uri.EMPTY) imageUri.value = null else imageUri.value = newUri
                }
            })
        }
    }
