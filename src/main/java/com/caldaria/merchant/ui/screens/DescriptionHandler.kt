/*
 * Copies each edited description string unchanged into the shared state that the field reads from.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class DescriptionHandler(
    private val description: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        description.value = it
    }
}
