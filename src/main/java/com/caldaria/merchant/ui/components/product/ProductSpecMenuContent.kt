/*
 * Builds the rows of the specification menu: one per option in list order, then a divider and a
 * fixed row for managing specifications. An option that matches selectedSpec is drawn in
 * specColor, with a faint tinted background. Clicking a regular option reports it through
 * onSpecChange. Clicking the custom entry opens the custom dialog instead. Either way the menu is
 * then closed through onExpandedSpecChange(false).
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.ui.theme.AppColors

/** Column content for the product specs dropdown menu. */
internal class ProductSpecMenuContent(
    private val specOptions: List<String>,
    private val onExpandedSpecChange: (Boolean) -> Unit,
    private val onManageSpecifications: () -> Unit,
    private val selectedSpec: String,
    private val customSpecLabel: String,
    private val onShowCustomSpecDialog: () -> Unit,
    private val onSpecChange: (String) -> Unit,
    private val specColor: Color,
    private val colors: AppColors
) {

    @Composable
    operator fun invoke() {
        // With an empty list, only the divider and the manage row appear.
        specOptions.forEach { spec ->
            val isSelected = spec == selectedSpec || (spec == customSpecLabel && selectedSpec == customSpecLabel)
            // Each row's click lambda is remembered and keyed on spec and on every callback it
            // captures, so it is rebuilt only when one of those changes.
            DropdownMenuItem(
                text = {
                    Text(
                        text = spec,
                        color = if (isSelected) specColor else Color.Unspecified
                    )
                },
                onClick = remember(spec, customSpecLabel, onShowCustomSpecDialog, onSpecChange, onExpandedSpecChange) {
                    {
                        // The custom entry opens the input dialog instead of selecting directly
                        if (spec == customSpecLabel) {
                            onShowCustomSpecDialog()
                        } else {
                            onSpecChange(spec)
                        }
                        // Runs after either branch, so regular picks and custom picks both close
                        // the menu.
                        onExpandedSpecChange(false)
                    }
                },
                modifier = Modifier
                    .background(if (isSelected) specColor.copy(alpha = 0.08f) else Color.Transparent)
                    .padding(horizontal = 4.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
            )
        }
        HorizontalDivider()
        // The manage row is always present after the options. Its click object is remembered,
        // keyed on the two callbacks it receives.
        DropdownMenuItem(
            text = { ManageSpecsItemContent(specColor = specColor)() },
            onClick = remember(onExpandedSpecChange, onManageSpecifications) {
                ManageSpecsAction(onExpandedSpecChange, onManageSpecifications)
            },
            leadingIcon = { Icon(imageVector = Icons.Default.Settings, contentDescription = null) }
        )
    }
}
