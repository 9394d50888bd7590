/*
 * Click handler that marks the current batch as delivered by passing the screen's coroutine scope,
 * context, batch state and back callback to updateDeliveryStatus.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryStatus

import kotlinx.coroutines.CoroutineScope

class MarkDeliveredAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val batch: MutableState<DeliveryBatch?>,
    private val onBack: () -> Unit
) : () -> Unit {
    override fun invoke() {
        updateDeliveryStatus(scope, context, batch, onBack, DeliveryStatus.DELIVERED)
    }
}
