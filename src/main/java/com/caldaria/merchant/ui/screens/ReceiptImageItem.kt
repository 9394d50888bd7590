/*
 * Wraps ReceiptImageCard as a list item: it reads the picked image and the recognizing flag from
 * shared state, and hands the card two remembered callbacks that only set the dialog or
 * zoom-viewer flag to true.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.caldaria.merchant.ui.theme.AppColors

@Composable
internal fun LazyItemScope.ReceiptImageItem(
    colors: AppColors,
    selectedImageUri: MutableState<Uri?>,
    isRecognizing: MutableState<Boolean>,
    showImageSourceDialog: MutableState<Boolean>,
    showZoomViewer: MutableState<Boolean>
) {
    val uri by selectedImageUri
    val recognizing by isRecognizing
    // Remembered without keys, so both openers stay bound to the first states passed in.
    val onOpenSourceDialog = remember { ShowImageSourceDialogOpener(showImageSourceDialog) }
    val onOpenZoomViewer = remember { ShowZoomViewerOpener(showZoomViewer) }

    ReceiptImageCard(
        imageUri = uri,
        isRecognizing = recognizing,
        onChooseImage = onOpenSourceDialog,
        onPreviewImage = onOpenZoomViewer,
        colors = colors
    )
}
