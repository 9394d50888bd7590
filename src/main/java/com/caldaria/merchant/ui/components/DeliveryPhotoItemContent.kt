/*
 * Draws one photo thumbnail for a lazy list row: a 100 dp rounded, bordered box showing the image,
 * loaded asynchronously and cropped to fill the box. Tapping the image runs a SelectPhotoAction,
 * which records the photo's position, opens the viewer and notifies onPhotoClicked. The corner
 * button runs a DeletePhotoAction with the same photo. The row's photo is read from items, but its
 * selected index is looked up in photos by equality, so a photo missing from photos yields an
 * index of -1.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal class DeliveryPhotoItemContent(
    private val items: List<DeliveryPhoto>,
    private val context: Context,
    private val photos: List<DeliveryPhoto>,
    private val onPhotoClicked: (Int) -> Unit,
    private val selectedPhotoIndex: MutableState<Int>,
    private val showImageViewer: MutableState<Boolean>,
    private val onPhotoDeleted: (DeliveryPhoto) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws IndexOutOfBoundsException if index falls outside items.
        val photo = items[index]
        // Clipping before the border keeps the image inside the same 8 dp rounded corners that the
        // border draws.
        Box(
            modifier =
                Modifier
                    .size(100.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, Color.LightGray, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            AsyncImage(
                model =
                    ImageRequest
                        .Builder(context)
                        .data(Uri.parse(photo.uri))
                        .crossfade(true)
                        .build(),
                contentDescription = appString(R.string.auto_l10n_8e55e8015416),
                modifier =
                    Modifier
                        .fillMaxSize()
                        .clickable(
                            onClick =
                                SelectPhotoAction(
                                    photos,
                                    photo,
                                    onPhotoClicked,
                                    selectedPhotoIndex,
                                    showImageViewer,
                                ),
                        ),
                contentScale = ContentScale.Crop,
            )
            // Small delete button in the top-right corner of the thumbnail
            IconButton(
                onClick = DeletePhotoAction(onPhotoDeleted, photo),
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .size(24.dp)
                        .background(Color.Black.copy(alpha = 0.5f), CircleShape),
            ) {
                // The white tint on the half-transparent black circle keeps the close mark visible
                // over both light and dark photos.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null,
                    tint = Color.White,
                )
            }
        }
    }
}
