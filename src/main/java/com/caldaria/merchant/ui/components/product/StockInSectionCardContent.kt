/*
 * Renders the stock-in input block inside the caller's column: an optional row of input-mode
 * chips, one amount field, and status lines. The caller owns all the state. inputMode decides
 * which value the field edits: "数量" edits quantity, and any other mode edits inputWeight and shows
 * the mode text as the unit suffix. calculatedQuantity, quantityConversion, currentStock and
 * inboundQty are only read here. They reflect whatever the caller derived from the edited state.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.StockInQuantityConversion
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

/**
 * FlowRow needs the ExperimentalLayoutApi opt-in. The ColumnScope receiver means each element
 * emitted here stacks vertically in the caller's Column.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.StockInSectionCardContent(
    inputModeOptions: List<String>,
    colors: com.caldaria.merchant.ui.theme.AppColors,
    inputMode: MutableState<String>,
    inputWeight: MutableState<String>,
    quantity: MutableState<String>,
    productUnit: String,
    fieldShape: RoundedCornerShape,
    fieldColors: TextFieldColors,
    calculatedQuantity: Int,
    quantityConversion: StockInQuantityConversion?,
    currentStock: Int,
    inboundQty: Int
) {
    // Chips appear only when there are at least two modes. With one mode or none, inputMode is
    // never changed here, and the caller's value stays in effect.
    if (inputModeOptions.size > 1) {
        Text(appString(R.string.auto_l10n_a755bbbfbd9d), color = colors.textSecondary, fontSize = 12.sp)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            inputModeOptions.forEach { option ->
                val selected = inputMode.value == option
                Surface(
                    onClick = {
                        inputMode.value = option
                        if (option == "数量") {
                            // Switching to "数量" clears the weight text, which also hides the
                            // weight-based error lines below because they test
                            // inputWeight.isNotBlank(). Switching the other way keeps the quantity
                            // text.
                            inputWeight.value = ""
                        }
                    },
                    shape = RoundedCornerShape(20.dp),
                    color = if (selected) Color(0xFF0F766E) else colors.surfaceBackground,
                    border = BorderStroke(1.dp, if (selected) Color(0xFF0F766E) else colors.divider)
                ) {
                    Text(
                        text = option,
                        color = if (selected) colors.textOnPrimary else colors.textPrimary,
                        fontSize = 12.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                    )
                }
            }
        }
    }
    val quantityLabel = when (inputMode.value) {
        "公斤" -> stringResource(R.string.inv_stock_in_qty)
        "吨" -> stringResource(R.string.inv_stock_in_qty)
        else -> stringResource(R.string.inv_stock_in_qty)
    }
    // Quantity mode stores the text as typed, with only a number keyboard as a hint, and shows the
    // product unit as the suffix.
    if (inputMode.value == "数量") {
        OutlinedTextField(
            value = quantity.value,
            onValueChange = { quantity.value = it },
            label = { Text(quantityLabel) },
            suffix = { Text(productUnit) },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            shape = fieldShape,
            colors = fieldColors
        )
    } else {
        // Weight modes strip every character except digits and '.'; for example, "1,5 kg" is
        // stored as "15".
        OutlinedTextField(
            value = inputWeight.value,
            onValueChange = { inputWeight.value = it.filter { char -> char.isDigit() || char == '.' } },
            label = { Text(quantityLabel) },
            suffix = { Text(inputMode.value) },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            shape = fieldShape,
            colors = fieldColors
        )
    }

    // The converted count shows only in weight modes and only when it is positive, so a
    // calculatedQuantity of 0 hides it.
    if (inputMode.value != "数量" && calculatedQuantity > 0) {
        Text(
            text = "${appString(R.string.auto_l10n_c2787f5124ff)}  $calculatedQuantity $productUnit",
            color = colors.textSecondary,
            fontSize = 12.sp
        )
    }
    // The two errors are exclusive, and the unit-weight message wins. Both need non-blank weight
    // text. A null quantityConversion shows neither, since the safe call yields null, which equals
    // neither true nor false.
    if (inputWeight.value.isNotBlank() && quantityConversion?.requiredUnitWeightKg == true) {
        Text(
            text = stringResource(R.string.stock_in_unit_weight_required, productUnit),
            color = colors.error,
            fontSize = 12.sp
        )
    } else if (inputWeight.value.isNotBlank() && quantityConversion?.isExact == false && calculatedQuantity > 0) {
        // The whole-unit message needs isExact to be explicitly false and a positive
        // calculatedQuantity.
        Text(
            text = stringResource(R.string.stock_in_whole_unit_required, productUnit),
            color = colors.error,
            fontSize = 12.sp
        )
    }

    // Shows stock before and after the inbound amount; for example, currentStock 10 and inboundQty
    // 5 show "10 → 15". The line is hidden when inboundQty is zero or negative.
    if (inboundQty > 0) {
        Text(
            "$currentStock $productUnit  →  ${currentStock + inboundQty} $productUnit",
            color = Color(0xFF0F766E),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
