/*
 * Renders the bold label of a featured plan's choose button inside a Row, switching both its
 * wording and its colour on canSelect.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

@Composable
internal fun RowScope.FeaturedProfessionalChoosePlanText(
    canSelect: Boolean,
    colors: AppColors
) {
    // When canSelect is false, the downgrade-disabled string is shown in textSecondary so the
    // label reads as inactive; when true, the view-plans string uses textOnPrimary.
    Text(
        text = if (canSelect) stringResource(R.string.subscription_reminder_view_plans)
        else stringResource(R.string.sub_redesign_downgrade_disabled),
        color = if (canSelect) colors.textOnPrimary else colors.textSecondary,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
    )
}
