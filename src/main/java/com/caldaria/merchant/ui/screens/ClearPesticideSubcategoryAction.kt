/*
 * Builds a no-argument callback that sets the shared pesticide subcategory selection back to null,
 * which the subcategory row shows as its leading chip.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.PesticideSubcategory

internal fun clearPesticideSubcategoryAction(
    selectedPesticideSubcategory: MutableState<PesticideSubcategory?>
): () -> Unit =
        {
            selectedPesticideSubcategory.value = null
        }
