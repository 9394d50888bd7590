package com.caldaria.merchant.ui.screens

/**
 * Passes the chip's [item] to the selection callback of [LazyRowCompat].
 */
internal class LazyRowCompatChipClick(
    private val onSelected: (String) -> Unit,
    private val item: String
) : () -> Unit {
    override fun invoke() {

            // Passes the item string itself, not its index, to the callback.
            onSelected(item)
        
    }
}
