/*
 * Turns search mode on by setting the shared search flag to true.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private fun activateSearch(isSearchActive: MutableState<Boolean>) {
    isSearchActive.value = true
}
