/*
 * Adds a reset icon to the print settings top bar. Tapping it sets the shared showReset state to
 * true through ShowResetClick.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

@Composable
internal fun RowScope.PrintSettingsTopBarActions(family: MutableState<PrinterFamily?>, showReset: MutableState<Boolean>) {
    // The reset action is only offered on the family overview, not inside a family
    if (family.value == null) {
        // remember creates the handler once while this branch stays in composition. It is not
        // keyed, so it keeps the showReset state it first received.
        IconButton(onClick = remember { ShowResetClick(showReset) }) {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = appString(R.string.auto_l10n_0eacd607f321)
            )
        }
    }
}
