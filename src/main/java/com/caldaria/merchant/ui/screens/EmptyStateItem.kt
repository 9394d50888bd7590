/*
 * Draws the empty-state placeholder as a lazy list item, ignoring the item scope and applying only
 * the horizontal padding given at construction.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

internal class EmptyStateItem(
    private val horizontalPadding: Dp,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        ModernEmptyState(
            modifier = Modifier.padding(horizontal = horizontalPadding)
        )
    }
}
