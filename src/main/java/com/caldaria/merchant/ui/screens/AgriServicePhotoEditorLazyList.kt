/*
 * Builds the content of a LazyColumn for the photo editor: one bordered card per photo that is not
 * marked deleted, then one trailing item holding the editor's action controls. Each call reads the
 * current list from the shared allPhotos state. That same state object, along with the pick
 * launchers and the replacingPhotoId state, is passed down unchanged to the photo cards and the
 * actions. So edits made there change the list that the next invocation renders.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.AgriServicePhoto
import com.caldaria.merchant.data.model.AgriServiceRecord

private class AgriServicePhotoEditorLazyList(
        private val allPhotos: androidx.compose.runtime.MutableState<List<AgriServicePhoto>>,
        private val record: AgriServiceRecord,
        private val replacePhoto: androidx.activity.compose.ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, android.net.Uri?>,
        private val replacingPhotoId: androidx.compose.runtime.MutableState<String?>,
        private val serviceCase: AgriServiceCase,
        private val addPhotos: androidx.activity.compose.ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, List<android.net.Uri>>,
        private val context: android.content.Context,
        private val scope: kotlinx.coroutines.CoroutineScope
    ) : Function1<LazyListScope, Unit> {
        override fun invoke(`$this$LazyColumn`: LazyListScope) {
            // Deleted photos stay in allPhotos and are only skipped here, so every index used
            // below points into visiblePhotos, not into allPhotos.
            val visiblePhotos = getAllPhotos(allPhotos).filter { !it.isDeleted }
            val stableKeyLambda = AgriServicePhotoKey
            val itemCount = visiblePhotos.size
            // Keys come from the photo itself rather than its position, so a card keeps its item
            // identity when earlier photos are deleted or added.
            val keyLambda = { i: Int -> stableKeyLambda(visiblePhotos[i]) }
            val arg = keyLambda
            val itemsArg = itemCount
            // A null content type puts every photo card in a single reuse group.
            val contentTypeLambda = { _: Int -> null }
            `$this$LazyColumn`.items(itemsArg, key = arg, contentType = contentTypeLambda) { index ->
                val photo = visiblePhotos[index]
                // Photos without a stage fall back to one derived from the record type
                val stage = if (photo.stage == "UNSPECIFIED") {
                    // Example: an UNSPECIFIED photo on a record whose type equals this literal
                    // gets BEFORE, and on any other record type it gets AFTER; the photo object
                    // itself is not changed, the value only travels as fallbackStage.
                    if (record.type == "初次服务") "BEFORE" else "AFTER"
                } else {
                    photo.stage
                }
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, AgriLine)
                ) {
                    AgriServicePhotoEditorPhotoCard(
                        photo = photo,
                        allPhotos = allPhotos,
                        fallbackStage = stage,
                        replacePhoto = replacePhoto,
                        replacingPhotoId = replacingPhotoId
                    )
                }
                Unit
            }
            // The actions item is always added last, even when every photo is deleted and the list
            // above is empty.
            `$this$LazyColumn`.item {
                AgriServicePhotoEditorActions(serviceCase, allPhotos, addPhotos, context, scope, record)
            }
        }

        private fun getAllPhotos(state: androidx.compose.runtime.MutableState<List<AgriServicePhoto>>): List<AgriServicePhoto> = state.value
    }
