/*
 * Fills the top app bar action slot as a RowScope composable: a single icon button that sets the
 * shared flag for showing the status dialog.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress(
    "NOTHING_TO_INLINE",
    "ReplaceGetOrSet",
    "unused",
    "UNUSED_PARAMETER",
    "UNCHECKED_CAST",
    "UNUSED_ANONYMOUS_PARAMETER",
    "CAST_NEVER_SUCCEEDS",
    "RimeRawStringWrongTrimIndent",
    "LocalVariableName",
    "LocalVariableName"
)
internal class TopAppBarActions(
    private val showStatusDialog: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(`$this$TopAppBar`: RowScope) {
        // The button's icon comes from a shared prebuilt composable lambda. The RowScope receiver
        // is not used.
        IconButton(
            onClick = {
                showStatusDialog.value = true
            },
            content = ComposableSingletonsDeliveryDetailScreenKt.lambda_3
        )
    }
}
