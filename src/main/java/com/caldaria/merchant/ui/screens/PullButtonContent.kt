/*
 * Draws the inside of a pull button: a download icon and a label, with a small spinner in front
 * while a pull runs. It reads its busy flag from a MutableState it is given, so whoever holds that
 * state (PullDataAction writes a flag of this kind) switches the look.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

/**
 * Holds the theme colors and the busy flag so Content can be called as an extension inside a
 * button's RowScope.
 */
private class PullButtonContent(
    private val colors: AppColors,
    private val isPullingDelegate: MutableState<Boolean>
) {
    @Composable
    @Suppress("FunctionName")
    fun RowScope.Content() {
                        // Reading value during composition subscribes this block, so it recomposes
                        // whenever the flag changes.
                        if (isPullingDelegate.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = colors.textSecondary
                            )
                            // The gap is added only with the spinner, so the idle row starts
                            // directly with the icon.
                            Spacer(modifier = Modifier.width(8.dp))
                        }
                        Icon(
                            Icons.Outlined.CloudDownload,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // The label is chosen by the same flag as the spinner, so the text and the
                        // spinner change together.
                        Text(
                            if (isPullingDelegate.value) appString(R.string.settings_pulling)
                            else appString(R.string.auto_l10n_97d332af0af8)
                        )
    }
}
