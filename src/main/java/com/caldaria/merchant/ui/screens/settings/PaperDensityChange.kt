/*
 * Writes the chosen print density into the profile held in a Compose MutableState.
 */
package com.caldaria.merchant.ui.screens.settings

/** Updates the print density of the edited profile. */
internal class PaperDensityChange(
private val profileState: androidx.compose.runtime.MutableState<com.caldaria.merchant.ui.util.PaperProfile>,
) : (com.caldaria.merchant.ui.util.PrintDensity)->Unit {
    override fun invoke(it: com.caldaria.merchant.ui.util.PrintDensity) {
        // Assigning a new copy to the state's value, rather than changing the profile in place, is
        // what Compose readers observe.
        profileState.value = profileState.value.copy(density = it)
    }
}
