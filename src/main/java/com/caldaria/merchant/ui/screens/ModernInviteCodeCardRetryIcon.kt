/*
 * Draws the retry icon of the invite code card, using the refresh drawable tinted with the
 * secondary text color and fixed at 18 dp.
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
internal fun ModernInviteCodeCardRetryIcon(colors: AppColors) {
    Icon(
        painter = hejiPainter(R.drawable.heji_utility_refresh),
        contentDescription = stringResource(R.string.retry),
        modifier = Modifier.size(18.dp),
        tint = colors.textSecondary
    )
}
