/*
 * Puts the operator identity row in a lazy list, passing the name on unchanged, null included.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.OperatorItem(operatorName: String?) {
  OperatorIdentityRow(operatorName = operatorName)
}
