/*
 * Renders the top customers from the profit result. A tap stores that customer in state the caller
 * owns, replacing any earlier selection.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ProfitTopCustomersContent(
    private val profitData: ProfitDataResult,
    private val selectedCustomerStat: MutableState<CustomerStat?>,
) : @Composable (() -> Unit) {
    @Composable
    override operator fun invoke() {
        TopCustomersSection(
            profitData.topCustomers,
            onCustomerClick = { selectedCustomerStat.value = it }
        )
    }
}
