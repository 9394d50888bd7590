/*
 * Turns a Boolean switch into the colour mode of the profile held in a Compose MutableState,
 * storing a fresh copy.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.util.PrintColorMode

/** Switches the edited profile between monochrome and brand colours. */
internal class PaperColorModeChange(
private val profileState: androidx.compose.runtime.MutableState<com.caldaria.merchant.ui.util.PaperProfile>,
) : (Boolean)->Unit {
    override fun invoke(value: Boolean) {
        // True picks monochrome and false picks brand colours; copy keeps every other field.
        profileState.value = profileState.value.copy(colorMode = if (value) PrintColorMode.MONOCHROME else PrintColorMode.BRAND)
    }
}
