/*
 * A label whose text switches on the shared editing state, the same state ConfirmUnitInput reads
 * to choose between adding and editing.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.utils.appString
import com.caldaria.merchant.R

internal class UnitManagerEditingLabel(private val editingValueState: MutableState<String?>) {
    @Composable
    operator fun invoke() {
        Text(
            text = if (editingValueState.editingValue() == null) {
                // Null means no unit is being edited, which is the add case in ConfirmUnitInput.
                appString(R.string.auto_l10n_90ac507ad179)
            } else {
                appString(R.string.auto_l10n_84873891e47c)
            },
        )
    }
}
