/*
 * Builds a callback that stores the given pesticide subcategory as the current selection,
 * replacing any earlier one.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.PesticideSubcategory

internal fun selectPesticideSubcategoryAction(
    subcategory: PesticideSubcategory,
    selectedPesticideSubcategory: MutableState<PesticideSubcategory?>
): () -> Unit =
        {
            selectedPesticideSubcategory.value = subcategory
        }
