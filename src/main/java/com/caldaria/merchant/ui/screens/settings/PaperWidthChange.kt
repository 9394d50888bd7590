package com.caldaria.merchant.ui.screens.settings

/** Updates the paper width of the edited profile. */
internal class PaperWidthChange(
private val profileState: androidx.compose.runtime.MutableState<com.caldaria.merchant.ui.util.PaperProfile>,
) : (Int)->Unit {
    override fun invoke(value: Int) {
        // Writes a new copy so Compose observers see the width change.
        profileState.value = profileState.value.copy(width = value)
    }
}
