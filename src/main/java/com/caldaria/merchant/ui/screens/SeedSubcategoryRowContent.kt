/*
 * Lays out a horizontally scrolling row of seed subcategory filter chips bound to a String?
 * selection owned by the caller. A leading chip represents null. After it come chips for the
 * manager's known subcategories merged with the normalized subcategories found on the loaded
 * products. Because the row reads both states, it recomposes when either the selection or the
 * product list changes.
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
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.repository.SeedSubcategoryManager
import com.caldaria.merchant.utils.appString
import com.caldaria.merchant.utils.localizedSeedSubcategoryName

@Composable
private fun SeedSubcategoryRowContent(
    horizontalPadding: androidx.compose.ui.unit.Dp,
    selectedSeedSubcategory: MutableState<String?>,
    products: MutableState<List<Product>>
) {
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
        // This chip is highlighted only while the selection is null.
        CategoryChip(
            text = appString(R.string.auto_l10n_dcf42c3a2346),
            iconRes = R.drawable.heji_order_seed,
            isSelected = selectedSeedSubcategory.value == null,
            onClick = { selectedSeedSubcategory.value = null }
        )
        // Known subcategories followed by any extra ones found on the loaded products
        val subcategories = (SeedSubcategoryManager.getAll() +
            products.value.mapNotNull { SeedSubcategoryManager.normalize(it.seedSubcategory) }
            ).distinct()
        // distinct keeps first occurrences, so known entries keep their order and subcategories
        // found only on products come after them. For example, known [A, B] plus products carrying
        // B, C and a value that normalize maps to null gives [A, B, C]. Selection is compared as a
        // string, so a stored value that is not in this list highlights no chip.
        subcategories.forEach { subcategory ->
            CategoryChip(
                text = localizedSeedSubcategoryName(subcategory),
                iconRes = seedSubcategoryIconRes(subcategory),
                isSelected = selectedSeedSubcategory.value == subcategory,
                onClick = { selectedSeedSubcategory.value = subcategory }
            )
        }
    }
}
