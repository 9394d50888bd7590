/*
 * Shows the yearly standard string as a small 11sp label in the theme's primary colour, with its
 * own 10dp horizontal and 5dp vertical padding so it can sit as a compact tag.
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

@Composable
internal fun FeaturedProfessionalStandardText(colors: AppColors) {
    Text(
        text = stringResource(R.string.subscription_yearly_standard),
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        color = colors.primary,
        fontSize = 11.sp
    )
}
