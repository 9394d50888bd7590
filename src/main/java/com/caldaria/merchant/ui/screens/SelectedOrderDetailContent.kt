package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.caldaria.merchant.data.model.Order

/**
 * Shows the detail screen for the selected order. With no selection, it renders nothing.
 */
internal class SelectedOrderDetailContent(private val navController: NavController?, private val selectedOrder: MutableState<Order?>) {
    @Composable
    fun Content() {
        // The value is read once, so the id stays fixed for this pass.
        val order = selectedOrder.value ?: return
        // Remembered once, so the detail screen gets the same dismiss callback on every
        // recomposition.
        val onDismiss = remember { { selectedOrder.value = null } }
        OrderDetailScreen(order.id, navController, onDismiss, true)
    }
}
