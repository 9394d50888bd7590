/*
 * Builds a text-change callback that writes each new value straight into the query state.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

private fun QueryChangeHandler(query: MutableState<String>): (String) -> Unit {
    return { query.value = it }
}
