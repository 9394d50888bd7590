package com.caldaria.merchant.ui.screens.settings

/** Updates the paper height of the edited profile. */
internal class PaperHeightChange(
private val profileState: androidx.compose.runtime.MutableState<com.caldaria.merchant.ui.util.PaperProfile>,
) : (Int)->Unit {
    override fun invoke(value: Int) {
        // Only height is replaced; copy carries every other field over unchanged.
        profileState.value = profileState.value.copy(height = value)
    }
}
