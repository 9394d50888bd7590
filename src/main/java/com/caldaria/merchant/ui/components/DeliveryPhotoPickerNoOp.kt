/*
 * A callback with no arguments that does nothing when invoked.
 */
package com.caldaria.merchant.ui.components

private object DeliveryPhotoPickerNoOp : () -> Unit {
    override fun invoke() {
    }
}
