/*
 * Shows the inv_note string resource in the secondary text colour of the passed AppColors, leaving
 * size and style to the Text defaults.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

@Suppress("DuplicatedCode")
@Composable
internal fun InventoryNoteText(colors: AppColors) {
    Text(
        text = stringResource(R.string.inv_note),
        color = colors.textSecondary,
    )
}
