package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString
import kotlin.math.abs

/**
 * Compares the sum of the line items with the total recognized from the receipt, and tints the
 * whole card in warning colors when they disagree.
 */
@Composable
private fun ReceiptReconciliationCard(
    lineTotal: Double,
    recognizedTotalText: String,
    totalDifference: Double,
    onUseLineTotal: () -> Unit,
    colors: AppColors
) {
    // Whitespace-only text counts as no recognized total.
    val hasRecognizedTotal = recognizedTotalText.isNotBlank()
    // Without a recognized total there is nothing to compare, so it counts as matched
    val matched = !hasRecognizedTotal || abs(totalDifference) < 0.01
    Card(
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = if (matched) colors.successBg else colors.warningBg)
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(
                appString(R.string.auto_l10n_c8198583b03f),
                color = if (matched) colors.success else colors.warning,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(5.dp))
            val detail = buildString {
                append(appString(R.string.auto_l10n_69c674d008d7, formatReceiptMoney(lineTotal)))
                // The recognized total is shown as the raw text, not reformatted.
                append(if (hasRecognizedTotal) appString(R.string.auto_l10n_ef3203c517a2, recognizedTotalText) else "")
            }
            Text(detail, fontSize = 13.sp, color = colors.textSecondary)
            // Both lines are hidden when the difference is under 0.01, so 0.004 counts as matched.
            if (!matched) {
                // The absolute difference is shown, so it does not say which side is larger: -2.5
                // and 2.5 look the same.
                Text(
                    appString(R.string.auto_l10n_36b6fac6688f, formatReceiptMoney(abs(totalDifference))),
                    fontSize = 12.sp,
                    color = colors.warning,
                    modifier = Modifier.padding(top = 4.dp)
                )
                Text(
                    appString(R.string.auto_l10n_d1d78d1e27e5),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    color = colors.primary,
                    modifier = Modifier
                        .padding(top = 7.dp)
                        .clickable(onClick = onUseLineTotal)
                )
            }
        }
    }
}

/**
 * Focused and unfocused fields share one container color, so focus changes only the border.
 */
@Composable
private fun receiptFieldColors(colors: AppColors): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = colors.primary,
    unfocusedBorderColor = colors.inputBorder,
    focusedContainerColor = colors.inputBackground,
    unfocusedContainerColor = colors.inputBackground,
    cursorColor = colors.primary
)
