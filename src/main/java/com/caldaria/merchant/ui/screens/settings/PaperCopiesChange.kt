package com.caldaria.merchant.ui.screens.settings

/** Updates the copy count of the edited profile. */
internal class PaperCopiesChange(
private val profileState: androidx.compose.runtime.MutableState<com.caldaria.merchant.ui.util.PaperProfile>,
) : (Int)->Unit {
    override fun invoke(value: Int) {
        // Only copies changes; the rest of the current profile is kept as is.
        profileState.value = profileState.value.copy(copies = value)
    }
}
