/*
 * Supplies the filled close icon as a composable lambda object, drawn at a fixed 18 dp and tinted
 * with the tertiary text color, so it fits any @Composable () -> Unit slot.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

internal class CloseIconContent(private val colors: AppColors) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The description comes from the close string resource, so screen readers announce the
        // icon.
        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close), modifier = Modifier.size(18.dp), tint = colors.textTertiary)
    }
}
