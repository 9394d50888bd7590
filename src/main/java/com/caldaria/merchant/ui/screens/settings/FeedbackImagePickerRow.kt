/*
 * Fills a lazy row with one thumbnail per selected image URI, then adds a picker item after them.
 * Each thumbnail is a rounded 84 dp tile with a small close badge in its top-right corner. The
 * selected list lives in shared mutable state that the caller owns, and that same state is handed
 * to both the badge action and the picker item. The row therefore shows whatever that state holds
 * at the time this lambda runs.
 */
package com.caldaria.merchant.ui.screens.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

private class FeedbackImagePickerRow(
    private val selectedImages: MutableState<List<Uri>>,
    private val fieldBg: Color,
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val hintColor: Color,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // The list is read once, so the item count and the indexing below use the same list. For
        // example, with 2 URIs the count is 2 and idx is only 0 or 1.
        val list = selectedImages.value
        lazyRow.items(
            count = list.size,
        ) { idx ->
            val uri = list[idx]
            // The clip comes before the background, so the fill stays inside the 14 dp rounded
            // corners.
            Box(
                modifier =
                    Modifier
                        .size(84.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(fieldBg),
            ) {
                // Crop scaling fills the whole tile and cuts off any overflow instead of leaving
                // empty bars. The null description means accessibility services do not announce
                // the thumbnail.
                Image(
                    painter = rememberAsyncImagePainter(uri),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // The 20 dp circular badge sits 4 dp in from the top-right corner. Its black fill
                // at 55% alpha keeps the white icon visible over any picture. A click runs a
                // RemoveImageAction built from this uri and the shared list.
                Box(
                    modifier =
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.dp)
                            .size(20.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.55f))
                            .clickable(onClick = RemoveImageAction(uri, selectedImages)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = appString(R.string.delete),
                        tint = Color.White,
                        modifier = Modifier.size(12.dp),
                    )
                }
            }
        }
        // The add-image slot is offered until three images are selected
        if (selectedImages.value.size < 3) {
            // When three images are selected this item is skipped, so the row shows exactly three
            // tiles.
            lazyRow.item {
                FeedbackImagePickerItem(
                    fieldBg = fieldBg,
                    imagePickerLauncher = imagePickerLauncher,
                    hintColor = hintColor,
                    selectedImages = selectedImages,
                )
            }
        }
    }
}
