/*
 * Draws an edit-drawable icon tinted with the theme success color, labelled for accessibility with
 * the staff request change string.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors

@Composable
private fun ApprovedMemberCardEditIcon(themeColors: AppColors) {
    // This uses the same drawable as the change-role icon, so only the description and tint tell
    // the two actions apart.
    Icon(
        painter = hejiPainter(R.drawable.heji_utility_edit),
        contentDescription = stringResource(R.string.staff_request_change),
        tint = themeColors.success
    )
}
