/*
 * Returns a click handler that marks the given tab index selected.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

internal fun selectProductSelectionTab(
    index: Int,
    selectedTabIndex: MutableState<Int>
): () -> Unit = { setSelectedTabIndex(selectedTabIndex, index) }
