/*
 * Opens the image optimize dialog, but only when an image is set and no cleaning is running.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState

private class ProductEditOptimizeImageAction(
                private val imageUri: MutableState<Uri?>,
                private val isCleaningImage: MutableState<Boolean>,
                private val showImageOptimizeDialog: MutableState<Boolean>,
            ) : () -> Unit {
                override fun invoke() {
                    // Taps are ignored when there is no image or when cleaning is still in
                    // progress.
                    if (imageUri.value != null && !isCleaningImage.value) {
                        showImageOptimizeDialog.value = true
                    }
                }
            }
