/*
 * Confirm callback for the status dialog. It passes the currently selected status to
 * updateDeliveryStatus along with the shared scope, context, batch and back callback, then hides
 * the dialog.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryStatus
import kotlinx.coroutines.CoroutineScope

internal class UpdateStatusConfirmAction(
    private val selectedStatus: MutableState<DeliveryStatus>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val batch: MutableState<DeliveryBatch>,
    private val onBack: () -> Unit,
    private val showStatusDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // selectedStatus is read when the callback is invoked, not when it is constructed, so the
        // latest choice stored by SelectStatusAction is the one used. The dialog is hidden right
        // after this call returns.
        updateDeliveryStatus(scope, context, batch, onBack, selectedStatus.value)
        showStatusDialog.value = false
    }
}
