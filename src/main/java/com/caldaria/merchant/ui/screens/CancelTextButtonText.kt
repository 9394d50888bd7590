/*
 * Emits cancel text for a text button, using the same warehouse_cancel string as
 * CancelOutlinedButtonText and CancelTextButtonLabel.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

object CancelTextButtonText {
    /**
     * Usable only inside a RowScope, since invoke extends it.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(appString(R.string.warehouse_cancel))
    }
}
