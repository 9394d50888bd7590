/*
 * Callback bound to a single status when it is constructed; invoking it stores that status in the
 * shared selected-status state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.DeliveryStatus

internal class SelectStatusAction(
    private val status: DeliveryStatus,
    private val selectedStatus: MutableState<DeliveryStatus>
) : () -> Unit {
    override fun invoke() {
        selectedStatus.value = status
    }
}
