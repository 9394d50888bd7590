/*
 * Fits the seed variety field into a lazy list, giving it the list of varieties and keeping the
 * current choice in a state the caller owns.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.VarietyItem(
    seedVarieties: List<String>,
    variety: MutableState<String>
) {
  SeedVarietyField(
      variety = variety.value,
      varieties = seedVarieties,
      onVarietyChange = {
        variety.value = it
      }
  )
}
