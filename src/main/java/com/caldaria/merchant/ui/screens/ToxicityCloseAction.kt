/*
 * Returns a callback that closes the toxicity menu by clearing the caller's shared expanded flag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

fun toxicityCloseAction(
    toxicityExpanded: MutableState<Boolean>
): () -> Unit = {
    toxicityExpanded.value = false
}
