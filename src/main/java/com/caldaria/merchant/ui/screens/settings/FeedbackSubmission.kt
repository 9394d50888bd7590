/*
 * Uploads any picked images, then submits the feedback text, category, contact info and resulting
 * URLs, keeping the Compose state flags in step. The upload flag is up only while images upload,
 * and the submitting flag is cleared once the submit call returns. Success opens the success
 * dialog; failure shows a short toast.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.repository.FeedbackRepository
import com.caldaria.merchant.data.repository.ImageUploadRepository
import com.caldaria.merchant.utils.appString

internal suspend fun submitFeedbackAndReport(
    feedbackRepository: FeedbackRepository,
    selectedImages: MutableState<List<Uri>>,
    isUploadingImages: MutableState<Boolean>,
    imageUploadRepository: ImageUploadRepository,
    context: Context,
    selectedCategory: MutableState<String>,
    content: MutableState<String>,
    contactInfo: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    showSuccessDialog: MutableState<Boolean>
) {
    // Failed uploads are skipped; an empty result is sent as no images at all
    val imageUrls: List<String>? = if (selectedImages.value.isNotEmpty()) {
        // Uploads run one after another, so with three images where one fails, two URLs are sent;
        // the flag is cleared once all have finished.
        isUploadingImages.value = true
        selectedImages.value.mapNotNull { uri ->
            imageUploadRepository.uploadImage(context, uri, "feedback").getOrNull()
        }.takeIf { it.isNotEmpty() }.also { isUploadingImages.value = false }
    } else null

    feedbackRepository.submitFeedback(
        feedbackType = selectedCategory.value,
        content = content.value,
        contactInfo = contactInfo.value.takeIf { it.isNotBlank() },
        imageUrls = imageUrls.orEmpty()
    ).also {
        // Cleared before the outcome is checked, so a failed submit also ends the submitting
        // state.
        isSubmitting.value = false
        if (it.isSuccess) showSuccessDialog.value = true
    }.onFailure { error ->
        Toast.makeText(context, error.message ?: appString(R.string.auto_l10n_d05232f19bba), Toast.LENGTH_SHORT).show()
    }
}
