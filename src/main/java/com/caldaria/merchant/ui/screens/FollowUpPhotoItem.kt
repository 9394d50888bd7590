/*
 * Renders the photo section of a follow-up form as one lazy list item: a header with the photo
 * count out of six, a picker and a field camera button as two ways to add photos, an optional
 * upload error and a hint once any photo exists. All state lives in the MutableState objects
 * passed in, so the owning screen sees every change this item makes. Camera captures are uploaded
 * on the supplied coroutine scope rather than during composition.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own, only handles to the screen's state, the picker launcher and the
 * scope, so recreating the item on recomposition loses nothing.
 */
internal class FollowUpPhotoItem(
    private val case: AgriServiceCase,
    private val images: MutableState<List<PendingServicePhoto>>,
    private val photoTakenAt: MutableLongState,
    private val imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val saving: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val uploadError: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                appString(R.string.auto_l10n_66489936fd27),
                modifier=Modifier.weight(1f),
                color=AgriInk,
                fontSize=13.sp,
                fontWeight=FontWeight.Bold
            )
            // Shows the current list size against six; for example, two pending photos display
            // "2/6".
            Text(
                "${images.value.size}/6",
                color=Color(0xFF78817D),
                fontSize=11.sp
            )
        }
        Spacer(Modifier.height(7.dp))
        // Photos are stamped with the first non-blank of field name and customer address
        ServiceImagePicker(
            images.value,
            false,
            0,
            listOf(case.fieldName,case.customerAddress).firstOrNull { it.isNotBlank() }.orEmpty(),
            photoTakenAt.longValue,
            pickImage(imagePicker),
            remember(images) { handlePhotos(saving, images) }
        )

        // Uses the same stamp rule as the picker so both ways of adding photos are labelled alike;
        // each capture starts its own coroutine on scope, so several uploads may overlap.
        FieldCameraButton(
            stampLocation = listOf(case.fieldName, case.customerAddress).firstOrNull { it.isNotBlank() }.orEmpty(),
            onCaptured = { photo ->
                scope.launch {
                    uploadServicePhoto(context, photo, images)
                }
            }
        )
        // The error line shows only while uploadError holds a message; setting it to null hides
        // it.
        uploadError.value?.let { error ->
            Text(
                error,
                modifier = Modifier.padding(top = 6.dp),
                color = Color(0xFFC74C43),
                fontSize = 11.sp
            )
        }
        // The hint appears once at least one photo is in the list and goes away again if the list
        // becomes empty.
        if (images.value.isNotEmpty()) {
            Text(
                appString(R.string.auto_l10n_02703d69d5c8),
                modifier=Modifier.padding(top=5.dp),
                color=Color(0xFF78817D),
                fontSize=10.sp
            )
        }
    }
}
