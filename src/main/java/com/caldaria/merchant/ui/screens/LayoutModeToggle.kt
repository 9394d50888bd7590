/*
 * Handles the layout button: on tablets it opens a layout menu, and otherwise it flips between
 * grid and list and saves the choice in preferences.
 */
package com.caldaria.merchant.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

private class LayoutModeToggle(
    private val isTablet: Boolean,
    private val productLayoutPrefs: SharedPreferences,
    private val showLayoutMenu: MutableState<Boolean>,
    private val layoutMode: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        if (isTablet) {
            showLayoutMenu.value = true
        } else {
            // Only "grid" flips to "list"; any other stored value becomes "grid".
            val newMode = if (layoutMode.value == "grid") "list" else "grid"
            layoutMode.value = newMode
            productLayoutPrefs.edit().putString("layout_mode", newMode).apply()
        }
    }
}
