/*
 * Builds the delivery detail list by adding items to a LazyListScope, handing shared MutableState
 * holders to seven section composables so that a change made in one section is seen by the others
 * and by this builder. Sections one to six are always added. The photo section and the action
 * button depend on the batch status and the photo list, which are read each time the list content
 * is built.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.ui.components.DeliveryPhoto
import kotlinx.coroutines.CoroutineScope

/**
 * Holds references to state holders supplied by the caller and creates no state of its own, so any
 * section writing to a holder updates the caller's state directly.
 */
internal class DeliveryDetailLazyContent(
    private val batch: MutableState<DeliveryBatch>,
    private val editingRemarks: MutableState<String>,
    private val showEditRemarksDialog: MutableState<Boolean>,
    private val showPhotoDialog: MutableState<Boolean>,
    private val selectedProofIndex: MutableState<Int?>,
    private val editingItemIndex: MutableState<Int?>,
    private val editingQuantity: MutableState<String>,
    private val deliveryPhotos: MutableState<List<DeliveryPhoto>>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onBack: () -> Unit
) : Function1<LazyListScope, Unit> {
    /**
     * Adds one item per section in a fixed order, so a section's position in the list follows the
     * order of these calls.
     */
    override fun invoke(listScope: LazyListScope) {
        listScope.item {
            DeliveryDetailSection1(batch)
        }
        listScope.item {
            DeliveryDetailSection2(batch)
        }
        listScope.item {
            DeliveryDetailSection3(batch)
        }
        listScope.item {
            DeliveryDetailSection4(batch, editingRemarks, showEditRemarksDialog)
        }
        listScope.item {
            DeliveryDetailSection5(batch, showPhotoDialog, selectedProofIndex)
        }
        listScope.item {
            DeliveryDetailSection6(batch, editingItemIndex, editingQuantity)
        }
        // The photo section appears when there are photos or the batch is in progress. For
        // example, a delivered batch with no photos skips it, while an in-progress batch with no
        // photos still shows it.
        if (deliveryPhotos.value.isNotEmpty() || batch.value.deliveryStatus == DeliveryStatus.IN_PROGRESS) {
            listScope.item {
                DeliveryDetailSection7(deliveryPhotos)
            }
        }
        // This item is always added, but for any status other than IN_PROGRESS it draws nothing.
        listScope.item {
            if (batch.value.deliveryStatus == DeliveryStatus.IN_PROGRESS) {
                // A new DeliveryStatusActionClick is built on each composition, always from the
                // same scope, context, batch and onBack.
                Button(
                    onClick = DeliveryStatusActionClick(
                        scope,
                        context,
                        batch,
                        onBack
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    DeliveryActionButtonLabel()
                }
            }
        }
    }
}
