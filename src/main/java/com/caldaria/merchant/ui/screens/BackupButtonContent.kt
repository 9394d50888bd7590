/*
 * Draws the inside of a backup button row: an optional small spinner, a cloud upload icon and a
 * text label. The isCreatingBackup state is read through readCreatingBackup twice, once to decide
 * the spinner and once to pick the label string, so both change together when the state flips.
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

private class BackupButtonContent(
    private val colors: AppColors,
    private val isCreatingBackup: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        // The spinner and its 8dp gap appear only in the creating state, placed ahead of the icon.
        if (readCreatingBackup(isCreatingBackup)) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = colors.info)
            Spacer(modifier = Modifier.width(8.dp))
        }
        // A null content description leaves the icon out of accessibility announcements.
        Icon(Icons.Outlined.CloudUpload, null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            stringResource(
                if (readCreatingBackup(isCreatingBackup)) R.string.settings_creating_backup else R.string.settings_create_backup
            )
        )
    }
}
