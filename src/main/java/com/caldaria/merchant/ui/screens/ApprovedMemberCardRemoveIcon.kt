/*
 * Draws the remove action icon for an approved member card from the delete drawable, tinted with
 * the theme error color.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors

@Composable
private fun ApprovedMemberCardRemoveIcon(themeColors: AppColors) {
    // No size modifier is set, so this icon keeps whatever default size Icon chooses.
    Icon(
        painter = hejiPainter(R.drawable.heji_utility_delete),
        contentDescription = stringResource(R.string.staff_remove),
        tint = themeColors.error
    )
}
