/*
 * Handles the save button. When editing is off it only dismisses. Otherwise it saves the month and
 * day, but only if ReceiptYearSettingsStore.isValid accepts them.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableIntState
import com.caldaria.merchant.utils.ReceiptYearSettingsStore

internal class SaveClickAction(
    private val canEdit: Boolean,
    private val onDismiss: () -> Unit,
    private val onSave: (Int, Int) -> Unit,
    private val monthState: MutableIntState,
    private val dayState: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // An invalid pair falls through, and neither callback runs.
        if (!canEdit) {
            onDismiss()
        } else if (ReceiptYearSettingsStore.isValid(monthState.intValue, dayState.intValue)) {
            onSave(monthState.intValue, dayState.intValue)
        }
    }
}
