/*
 * Shows the operator's name as an identity row inside a lazy list item.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.OperatorIdentityItem(operatorName: String) {
    OperatorIdentityRow(operatorName)
}
