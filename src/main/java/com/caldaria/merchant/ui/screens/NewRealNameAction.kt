/*
 * Stores each edited real name in the shared newRealName state, which submit sends only on the
 * personal info tab.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class NewRealNameAction(
    private val newRealName: MutableState<String>,
) : (String) -> Unit {
        override fun invoke(it: String) {
                        writeNewRealName(newRealName, it)
                    }
}
