/*
 * Renders the top products list from the profit result and holds no state or callbacks.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.Composable

internal class ProfitTopProductsContent(
    private val profitData: ProfitDataResult,
) : @Composable (() -> Unit) {
    @Composable
    override operator fun invoke() {
        TopProductsSection(profitData.topProducts)
    }
}
