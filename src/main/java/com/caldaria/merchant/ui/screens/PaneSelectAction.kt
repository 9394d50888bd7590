/*
 * Click callback that forwards its fixed pane index to onSelect.
 */
package com.caldaria.merchant.ui.screens

private class PaneSelectAction(
    private val onSelect: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onSelect(index)
    }
}
