/*
 * Shows an error-styled inline notice for a cross-device load failure, putting the given message
 * into a formatted string resource.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R

internal class GovernanceNoticeItem(
    private val message: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        GovernanceInlineNotice(
            text = stringResource(R.string.governance_cross_device_load_failed, message),
            isError = true,
        )
    }
}
