/*
 * Click handler that passes the filtered orders and their filter description, both fixed at
 * construction, to the WeChat share callback.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Order

internal class ShareWeChatAction(private val onShareWeChat: (List<Order>, String) -> Unit, private val filteredOrders: List<Order>, private val filterDescription: String) : () -> Unit {
    override fun invoke() {
        onShareWeChat(filteredOrders, filterDescription)
    }
}
