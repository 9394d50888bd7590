/*
 * Binds record and item indices into a no-argument remove callback: indices 2 and 0 call
 * onRemove(2, 0).
 */
package com.caldaria.merchant.ui.screens

internal class RestockRecordRemove(
    private val onRemove: (Int, Int) -> Unit,
    private val recordIndex: Int,
    private val itemIndex: Int
) : Function0<Unit> {
    override fun invoke() {
        onRemove(recordIndex, itemIndex)
    }
}
