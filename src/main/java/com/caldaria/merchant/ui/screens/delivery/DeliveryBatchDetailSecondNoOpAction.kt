/*
 * A second callback object that also ignores every invocation.
 */
package com.caldaria.merchant.ui.screens.delivery

private object DeliveryBatchDetailSecondNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
