/*
 * Replaces the selection with the ids of every currently filtered order, so orders filtered out
 * become unselected and duplicate ids collapse.
 */
package com.caldaria.merchant.ui.screens

internal class SelectAllOrdersAction(private val filteredOrders: List<com.caldaria.merchant.data.model.Order>, private val selectedOrders: androidx.compose.runtime.MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        selectedOrders.value = filteredOrders.map { it.id }.toSet()
    }
}
