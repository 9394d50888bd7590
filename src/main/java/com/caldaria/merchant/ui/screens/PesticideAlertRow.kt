/*
 * Draws one Compose row that warns about pesticide products that have expired or will expire soon,
 * as a composable lambda object built from counts worked out elsewhere. Both the icon colour and
 * the text depend on those two counts. The text begins with the pesticideExpiryAlert string and
 * then adds localized count phrases.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

private class PesticideAlertRow(
    private val expiredPesticideProductCount: Int,
    private val colors: AppColors,
    private val pesticideExpiryAlert: String,
    private val context: Context,
    private val expiringPesticideProductCount: Int
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Outlined.Schedule,
                contentDescription = null,
                tint = if (expiredPesticideProductCount > 0) colors.error else colors.warning
            )
            Text(
                text = buildString {
                    append(pesticideExpiryAlert)
                    // A count phrase is added only when its count is above zero, so zero or
                    // negative counts add nothing after the prefix.
                    if (expiredPesticideProductCount > 0) append(
                        context.getString(
                            R.string.pesticide_expired_products, expiredPesticideProductCount
                        )
                    )
                    // The separator appears only when both phrases are present. For example,
                    // expired 2 and expiring 0 gives the prefix and the expired phrase, with no
                    // separator.
                    if (expiredPesticideProductCount > 0 && expiringPesticideProductCount > 0) append(" · ")
                    if (expiringPesticideProductCount > 0) append(
                        context.getString(
                            R.string.pesticide_expiring_products, expiringPesticideProductCount
                        )
                    )
                },
                color = colors.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
