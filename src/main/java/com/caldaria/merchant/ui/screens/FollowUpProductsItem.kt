/*
 * Offers a one-tap shortcut in the follow-up form that selects every product recommended across
 * the case's active records. The set is rebuilt from the records on each composition. A tap
 * replaces the shared selection outright rather than merging into it.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.utils.appString

internal class FollowUpProductsItem(
    private val case: AgriServiceCase,
    private val selectedProducts: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Duplicates collapse here: if two records both recommend the same product, its id is in
        // the set once.
        val recommendedProducts=case.activeRecords
            .flatMap{it.recommendationItems}
            .map{it.productId}
            .toSet()
        // With no recommendations the button is left out, so this shortcut can never set the
        // selection to an empty set.
        if(recommendedProducts.isNotEmpty()){
            OutlinedButton(
                onClick={
                    selectedProducts.value=recommendedProducts
                },
                modifier=Modifier.fillMaxWidth(),
                shape=RoundedCornerShape(12.dp),
                border=BorderStroke(
                    1.dp,
                    AgriGreen
                )
            ) {
                Text(appString(R.string.auto_l10n_e5155ea8e9d5))
            }
        }
    }
}
