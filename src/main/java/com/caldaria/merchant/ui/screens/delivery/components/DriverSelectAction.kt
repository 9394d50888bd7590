/*
 * Turns onDriverChange into a no-argument () -> Unit handler by fixing one driverName in advance.
 */
package com.caldaria.merchant.ui.screens.delivery.components

/** 选中配送员：以姓名回调 onDriverChange */
private class DriverSelectAction(
    private val onDriverChange: (String) -> Unit,
    private val driverName: String
) : () -> Unit {
    override fun invoke() {
        onDriverChange(this.driverName)
    }
}
