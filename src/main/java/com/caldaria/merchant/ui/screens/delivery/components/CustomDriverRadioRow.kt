/*
 * Draws the radio row for a typed-in custom driver. Unlike the named-driver rows, its selected
 * state comes from the showCustomDriverField flag rather than from comparing names. A tap sends a
 * fixed string literal to onDriverChange, and the caller decides what that value means.
 */
package com.caldaria.merchant.ui.screens.delivery.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

@Composable
fun CustomDriverRadioRow(showCustomDriverField: Boolean, onDriverChange: (String) -> Unit, colors: AppColors) {
    // Custom input option
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The click does not set the flag itself, so the radio stays unselected until the caller
        // passes showCustomDriverField as true.
        RadioButton(
            selected = showCustomDriverField,
            onClick = { onDriverChange("其他") },
            colors = RadioButtonDefaults.colors(selectedColor = colors.primary)
        )
        Spacer(Modifier.width(12.dp))
        // There is no icon here, so the label starts where driver rows place their icon.
        Text(appString(R.string.auto_l10n_9410a3f3441d), color = colors.textPrimary, style = MaterialTheme.typography.bodyLarge)
    }
}
