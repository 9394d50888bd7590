package com.caldaria.merchant.ui.screens.settings

/** Toggles bold printing of the edited profile. */
internal class PaperBoldChange(
private val profileState: androidx.compose.runtime.MutableState<com.caldaria.merchant.ui.util.PaperProfile>,
) : (Boolean)->Unit {
    override fun invoke(value: Boolean) {
        // Only bold flips; copy keeps every other field of the current profile.
        profileState.value = profileState.value.copy(bold = value)
    }
}
