/*
 * Draws the change-role action icon for an approved member card, using the edit drawable with a
 * secondary text tint and a localized description.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors

@Composable
private fun ApprovedMemberCardChangeRoleIcon(themeColors: AppColors) {
    Icon(
        painter = hejiPainter(R.drawable.heji_utility_edit),
        contentDescription = stringResource(R.string.staff_change_role),
        tint = themeColors.textSecondary
    )
}
