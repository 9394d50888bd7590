/*
 * Shows purchase-date and shelf-life inputs for a product batch and previews the resulting expiry
 * date, only for categories that track expiry. The date and the shelf-life text belong to the
 * caller and come back in through the change callbacks. The expiry preview is derived from them
 * with calculateExpiryDateMillis and shown with formatBatchDate. Only the date picker's visibility
 * is kept here.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.ui.components.HejiDatePickerDialog
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Date
import java.util.Locale

/**
 * Only PESTICIDE and SEED return true. A null receiver compares unequal to both, so it returns
 * false.
 */
fun ProductCategory?.supportsExpiryTracking(): Boolean {
    return this == ProductCategory.PESTICIDE || this == ProductCategory.SEED
}

// Returns null unless a positive shelf life in months is given.
fun calculateExpiryDateMillis(
    purchaseDateMillis: Long,
    shelfLifeMonths: Int?,
): Long? {
    // Zero or negative months gives null, so callers hide the preview rather than showing the
    // purchase date itself.
    if (shelfLifeMonths == null || shelfLifeMonths <= 0) return null
    val zoneId = ZoneId.systemDefault()
    // The purchase time of day is dropped. The result is midnight of the target day in the
    // device's current zone, so the value depends on that zone.
    val purchaseDate = Instant.ofEpochMilli(purchaseDateMillis).atZone(zoneId).toLocalDate()
    // plusMonths clamps to the last valid day. For example, day 31 plus one month into a 30-day
    // month gives day 30.
    return purchaseDate
        .plusMonths(shelfLifeMonths.toLong())
        .atStartOfDay(zoneId)
        .toInstant()
        .toEpochMilli()
}

fun formatBatchDate(millis: Long): String {
    // A new formatter is built on each call, so no instance is shared between threads. It formats
    // in the device's default time zone, matching the zone used for the expiry calculation.
    return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(millis))
}

@Composable
fun BatchExpirySection(
    category: ProductCategory?,
    purchaseDateMillis: Long,
    onPurchaseDateChange: (Long) -> Unit,
    shelfLifeMonths: String,
    onShelfLifeMonthsChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returns before any remembered state is created, so other categories, and a null one, render
    // nothing.
    if (!category.supportsExpiryTracking()) return

    val colors = AppTheme.colors
    // Any supported category that is not PESTICIDE is SEED, which gets the alternative label
    // wording below.
    val isPesticide = category == ProductCategory.PESTICIDE
    var showPurchaseDatePicker by remember { mutableStateOf(false) }
    // The calculation reruns only when the date or the text changes. Empty or non-numeric text
    // parses to null and hides the preview.
    val expiryDateMillis = remember(purchaseDateMillis, shelfLifeMonths) {
        calculateExpiryDateMillis(purchaseDateMillis, shelfLifeMonths.toIntOrNull())
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = appString(R.string.auto_l10n_66fa99d92f03),
            color = colors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )

        // The whole card is the tap target that opens the picker. Padding comes after clickable,
        // so the padded area also responds to taps.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surfaceBackground, RoundedCornerShape(16.dp))
                .clickable { showPurchaseDatePicker = true }
                .padding(14.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    painter = hejiPainter(R.drawable.heji_utility_calendar),
                    contentDescription = null,
                    tint = colors.primary,
                )
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(
                        text = if (isPesticide) appString(R.string.auto_l10n_337ff5241d5e) else appString(R.string.auto_l10n_14fc0c7d8bcc),
                        color = colors.textSecondary,
                        fontSize = 12.sp,
                    )
                    Text(
                        text = formatBatchDate(purchaseDateMillis),
                        color = colors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }

        // The field shows whatever the caller passes back, so the filtering below only takes
        // effect if the caller stores the cleaned value.
        OutlinedTextField(
            value = shelfLifeMonths,
            // Keep digits only, at most three of them.
            onValueChange = { onShelfLifeMonthsChange(it.filter { char -> char.isDigit() }.take(3)) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            label = {
                Text(text = appString(R.string.auto_l10n_1f111c10a96a))
            },
            placeholder = {
                Text(text = appString(R.string.auto_l10n_df734713ae2c))
            },
        )

        // Shown only for a positive shelf life, since calculateExpiryDateMillis returns null
        // otherwise. For example, "0" or "" shows no row.
        expiryDateMillis?.let { millis ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.infoBg, RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = hejiPainter(R.drawable.heji_utility_calendar),
                    contentDescription = null,
                    tint = colors.info,
                )
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(
                        text = if (isPesticide) appString(R.string.auto_l10n_283af98ee31b) else appString(R.string.auto_l10n_55d60953e6ae),
                        color = colors.textSecondary,
                        fontSize = 12.sp,
                    )
                    Text(
                        text = formatBatchDate(millis),
                        color = colors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }

    // Placed outside the Column so the dialog is not laid out with the section's children.
    // Choosing a date reports it to the caller before closing; dismissing closes without a change.
    // The new date reaches this screen through purchaseDateMillis, which also refreshes the expiry
    // preview.
    if (showPurchaseDatePicker) {
        HejiDatePickerDialog(
            initialDateMillis = purchaseDateMillis,
            title = appString(R.string.auto_l10n_519c1b8b016a),
            onDismiss = { showPurchaseDatePicker = false },
            onDateSelected = {
                onPurchaseDateChange(it)
                showPurchaseDatePicker = false
            },
        )
    }
}
