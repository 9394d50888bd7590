/*
 * Builds one row of a lazy delivery list. For the given index, it reads the record, works out
 * whether the record starts or ends the timeline, and shows it as a timeline card. Opening the
 * card goes through a navigation callback bound to that record. Image previews write into the
 * shared preview list and index states.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.navigation.NavController
import com.caldaria.merchant.data.model.Product
import java.text.SimpleDateFormat

class ItemsIndexedItemLambda(
    private val items: List<DeliveryRecordEntry>,
    private val productsById: Map<String, Product?>,
    private val filteredEntries: List<DeliveryRecordEntry>,
    private val formatter: SimpleDateFormat,
    private val navController: NavController,
    private val previewUris: MutableState<List<Uri>?>,
    private val previewIndex: MutableIntState
) : @Composable (LazyItemScope.(Int) -> Unit){
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val isFirst = index == 0
        // The last row is judged against filteredEntries, not items, so the two lists must line
        // up. With five entries, only index 4 is marked last.
        val isLast = index == filteredEntries.lastIndex
        // The open callback is rebuilt on each recomposition, while the preview callback is
        // remembered.
        DeliveryTimelineCard(
            record = item,
            productsById = productsById,
            isFirst = isFirst,
            isLast = isLast,
            formatter = formatter,
            onOpen = OpenRecordLambda(navController, item),
            onPreviewImages = remember { PreviewImagesLambda(previewUris, previewIndex) }
        )
    }
}
