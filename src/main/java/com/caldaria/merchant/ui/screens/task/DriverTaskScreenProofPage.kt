/*
 * Renders one page of a pager that previews a task's delivery proof photos, with pinch, pan and
 * double-tap zoom, a footer showing the upload date and uploader, and a button that revokes the
 * photo. The caller owns the preview state: the proof list, the current index and the previewed
 * task id. This page reads its proof from that list and writes all three back after a revoke.
 * Setting the task id to null is how the page closes the preview. Zoom state is remembered inside
 * this composable, so each page gets its own scale and offsets, starting at scale 1 with no
 * offset.
 */
package com.caldaria.merchant.ui.screens.task

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.TaskDeliveryProof
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PagerScope.DriverTaskScreenProofPage(
    page: Int,
    previewProofList: MutableState<List<TaskDeliveryProof>>,
    dateFormat: SimpleDateFormat,
    previewTaskId: MutableState<String?>,
    scope: CoroutineScope,
    viewModel: DeliveryTaskViewModel,
    context: Context,
    previewProofIndex: MutableIntState,
) {
    // The shared list is indexed directly, so page must be below the list's current size; an
    // out-of-range page throws IndexOutOfBoundsException.
    val proof = previewProofList.value[page]

    // Keyed on createdAt, so formatting reruns only when the timestamp changes; Date treats
    // createdAt as epoch milliseconds.
    val dateStr = remember(proof.createdAt) { dateFormat.format(Date(proof.createdAt)) }

    // Zoom state for this page
    val scale = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }

    // Multiplies the current scale by the gesture's zoom factor and clamps the result to 1..5; for
    // example, scale 4 with zoomChange 1.5 gives 6, which clamps to 5. Pan accumulates only while
    // zoomed in. Once the scale falls back to 1, both offsets reset so the image is centered
    // again. The rotation argument is ignored.
    val state =
        rememberTransformableState { zoomChange, panChange, _ ->
            val newScale = (scale.floatValue * zoomChange).coerceIn(1f, 5f)
            scale.floatValue = newScale
            if (newScale > 1f) {
                offsetX.floatValue += panChange.x
                offsetY.floatValue += panChange.y
            } else {
                offsetX.floatValue = 0f
                offsetY.floatValue = 0f
            }
        }

    // The tap detector and the transform handler sit on the full-screen container. The scale and
    // offsets are applied to the image through graphicsLayer, so only the drawing moves and layout
    // stays fixed.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color(0xFFF8FAFC))
                .pointerInput(Unit) {
                    // Double tap toggles between 1 and 2.5. Zooming out also clears the offsets.
                    // Zooming in keeps them, and they are already 0 at scale 1 because every path
                    // back to scale 1 resets them.
                    detectTapGestures(
                        onDoubleTap = {
                            if (scale.floatValue > 1f) {
                                scale.floatValue = 1f
                                offsetX.floatValue = 0f
                                offsetY.floatValue = 0f
                            } else {
                                scale.floatValue = 2.5f
                            }
                        },
                    )
                }.transformable(
                    state = state,
                    canPan = { true },
                ),
    ) {
        // Image
        Image(
            painter =
                rememberAsyncImagePainter(proof.imageUrl ?: proof.imageUri),
            contentDescription = appString(R.string.auto_l10n_a0e09740e452),
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(8.dp)
                    .graphicsLayer(
                        scaleX = scale.floatValue,
                        scaleY = scale.floatValue,
                        translationX = offsetX.floatValue,
                        translationY = offsetY.floatValue,
                    ),
            contentScale = ContentScale.Fit,
        )

        // Bottom bar — photo info
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .background(
                        Brush.verticalGradient(
                            colors =
                                listOf(
                                    Color.Transparent,
                                    Color.Black.copy(alpha = 0.7f),
                                ),
                        ),
                    ).padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // SpaceBetween puts the date on the left and the uploader name on the right. When the
            // name is hidden, only the date remains.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        modifier = Modifier.size(16.dp),
                        painter = hejiPainter(R.drawable.heji_utility_calendar),
                        contentDescription = null,
                        tint = androidx.compose.ui.graphics.Color.Unspecified,
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = dateStr,
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                // The uploader is shown only when the name is non-null and not blank.
                proof.uploadedByName?.let { uploadedBy ->
                    if (uploadedBy.isNotBlank()) {
                        Text(
                            text = uploadedBy,
                            color = Color.White.copy(alpha = 0.8f),
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }

        // Top right action button
        Row(
            modifier = Modifier.align(Alignment.TopEnd).padding(12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The image is loaded from imageUrl, falling back to imageUri when imageUrl is null.
            IconButton(
                onClick = {
                    if (previewProofList.value.size <= 1) {
                        previewTaskId.value = null
                    }

                    scope.launch {
                        // Runs in the caller's scope. The view model reports the outcome through
                        // this callback as a success flag and a message.
                        viewModel.revokePhotoUpload(proof) { success, message ->
                            if (success) {
                                // Removes the proof by id rather than by position, so the right
                                // item goes even if the list was reordered.
                                previewProofList.value =
                                    previewProofList.value.filterNot { it.id == proof.id }
                                // Pulls the index back inside the shrunken list. With 3 proofs at
                                // index 2, one removal leaves lastIndex 1, so the index becomes 1.
                                // An empty list has lastIndex -1, which is raised to 0.
                                previewProofIndex.intValue =
                                    previewProofIndex.intValue.coerceAtMost(previewProofList.value.lastIndex.coerceAtLeast(0))
                                // Closing here covers the case where other proofs were removed
                                // while this revoke was pending.
                                if (previewProofList.value.isEmpty()) {
                                    previewTaskId.value = null
                                }
                            } else {
                                // On failure the view model's message is shown as a short toast
                                // and the list is left unchanged.
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                },
                modifier =
                    Modifier
                        .size(40.dp)
                        .background(Color.Black.copy(alpha = 0.5f), CircleShape),
            ) {
                // The undo icon marks the button as reversing the upload; its description comes
                // from a localized string.
                Icon(
                    Icons.Filled.Undo,
                    contentDescription = appString(R.string.auto_l10n_267eb6438a84),
                    modifier = Modifier.size(20.dp),
                    tint = Color.White,
                )
            }
        }
    }
}
