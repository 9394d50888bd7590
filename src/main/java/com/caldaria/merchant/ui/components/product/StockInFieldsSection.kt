/*
 * Lays out the stock-in form as a stateless Compose section: each field shows a value from the
 * caller and sends edits back through its callback, most of them after filtering or length
 * capping. Because the caller owns all state, a field only changes once the caller passes the
 * updated value back in. The fields are emitted one after another with no container of their own,
 * so the caller's parent layout arranges them. Clearing the supplier name also clears the supplier
 * phone.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.ui.components.StockReasonSelector
import com.caldaria.merchant.ui.components.SupplierSelector
import com.caldaria.merchant.ui.theme.AppColors

/**
 * The shared colors, shape and fieldColors keep the text fields looking alike, and the two
 * selectors share one accent color.
 */
@Composable
internal fun StockInFieldsSection(
    product: Product?,
    priceLabel: String,
    unitPrice: String,
    onUnitPriceChange: (String) -> Unit,
    supplierName: String,
    onSupplierNameChange: (String) -> Unit,
    supplierPhone: String,
    onSupplierPhoneChange: (String) -> Unit,
    receiptNumber: String,
    onReceiptNumberChange: (String) -> Unit,
    productionDateOrLot: String,
    onProductionDateOrLotChange: (String) -> Unit,
    reason: String,
    onReasonChange: (String) -> Unit,
    note: String,
    onNoteChange: (String) -> Unit,
    purchaseDateMillis: Long,
    onPurchaseDateChange: (Long) -> Unit,
    shelfLifeMonths: String,
    onShelfLifeMonthsChange: (String) -> Unit,
    colors: AppColors,
    shape: RoundedCornerShape,
    fieldColors: TextFieldColors,
) {
    // Only digits are kept, up to 10 characters, so typing "12.500,00" yields "1250000".
    // Separators the decimal keyboard offers are dropped, leaving a whole-number amount.
    OutlinedTextField(
        value = unitPrice,
        onValueChange = { next -> onUnitPriceChange(next.filter { it.isDigit() }.take(10)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(priceLabel) },
        placeholder = { Text("0") },
        prefix = { Text("Rp ") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        shape = shape,
        colors = fieldColors
    )
    // The name is cut to 60 characters before it is passed up. If the result is blank, including
    // whitespace only, and a phone is set, the phone is cleared as well.
    SupplierSelector(
        supplierName = supplierName,
        onSupplierNameChange = { entered ->
            val nextName = entered.take(60)
            onSupplierNameChange(nextName)
            if (nextName.isBlank() && supplierPhone.isNotBlank()) {
                // This checks supplierPhone as read at the last composition. The name callback
                // always runs before this phone callback.
                onSupplierPhoneChange("")
            }
        },
        modifier = Modifier.fillMaxWidth(),
        accentColor = Color(0xFF0F766E)
    )
    // Only digits are kept, up to 15, so "+62 812-3456" becomes "628123456" and the plus sign is
    // lost.
    OutlinedTextField(
        value = supplierPhone,
        onValueChange = { next -> onSupplierPhoneChange(next.filter { it.isDigit() }.take(15)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Supplier Phone Number", color = colors.textTertiary) },
        placeholder = {
            Text(
                "Optional for other suppliers. Required if this supplier is used for stock-in voucher scanning.",
                color = colors.textTertiary
            )
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        shape = shape,
        colors = fieldColors
    )
    // The receipt reference is free text. Input longer than 80 characters, pasted text included,
    // is cut down rather than rejected.
    OutlinedTextField(
        value = receiptNumber,
        onValueChange = { next -> onReceiptNumberChange(next.take(80)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Receipt Number", color = colors.textTertiary) },
        placeholder = { Text("Optional purchase/supplier receipt reference", color = colors.textTertiary) },
        singleLine = true,
        shape = shape,
        colors = fieldColors
    )
    // Free text capped at 40 characters, with no format check on dates or lot codes.
    OutlinedTextField(
        value = productionDateOrLot,
        onValueChange = { next -> onProductionDateOrLotChange(next.take(40)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Production Date / Lot No", color = colors.textTertiary) },
        placeholder = { Text("Optional. Separate supply A from supply B even on the same receipt.", color = colors.textTertiary) },
        singleLine = true,
        shape = shape,
        colors = fieldColors
    )
    // The type is fixed to StockOperationType.INCREMENT. The selected reason goes straight to the
    // caller with no filtering.
    StockReasonSelector(
        operationType = StockOperationType.INCREMENT,
        selectedReason = reason,
        onReasonChange = onReasonChange,
        accentColor = Color(0xFF0F766E)
    )
    // The field is not singleLine, so newlines are allowed and count toward the 500-character cap.
    OutlinedTextField(
        value = note,
        onValueChange = { next -> onNoteChange(next.take(500)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Remarks", color = colors.textTertiary) },
        minLines = 2,
        shape = shape,
        colors = fieldColors
    )
    // A null product passes a null category. The purchase date and shelf life are forwarded
    // unchanged.
    BatchExpirySection(
        category = product?.category,
        purchaseDateMillis = purchaseDateMillis,
        onPurchaseDateChange = onPurchaseDateChange,
        shelfLifeMonths = shelfLifeMonths,
        onShelfLifeMonthsChange = onShelfLifeMonthsChange
    )
}
