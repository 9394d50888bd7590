/*
 * Lays out a horizontally scrolling row of chips that picks a pesticide subcategory filter and
 * writes the choice into state owned by the caller. A leading chip stands for null, and one chip
 * follows for each PesticideSubcategory entry. Exactly one chip is highlighted, because each chip
 * compares its own value with the shared state and the enum entries are distinct.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.PesticideSubcategory
import com.caldaria.merchant.utils.appString
import com.caldaria.merchant.utils.localizedDisplayName

@Composable
private fun PesticideSubcategoryRowContent(
    horizontalPadding: androidx.compose.ui.unit.Dp,
    selectedPesticideSubcategory: MutableState<PesticideSubcategory?>
) {
    // Padding comes after horizontalScroll, so it applies inside the scrolling content and scrolls
    // along with the chips.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(
                start = horizontalPadding,
                end = horizontalPadding,
                bottom = 12.dp
            ),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // This chip reads the state's value, so the row recomposes when the selection changes.
        // Tapping it clears the filter the same way clearPesticideSubcategoryAction does.
        CategoryChip(
            text = appString(R.string.auto_l10n_ff218c666cef),
            iconRes = R.drawable.heji_order_pesticide,
            isSelected = selectedPesticideSubcategory.value == null,
            onClick = { selectedPesticideSubcategory.value = null }
        )
        // Chips follow the enum's declaration order. Tapping a chip that is already selected
        // stores the same entry again, so it stays selected rather than toggling off.
        PesticideSubcategory.entries.forEach { subcategory ->
            CategoryChip(
                text = subcategory.localizedDisplayName(),
                iconRes = pesticideSubcategoryIconRes(subcategory),
                isSelected = selectedPesticideSubcategory.value == subcategory,
                onClick = { selectedPesticideSubcategory.value = subcategory }
            )
        }
    }
}
