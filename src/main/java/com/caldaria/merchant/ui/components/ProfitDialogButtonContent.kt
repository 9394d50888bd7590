/*
 * Composable callable that draws a button with fixed label text, and a click on it sets the shared
 * Boolean state to false.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class ProfitDialogButtonContent(
    private val showProfitDialogState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The click handler is remembered once, without keys.
        Button(onClick = remember {
            // The action holds the state object itself, not a copied value, so each click writes
            // into that same object.
            HideProfitDialogAction(showProfitDialogState)
        }) {
            // The label size is set to 11 sp.
            Text(text = "查看详情", fontSize = androidx.compose.ui.unit.TextUnit(11.0f, androidx.compose.ui.unit.TextUnitType.Sp))
        }
    }
}
