/*
 * Writes every edited name into the state as it is, without filtering.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

internal class NameChangeHandler(
    private val nameState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) = writeName(nameState, it)
}
