/*
 * Renders each filtered order as a clickable row in a lazy list, with receipt-year info computed
 * from the full order list. The class is itself a function on LazyListScope, so it can be passed
 * where list content is expected. Tapping a row calls onDismiss before navigating to that order's
 * detail route.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.ReceiptYearCalculator
import com.caldaria.merchant.utils.ReceiptYearSettingsStore

internal class CustomerOrdersLazyContent(
    private val filteredOrders: List<Order>,
    private val allOrders: List<Order>,
    private val colors: AppColors,
    private val onDismiss: () -> Unit,
    private val navController: NavController
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // With no key given, rows are keyed by position, and an empty filtered list emits no rows.
        lazyListScope.items(
            count = filteredOrders.size,
            key = null,
            contentType = { null }
        ) { index ->
            val order = filteredOrders[index]
            val scope = ReceiptYearSettingsStore.current
            // Receipt numbering depends on every order, not only the filtered ones
            val receiptYears = remember(allOrders, scope) {
                // Each row keeps its own remembered result, recomputed only when allOrders or
                // scope changes.
                ReceiptYearCalculator.calculate(allOrders)
            }
            CustomerOrderItem(
                order = order,
                receiptYearInfo = receiptYears[order.id],
                colors = colors,
                onClick = {
                    onDismiss()
                    navController.navigate("order_detail/${order.id}")
                }
            )
        }
    }
}
