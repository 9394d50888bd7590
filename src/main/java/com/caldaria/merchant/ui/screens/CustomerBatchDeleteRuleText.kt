/*
 * Renders the localized batch-delete rule as small text in the theme's secondary color, with 10 dp
 * of padding on every side.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

/**
 * The caller passes in the theme colors, so the text follows whichever palette the calling screen
 * uses.
 */
@Composable
internal fun BatchDeleteRuleText(
    colors: AppColors
) {
    Text(
        text = stringResource(R.string.customer_batch_delete_rule),
        fontSize = 12.sp,
        color = colors.textSecondary,
        modifier = Modifier.padding(10.dp)
    )
}
