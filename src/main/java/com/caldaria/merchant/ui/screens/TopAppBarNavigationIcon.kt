/*
 * Fills the top app bar navigation slot with a single icon button. Clicking it calls the onBack
 * callback passed in by the caller, and its icon is drawn by a shared prebuilt composable lambda.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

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
internal class TopAppBarNavigationIcon(
    private val onBack: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = onBack,
            content = ComposableSingletonsDeliveryDetailScreenKt.lambda_2
        )
    }
}
