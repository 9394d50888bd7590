package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavController
import com.caldaria.merchant.data.model.Order

/**
 * Shows the detail screen for the selected order. With no selection, it renders nothing.
 */
internal class SelectedOrderDetailContent(private val navController: NavController, private val selectedOrder: MutableState<Order?>) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        if (changed and 0b1011 == 0b0010 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(411672229, changed, -1, "com.caldaria.merchant.ui.screens.OrdersScreen.<anonymous>.<anonymous> (OrdersScreen.kt:675)")
            }
            if (selectedOrder.value != null) {
                // The value is read once, so the id stays fixed for this pass.
                val order = selectedOrder.value!!
                composer.startReplaceableGroup(1414882461)
                // Remembered dismiss callback that clears the selected order
                var onDismiss = composer.rememberedValue()
                // Empty means nothing is stored yet. The lambda is built once and reused, so the
                // detail screen gets the same dismiss callback on every recomposition.
                if (onDismiss === Composer.Empty) {
                    onDismiss = { selectedOrder.value = null }
                    composer.updateRememberedValue(onDismiss)
                }
                composer.endReplaceableGroup()
                @Suppress("UNCHECKED_CAST")
                OrderDetailScreen(order.id, navController, onDismiss as () -> Unit, true, composer, 0b110111000000, 0)
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
