package com.caldaria.merchant.ui.components

import com.caldaria.merchant.data.model.Customer

/**
 * 通知客户已创建
 * 
 * @param onCustomerCreated 客户创建回调函数
 * @param newCustomer 新创建的客户
 * @return Unit
 */
fun notifyCustomerCreated(
    onCustomerCreated: (Customer) -> Unit,
    newCustomer: Customer
): Unit {
    // Hands the customer over unchanged; the callback runs immediately on the caller's thread.
    onCustomerCreated(newCustomer)
}
