/*
 * Sends each new name text from the input field into the shared name state through writeName.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

class NameInputHandler(private val nameState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        writeName(nameState, it)
    }
}
