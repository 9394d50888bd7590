/*
 * Draws the remove icon of the member card, using the delete drawable at 18 dp tinted with the
 * palette's error color and described by the staff remove string.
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
internal fun ModernMemberCardRemoveIcon(colors: AppColors) {
    Icon(
        painter = hejiPainter(R.drawable.heji_utility_delete),
        contentDescription = stringResource(R.string.staff_remove),
        modifier = Modifier.size(18.dp),
        tint = colors.error
    )
}
