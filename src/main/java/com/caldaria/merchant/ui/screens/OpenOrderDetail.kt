/*
 * Invoking navigates to "order_detail/<id>", so id 42 gives "order_detail/42"; with a null
 * controller nothing happens.
 */
package com.caldaria.merchant.ui.screens

import androidx.navigation.NavController

import com.caldaria.merchant.data.model.Order

class OpenOrderDetail(
    private val navController: NavController?,
    private val order: Order
) : () -> Unit {
    override fun invoke() {
        navController?.navigate("order_detail/${order.id}")
    }
}
