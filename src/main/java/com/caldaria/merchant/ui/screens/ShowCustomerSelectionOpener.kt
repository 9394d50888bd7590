/*
 * Zero-argument callback that sets the shared customer-selection flag to true; calling it while
 * the flag is already true leaves it true.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class ShowCustomerSelectionOpener(
    showCustomerSelectionState: MutableState<Boolean>
) : () -> Unit {
    private var showCustomerSelection by showCustomerSelectionState

    override fun invoke() {
        showCustomerSelection = true
    }
}
