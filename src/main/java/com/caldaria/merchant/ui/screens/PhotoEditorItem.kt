/*
 * Renders two ways to attach photos to a service record: a gallery picker button and a field
 * camera button. Both read the shared allPhotos state to hold the record to nine photos that are
 * not deleted. The picker is disabled once that limit is reached. A camera capture is checked
 * again when it arrives and is rejected with a toast if the limit is reached. Gallery picks only
 * launch the addPhotos request, while captured photos are imported on the given coroutine scope
 * and appended to the state as pending uploads.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.AgriServicePhoto
import com.caldaria.merchant.data.model.AgriServiceRecord
import com.caldaria.merchant.data.repository.AgriServiceMediaStore
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * All collaborators come in through the constructor. allPhotos is shared state that this item
 * reads for the limit and overwrites after a capture.
 */
private class PhotoEditorItem(
    private val serviceCase: AgriServiceCase,
    private val allPhotos: MutableState<List<AgriServicePhoto>>,
    private val addPhotos: androidx.activity.compose.ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, List<Uri>>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val record: AgriServiceRecord,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // At most nine photos that are not deleted may be attached.
            val enabled = allPhotos.value.filter { !it.isDeleted }.size < 9
            // The button only launches an image-only pick request. Its enabled flag reads
            // allPhotos during composition, so deleting a photo re-enables it when the item
            // recomposes.
            OutlinedButton(
                onClick = { addPhotos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = enabled,
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, AgriGreen),
                content = {
                    Icon(Icons.Outlined.AddPhotoAlternate, null)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = appString(R.string.auto_l10n_58b9cd75c7de),
                        fontWeight = FontWeight.Bold
                    )
                }
            )
            // The field name is preferred over the customer address, and null or blank values are
            // skipped. For example, a blank field name with the address "North plot" yields "North
            // plot". If neither value is usable, an empty value is passed.
            FieldCameraButton(
                fieldUri = listOfNotNull(serviceCase.fieldName, serviceCase.customerAddress)
                    .firstOrNull { it.isNotBlank() }.orEmpty(),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                onCaptured = { settingsPhoto ->
                    val activeCount = allPhotos.value.filter { !it.isDeleted }.size
                    if (activeCount >= 9) {
                        // The camera button stays enabled at any count, so the limit is checked
                        // here. With nine active photos the capture is dropped before anything is
                        // imported.
                        Toast.makeText(context, appString(R.string.auto_l10n_687a97070992), Toast.LENGTH_SHORT).show()
                        return@FieldCameraButton
                    }
                    scope.launch {
                        // If importImage returns null, the capture's own URI is kept. The chosen
                        // value is used as both localUri and originalUri.
                        val localUri = AgriServiceMediaStore.importImage(context, Uri.parse(settingsPhoto.localUri))
                            ?: settingsPhoto.localUri
                        // The rebuilt list puts every deleted entry first, then the active ones in
                        // their existing order, then the new pending photo. Its phase is BEFORE
                        // only when record.type equals the given literal, and AFTER otherwise.
                        allPhotos.value = allPhotos.value
                        .filter { it.isDeleted } + (allPhotos.value.filter { !it.isDeleted } + AgriServicePhoto(
                            id = UUID.randomUUID().toString(),
                            localUri = localUri,
                            capturedAt = settingsPhoto.capturedAt,
                            address = settingsPhoto.address,
                            source = settingsPhoto.addressSource,
                            latitude = settingsPhoto.latitude,
                            longitude = settingsPhoto.longitude,
                            coordinateType = settingsPhoto.coordinateType,
                            originalUri = localUri,
                            uploadStatus = "PENDING",
                            isDeleted = false,
                            photoPhase = if (record.type == "\u521d\u6b21\u670d\u52a1") {
                                "BEFORE"
                            } else {
                                "AFTER"
                            }
                        )
                    )
                }
            }
        )
        }
    }
}
