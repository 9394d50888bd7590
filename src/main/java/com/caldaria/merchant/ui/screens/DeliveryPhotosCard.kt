/*
 * Shows a photo picker inside a card and keeps the selected delivery photos in state owned by the
 * caller. Picking appends new photos and deleting removes them. Each change assigns a new list
 * rather than mutating the old one, so Compose sees the state change and recomposes.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.ui.components.DeliveryPhoto
import com.caldaria.merchant.ui.components.DeliveryPhotoPicker

import java.util.Date

class DeliveryPhotosCard(
    private val deliveryPhotos: MutableState<List<DeliveryPhoto>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            DeliveryPhotoPicker(
                photos = deliveryPhotos.value,
                onPhotosSelected = remember {
                    { newPhotoUris: List<String> ->
                        // Each newly picked photo is stamped with the current time
                        deliveryPhotos.value = deliveryPhotos.value + newPhotoUris.map { DeliveryPhoto(it, Date()) }
                    }
                },
                onPhotoDeleted = remember {
                    { photoToDelete: DeliveryPhoto ->
                        deliveryPhotos.value = deliveryPhotos.value.filter { it != photoToDelete }
                    }
                }
            )
        }
    }
}
