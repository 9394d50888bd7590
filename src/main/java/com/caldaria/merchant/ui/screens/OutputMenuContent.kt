/*
 * Builds the two entries of the product output dropdown, one for printing and one for sharing to
 * WeChat. Both entries follow the same sequence: close the menu, record which output action is
 * pending, then open the product selection dialog. The dialog can then read the pending action to
 * decide what to do with the chosen products. These state objects are shared with the screen that
 * owns the dropdown, so writes here drive its recomposition.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter

private class OutputMenuContent(
    private val productPrintAll: String,
    private val showProductOutputMenu: MutableState<Boolean>,
    private val pendingProductOutputAction: MutableState<ProductListOutputAction>,
    private val showProductSelectionDialog: MutableState<Boolean>,
    private val productShareWechat: String
) {
    // Content of the output dropdown menu; the scope is supplied by DropdownMenu.
    @Composable
    operator fun invoke(menuScope: ColumnScope) {
        // The print entry uses the app's printer drawable, and its icon has no content description
        // because the text label already names the action.
        DropdownMenuItem(
            text = { Text(productPrintAll) },
            onClick = {
                showProductOutputMenu.value = false
                pendingProductOutputAction.value = ProductListOutputAction.PRINT
                showProductSelectionDialog.value = true
            },
            leadingIcon = {
                Icon(
                    painter = hejiPainter(R.drawable.heji_utility_print),
                    contentDescription = null
                )
            }
        )
        DropdownMenuItem(
            text = { Text(productShareWechat) },
            onClick = {
                showProductOutputMenu.value = false
                pendingProductOutputAction.value = ProductListOutputAction.SHARE_WECHAT
                showProductSelectionDialog.value = true
            },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Filled.Share,
                    contentDescription = null
                )
            }
        )
    }
}
