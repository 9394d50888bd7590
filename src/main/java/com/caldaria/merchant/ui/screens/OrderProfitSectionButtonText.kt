/*
 * Supplies a row button's label as an object that can be passed wherever a Compose RowScope
 * content lambda is expected.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

internal class OrderProfitSectionButtonText(
    private val showAll: Boolean,
    private val orders: List<Order>,
    private val colors: AppColors,
) : @Composable (RowScope) -> Unit {
    @Composable
    override operator fun invoke(scope: RowScope) {
        Text(
        text = if (showAll) appString(R.string.auto_l10n_5d5815647c76) else appString(R.string.auto_l10n_d23d685f2f14, orders.size),
        color = colors.primary,
        fontSize = 14.sp
    )
    }
}
