/*
 * Draws the standard exposed-dropdown trailing icon for the category field; because it reads the
 * shared visibility flag, the icon recomposes to show whether the menu is currently open.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class CategoryTrailingIcon(
    private val showCategoryDropdown: MutableState<Boolean>
) : @Composable () -> Unit {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke() {
                ExposedDropdownMenuDefaults.TrailingIcon(
                    expanded = showCategoryDropdown.value
                )
            }

}
