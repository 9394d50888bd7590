package com.caldaria.merchant.ui.screens.settings

/** Updates the margin of the edited profile. */
internal class PaperMarginChange(
private val profileState: androidx.compose.runtime.MutableState<com.caldaria.merchant.ui.util.PaperProfile>,
) : (Int)->Unit {
    override fun invoke(value: Int) {
        // Assigns a fresh copy, so the state holder reports the margin change.
        profileState.value = profileState.value.copy(margin = value)
    }
}
