package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SyncErrorItem(
    private val message: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Passes isError true, so this uses the error notice style.
        GovernanceInlineNotice(
            text = message,
            isError = true,
        )
    }
}
