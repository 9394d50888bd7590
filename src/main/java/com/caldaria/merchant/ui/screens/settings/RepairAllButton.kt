/*
 * Builds the lazy-list item with the full-width repair-all button. A click goes to a
 * ConfirmAllClick built over the confirmAll state, which is remembered so one instance lasts
 * across recompositions. The button is disabled, and drawn in GovernanceLine, while isRepairing
 * reports a repair in progress.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.data.api.InventoryHealthResult

/**
 * data only feeds the label's count. Whether the button is enabled depends on repairing alone, so
 * it stays clickable even when no issue can be auto-repaired.
 */
internal fun RepairAllButton(
    confirmAll: MutableState<Boolean>,
    repairing: MutableState<Boolean>,
    data: InventoryHealthResult
): @Composable LazyItemScope.() -> Unit = {
        Button(
            onClick = remember { ConfirmAllClick(confirmAll) },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = !isRepairing(repairing),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = GovernanceGreen,
                disabledContainerColor = GovernanceLine
            ),
            content = RepairButtonLabel(data)
        )
}
