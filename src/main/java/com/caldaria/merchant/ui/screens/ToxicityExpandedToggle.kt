/*
 * Returns a callback that flips the shared toxicity flag and ignores the Boolean argument it is
 * given.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

fun toxicityExpandedToggle(
    toxicityExpanded: MutableState<Boolean>
): (Boolean) -> Unit = {
    val curr = !toxicityExpanded.value
    toxicityExpanded.value = curr
}
