/*
 * Shows the more menu by writing true to its shared flag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private fun openMoreMenu(showMoreMenu: MutableState<Boolean>) {
    showMoreMenu.value = true
}
