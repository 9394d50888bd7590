/*
 * Renders one frame of the before/after comparison inside an animated content scope. It picks the
 * visible stage's photo list, clamps the shared pair index into it, and hands the photo and the
 * toggle and open actions to AnimatedComparisonImage. Index and stage live in the state holders
 * passed in, so the actions change them and recomposition shows the result.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.caldaria.merchant.data.model.AgriServicePhoto

internal class PhotoPairContent(
    private val beforePhotos: List<AgriServicePhoto>,
    private val afterPhotos: List<AgriServicePhoto>,
    private val pairCount: Int,
    private val pairIndexDelegate: MutableIntState,
    private val stageDelegate: MutableState<CompareStage>,
    private val onImageClick: (List<AgriServicePhoto>, Int) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        visibleStage: CompareStage
    ) {
        val photos = if (visibleStage == CompareStage.BEFORE) beforePhotos else afterPhotos
        val rawPairIndex = pairIndexDelegate.intValue
        // The flag is false whenever either list is empty.
        val hasBothStages = beforePhotos.isNotEmpty() && afterPhotos.isNotEmpty()
        // Clamp to the photos of the visible stage, which may have fewer entries than pairCount.
        val maxIndex = (photos.size - 1).coerceAtLeast(0)
        // Example: a raw index of 4 with three photos gives maxIndex 2 and actualIndex 2. With no
        // photos both are 0, and getOrNull returns null.
        val actualIndex = rawPairIndex.coerceIn(0, maxIndex)
        val image = photos.getOrNull(actualIndex)
        AnimatedComparisonImage(
            selectedStage = visibleStage,
            photo = image,
            pairIndex = pairIndexDelegate.intValue,
            pairCount = pairCount,
            hasBothStages = hasBothStages,
            onToggleStage = remember { StageToggleAction(stageDelegate) },
            onOpenPhoto = OpenPhotoAction(
                photos,
                onImageClick,
                actualIndex
            )
        )
    }
}
