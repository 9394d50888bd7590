/*
 * Renders the service-photo section of a lazy list from state the caller owns, so changes made
 * here show up wherever that state is read. A header shows the photo count out of six. A picker
 * then lists the pending photos with upload progress and opens the system image picker, and a
 * camera button takes new shots. Each capture is saved with its address and capture time in a
 * coroutine, then added to the shared list. Failures go to the shared error state, which this
 * section also displays.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds only references to state objects; writing through them updates the owning screen and
 * triggers recomposition.
 */
private class ServiceImagesItem(
    private val images: MutableState<List<PendingServicePhoto>>,
    private val uploadProgress: MutableIntState,
    private val field: MutableState<String>,
    private val selectedCustomer: MutableState<Customer?>,
    private val photoTakenAt: MutableLongState,
    private val imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    private val saving: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val uploadError: MutableState<String?>
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(appString(R.string.auto_l10n_702a23954b8f), modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 13.sp, color = AgriInk)
            Text("${images.value.size}/6", fontSize = 11.sp, color = Color(0xFF78817D))
        }
        Spacer(Modifier.height(7.dp))
        // The removal lambda is remembered once but reads saving and images at call time, so it
        // stays current; while saving it ignores taps, otherwise it drops every entry equal to the
        // tapped photo.
        ServiceImagePicker(
            images = images.value,
            false,
            uploadProgress = uploadProgress.intValue,
            address = listOf(field.value.trim(), selectedCustomer.value?.address.orEmpty())
                .firstOrNull { it.isNotBlank() }
                .orEmpty(),
            photoTakenAt = photoTakenAt.longValue,
            onPick = { imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            onRemove = remember<(PendingServicePhoto) -> Unit> {
                { remove -> if (!saving.value) images.value = images.value.filterNot { it == remove } }
            }
        )
        // Prefers the trimmed field text and falls back to the customer's address; a blank field
        // with a customer address gives that address, and if both are blank the result is null,
        // shown as empty.
        val address = listOf(field.value.trim(), selectedCustomer.value?.address.orEmpty())
            .firstOrNull { it.isNotBlank() }
        FieldCameraButton(
            address = address.orEmpty(),
            onCaptured = { (file, address, takenAt) ->
                scope.launch {
                    try {
                        // The URI authority must match a FileProvider declared for the app, or
                        // getUriForFile throws and the catch below records the error.
                        val localPath = saveLocalPhotoWithMetadata(FileProvider.getUriForFile(context, "com.caldaria.merchant.fileprovider", file), file.absolutePath, address, takenAt, context)
                        // Caps camera additions at six; when the list is full the saved file is
                        // not added, yet the capture time below is still recorded.
                        if (images.value.size < 6) images.value = images.value + PendingServicePhoto(localPath = localPath)
                        photoTakenAt.longValue = takenAt
                        uploadError.value = null
                    } catch (e: Throwable) {
                        // Any throwable, including one from saving, ends here; a null message
                        // falls back to the localized upload-failed text.
                        uploadError.value = e.message ?: context.getString(R.string.gallery_upload_failed)
                    }
                }
            }
        )
        uploadError.value?.let {
            Text(it, fontSize = 11.sp, color = Color(0xFFC74C43), modifier = Modifier.padding(top = 6.dp))
        }
        if (images.value.isNotEmpty()) {
            Text(appString(R.string.auto_l10n_e75da87bb32a), fontSize = 10.sp, color = Color(0xFF78817D), modifier = Modifier.padding(top = 5.dp))
        }
    }
}
