/*
 * Renders a small label with the localized delivered status, in the theme's success color, as
 * composable content.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

internal class DeliveredStatusLambda(
    private val colors: AppColors
) : @Composable (() -> Unit){
    @Composable
    override fun invoke() {
        Text(
            text = appString(R.string.delivery_status_delivered),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = colors.success,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
