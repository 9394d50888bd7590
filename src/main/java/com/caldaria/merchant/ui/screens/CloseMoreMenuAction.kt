/*
 * Hides the more menu by writing false to its shared flag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private fun closeMoreMenu(showMoreMenu: MutableState<Boolean>) {
    showMoreMenu.value = false
}
