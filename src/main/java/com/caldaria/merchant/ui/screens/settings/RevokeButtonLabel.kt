/*
 * Builds the content of a remote-logout button. While the shared revoking flag is true it shows a
 * small spinner, and otherwise it shows the localized logout text.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R

internal fun RevokeButtonLabel(
    revoking: MutableState<Boolean>
): @Composable RowScope.() -> Unit = {
        if (revoking.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.onError,
                strokeWidth = 2.dp
            )
        } else {
            Text(stringResource(R.string.governance_remote_logout))
        }
}
