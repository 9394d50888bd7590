/*
 * Shows the disclosure control that expands or collapses the full professional plan list by
 * flipping one shared Boolean state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.MorePlansItem(
    showAllProfessionalPlansState: MutableState<Boolean>
) {
    MorePlansDisclosure(
        showMore = showAllProfessionalPlansState.value,
        onClick = remember {
            {
                // The lambda reads the state at click time, so the remembered instance always
                // toggles from the latest value.
                showAllProfessionalPlansState.value = !showAllProfessionalPlansState.value
            }
        }
    )
}
