/*
 * Renders the restore button's content: a small spinner while restoring is true, otherwise the
 * localized restore text.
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

@Composable
internal fun RowScope.RecycleBinRestoreLabel(
    restoring: MutableState<Boolean>,
) {
    if (isRestoring(restoring)) {
        // The 18dp size and 2dp stroke keep the spinner compact inside the row, in place of the
        // text.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Text(stringResource(R.string.governance_restore))
    }
}
