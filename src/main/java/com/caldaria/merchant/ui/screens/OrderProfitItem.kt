/*
 * Renders the order profit section as a lazy list item, passing it the orders and the shared order
 * detail visibility.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.caldaria.merchant.data.model.Order

internal class OrderProfitItem(
    private val currentOrders: List<Order>,
    private val showOrderDetail: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // remember keeps one hide callback across recompositions of this item.
        OrderProfitSection(currentOrders, showOrderDetail.value, remember { HideOrderDetail(showOrderDetail) })
    }
}
