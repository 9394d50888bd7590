/*
 * Copies each edit of the tag text field into the shared new-tag text state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class NewTagTextChange(private val newTagText: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        newTagText.value = it
    }
}
