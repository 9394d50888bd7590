/*
 * Renders the repair button's content, showing a small progress spinner while the shared repairing
 * flag is set and the localized repair label otherwise.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R

internal class InventoryRepairLabel(
    private val repairing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reading the state during composition makes this content recompose whenever the repairing
        // flag flips.
        if (repairing.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
        } else {
            Text(text = stringResource(R.string.governance_safe_repair))
        }
    }
}
