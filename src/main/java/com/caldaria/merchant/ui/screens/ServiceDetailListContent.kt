/*
 * Fills a LazyColumn with the parts of one service case in a fixed order: a header, a photo viewer
 * section, a summary, one card per active record, and a release footer. Its MutableState fields
 * are state owned by the caller and shared with the rest of the screen. The header gets the
 * delete-confirm flag and the viewer section gets the photo and page state. Each record card
 * writes the chosen record or photos into the matching state through its click callbacks. Invoke
 * it with the LazyListScope receiver of a LazyColumn content block.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.AgriServicePhoto
import com.caldaria.merchant.data.model.AgriServiceRecord

private class ServiceDetailListContent(
    private val case: AgriServiceCase,
    private val navController: NavController,
    private val context: Context,
    private val showDeleteConfirm: MutableState<Boolean>,
    private val viewerPhotos: MutableState<List<AgriServicePhoto>?>,
    private val viewerPage: MutableIntState,
    private val photoEditorRecordId: MutableState<String?>,
    private val editingRecord: MutableState<AgriServiceRecord?>,
    private val deletingRecord: MutableState<AgriServiceRecord?>,
    private val outboundRecord: MutableState<AgriServiceRecord?>
) : Function1<LazyListScope, Unit> {
    override operator fun invoke(LazyColumn: LazyListScope) {
        LazyColumn.item {
            ServiceHeaderContent(
                case = case,
                navController = navController,
                context = context,
                showDeleteConfirm = showDeleteConfirm
            )
        }
        LazyColumn.item {
            ServiceViewerContent(case = case, viewerPhotos = viewerPhotos, viewerPage = viewerPage)
        }
        LazyColumn.item {
            ServiceSummaryContent(case = case)
        }
        // Sorts a copy in ascending serviceTime order; sortedBy is stable, so records with equal
        // times keep their activeRecords order.
        val records = case.activeRecords.sortedBy { it.serviceTime }
        // ServiceRecordKey derives each item's key from its record, so Compose keeps a card's
        // state with its record when the order changes.
        LazyColumn.items(
            items = records,
            key = ::ServiceRecordKey
        ) { record ->
            Box(
                modifier = Modifier
                    .background(AgriBg)
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.TopStart
            ) {
                /**
                 * The photo-click lambda is remembered per item, while the other callbacks are
                 * rebuilt on each recomposition and capture this item's record.
                 */
                TimelineRecordCard(
                    record = record,
                    onPhotoClick = remember { TimelinePhotoClickLambda(viewerPhotos, viewerPage) },
                    onEditPhotos = PhotoEditorClick(record, photoEditorRecordId),
                    onEditRecord = EditRecordClick(record, editingRecord),
                    onDeleteRecord = DeleteRecordClick(record, deletingRecord),
                    onOutboundRecord = { setOutboundRecord(outboundRecord, record) }
                )
            }
        }
        LazyColumn.item {
            AppReleaseFooter()
        }
    }
}
