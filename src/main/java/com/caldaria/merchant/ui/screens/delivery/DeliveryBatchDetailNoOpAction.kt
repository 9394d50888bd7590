/*
 * A callback object whose invoke does nothing when called.
 */
package com.caldaria.merchant.ui.screens.delivery

private object DeliveryBatchDetailNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
