/*
 * Draws a raised card holding a full-width sync button that starts a diagnostics sync. The caller
 * owns the syncing, message and refreshKey state holders, and the scope and snackbar. This code
 * only reads syncing.value, to pick the button's content and whether it is enabled. The holders
 * are handed to syncDiagnostics as they are. Because syncing is read during composition, a change
 * to its value redraws the button.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppTheme
import kotlinx.coroutines.CoroutineScope

@Composable
fun SyncDiagnosticsSurface(
    online: Boolean,
    syncing: MutableState<Boolean>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    message: MutableState<String?>,
    refreshKey: MutableIntState,
) {
    // Only a shadow gives the card its lift, since tonal elevation is zero and the background
    // comes from the theme.
    Surface(color = AppTheme.colors.cardBackground, tonalElevation = 0.dp, shadowElevation = 8.dp) {
        // Tapping hands every state holder to syncDiagnostics. The button is enabled only when
        // online and not already syncing, so repeat taps cannot start a second run while syncing
        // is true. Going offline also greys it out with GovernanceLine.
        Button(
            onClick = { syncDiagnostics(scope, syncing, snackbar, message, refreshKey) },
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp).height(52.dp),
            enabled = !syncing.value && online,
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = GovernanceGreen,
                disabledContainerColor = GovernanceLine,
                disabledContentColor = androidx.compose.ui.graphics.Color(0xFF71807A),
            ),
        ) {
            // While syncing, a small white spinner takes the place of the sync icon, at a similar
            // size, so the label stays where it is.
            if (syncing.value) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = androidx.compose.ui.graphics.Color.White, strokeWidth = 2.dp)
            } else {
                // An Unspecified tint leaves the drawable's own colours untouched and does not
                // recolour it to the content colour.
                Icon(
                    hejiPainter(R.drawable.heji_utility_sync),
                    contentDescription = null,
                    modifier = Modifier.size(27.dp),
                    tint = androidx.compose.ui.graphics.Color.Unspecified,
                )
            }
            Spacer(Modifier.width(8.dp))
            // The label switches between the syncing and sync-now strings on the same flag as the
            // icon.
            Text(
                if (syncing.value) stringResource(R.string.governance_syncing)
                else stringResource(R.string.governance_sync_now),
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
