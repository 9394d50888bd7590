/*
 * Stores the chosen service type option string unchanged in the shared type state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class TypeChangeHandler(
    private val type: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        type.value = it
    }
}
