/*
 * Draws the inside of a sync button: an upload icon and a label, with a spinner in front while a
 * sync runs. It has the same layout as PullButtonContent, but the spinner uses colors.success
 * instead of colors.textSecondary. Its busy flag comes from a MutableState given by the caller;
 * SyncDataAction writes a flag of this kind, and any change recomposes this content.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudUpload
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
 * Bundles the colors and the flag so Content can run as an extension inside a button's RowScope.
 */
private class SyncButtonContent(
    private val colors: AppColors,
    private val isSyncingDelegate: MutableState<Boolean>
) {
    @Composable
    @Suppress("FunctionName")
    fun RowScope.Content() {
                        if (isSyncingDelegate.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = colors.success
                            )
                            // The spacer appears only with the spinner, so the idle layout has no
                            // leading gap.
                            Spacer(modifier = Modifier.width(8.dp))
                        }
                        Icon(
                            Icons.Outlined.CloudUpload,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // The same flag picks the label, which keeps the text in step with the
                        // spinner.
                        Text(
                            if (isSyncingDelegate.value) {
                                appString(R.string.auto_l10n_d9080e5c4ca7)
                            } else {
                                appString(R.string.auto_l10n_963764463c83)
                            }
                        )
    }
}
