/*
 * Writes the chosen image size into the profile held in a Compose MutableState.
 */
package com.caldaria.merchant.ui.screens.settings

/** Updates the image size of the edited profile. */
internal class PaperImageSizeChange(
private val profileState: androidx.compose.runtime.MutableState<com.caldaria.merchant.ui.util.PaperProfile>,
) : (com.caldaria.merchant.ui.util.PrintImageSize)->Unit {
    override fun invoke(it: com.caldaria.merchant.ui.util.PrintImageSize) {
        // Assigning a new copy to the state's value, rather than changing the profile in place, is
        // what Compose readers observe.
        profileState.value = profileState.value.copy(imageSize = it)
    }
}
