package com.caldaria.merchant.ui.screens

// Maps a size to a sixteenth of it, used as the reveal offset.
internal object ProfitSectionRevealIndex : (Int) -> Int {
    /**
     * Integer division truncates, so 0 to 15 give 0 and 16 gives 1.
     */
    override fun invoke(originalIndex: Int): Int = originalIndex / 16
}
