/*
 * Creates a new search text state that starts out empty.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class SearchQueryState : (() -> MutableState<String>) {
    override fun invoke() = mutableStateOf("")
}
