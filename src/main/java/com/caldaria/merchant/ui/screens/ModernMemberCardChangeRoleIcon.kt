/*
 * Draws the change-role icon of the member card at 18 dp, using the edit drawable tinted with the
 * secondary text color from the passed palette.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors

@Composable
internal fun ModernMemberCardChangeRoleIcon(colors: AppColors) {
    Icon(
        painter = hejiPainter(R.drawable.heji_utility_edit),
        contentDescription = stringResource(R.string.staff_change_role),
        modifier = Modifier.size(18.dp),
        tint = colors.textSecondary
    )
}
