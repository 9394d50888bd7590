package com.caldaria.merchant.ui.screens.settings

/** Hands the edited paper profile to the dialog's save callback. */
internal class PaperProfileSaveAction(
private val onSave: (com.caldaria.merchant.ui.util.PaperProfile)->Unit,
private val profileState: androidx.compose.runtime.MutableState<com.caldaria.merchant.ui.util.PaperProfile>,
) : ()->Unit {
    /**
     * Reads the state when the save runs, so every edit made after this was built is included.
     */
    override fun invoke() {
        onSave(profileState.value)
    }
}
