package com.caldaria.merchant.ui.screens.settings

/** Updates the spacing of the edited profile. */
internal class PaperSpacingChange(
private val profileState: androidx.compose.runtime.MutableState<com.caldaria.merchant.ui.util.PaperProfile>,
) : (Int)->Unit {
    override fun invoke(value: Int) {
        // Replaces the whole profile with a copy so the spacing edit is observed.
        profileState.value = profileState.value.copy(spacing = value)
    }
}
