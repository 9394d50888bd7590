/*
 * Shows the reconciliation card that compares the line-item total with the recognized total,
 * passing the caller's precomputed difference through unchanged.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.caldaria.merchant.ui.theme.AppColors

@Composable
internal fun LazyItemScope.ReceiptReconciliationItem(
    lineTotal: Double,
    totalDifference: Double,
    colors: AppColors,
    recognizedTotalText: MutableState<String>
) {
    val recognizedTotal by recognizedTotalText
    // Keyed on lineTotal, so the apply action is rebuilt whenever the line total changes; without
    // the key, it would keep the first value.
    val onReconcileTotal = remember(lineTotal) { 
        ReconcileTotalAction(lineTotal, recognizedTotalText) 
    }

    ReceiptReconciliationCard(
        lineTotal = lineTotal,
        recognizedTotal = recognizedTotal,
        difference = totalDifference,
        onApply = onReconcileTotal,
        colors = colors
    )
}
