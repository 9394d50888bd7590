/*
 * Wraps onDelete as a no-argument click handler that passes the row's fixed value.
 */
package com.caldaria.merchant.ui.components.product

internal class UnitManagerDialogDeleteValue(
    private val onDelete: Function1<String, Unit>,
    private val value: String
) : Function0<Unit> {
    override operator fun invoke() {
        onDelete(value)
    }
}
