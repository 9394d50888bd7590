package com.caldaria.merchant.ui.screens

// Incoming content enters from the right when moving to AFTER, from the left otherwise.
internal class SlideInOffset(
    private val forward: Boolean
) : (Int) -> Int {
    /**
     * The entry starts half a width away. With fullWidth 400, it starts at 200 or -200.
     */
    override fun invoke(fullWidth: Int): Int {
        return (if (forward) fullWidth else -fullWidth) / 2
    }
}
