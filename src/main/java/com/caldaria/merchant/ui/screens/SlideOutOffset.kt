package com.caldaria.merchant.ui.screens

// Outgoing content leaves to the left when moving to AFTER, to the right otherwise.
internal class SlideOutOffset(
    private val forward: Boolean
) : (Int) -> Int {
    /**
     * Integer division truncates toward zero, so a fullWidth of 401 gives -200 or 200.
     */
    override fun invoke(fullWidth: Int): Int {
        return (if (forward) -fullWidth else fullWidth) / 2
    }
}
