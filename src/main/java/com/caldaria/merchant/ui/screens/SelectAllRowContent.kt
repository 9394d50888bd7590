/*
 * Draws the select-all row of the print selection list. From left to right it shows a checkbox
 * that mirrors the shared select-all state, a product icon and a bold label, all centred
 * vertically across the full width. The checkbox has no change handler, so toggling is left to
 * whatever wraps this row, for example a clickable container that calls SelectAllProducts.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors

private class SelectAllRowContent(
    private val colors: AppColors,
    private val selectAll: MutableState<Boolean>
) : @Composable () -> Unit {
    @Suppress("COMPOSE_APPLIER_CALL_MISMATCH")
    @Composable
    override fun invoke() = Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        content = {
            Checkbox(checked = getSelectAll(selectAll), onCheckedChange = null, colors = CheckboxDefaults.colors(checkedColor = colors.primary))
            Icon(hejiPainter(R.drawable.heji_spot_products), contentDescription = null, modifier = Modifier.size(29.dp), tint = Color.Unspecified)
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.product_print_select_all),
                color = colors.textPrimary,
                fontWeight = FontWeight.SemiBold
            )
        }
    )
}
