/*
 * Holds one driverName so onDriverChange can be used as a no-argument () -> Unit row handler.
 */
package com.caldaria.merchant.ui.screens.delivery.components

/** 选中配送员：回调 onDriverChange(driverName) */
private class DriverSelectRowAction(
    private val onDriverChange: (String) -> Unit,
    private val driverName: String
) : () -> Unit {
    override fun invoke() {
        onDriverChange(this.driverName)
    }
}
