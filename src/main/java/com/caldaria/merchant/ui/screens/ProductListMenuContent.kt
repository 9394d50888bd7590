/*
 * Builds the two entries of the product list overflow menu inside a column scope: an operation-log
 * item and an export item. Each onClick is a callable object built from the constructor's shared
 * mutable states and launcher, so the handlers act on the same state objects that the surrounding
 * screen holds. Both icons use hejiPainter with an unspecified tint, so they keep their own
 * drawable colors.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.OperationLogItem
import com.caldaria.merchant.ui.components.hejiPainter
import kotlinx.coroutines.CoroutineScope

private class ProductListMenuContent(
    private val scope: CoroutineScope,
    private val showMenu: MutableState<Boolean>,
    private val productOperationLogs: MutableState<List<OperationLogItem>>,
    private val showProductOperationLog: MutableState<Boolean>,
    private val exportProductsLauncher: ManagedActivityResultLauncher<String, Uri?>
) : @Composable ColumnScope.() -> Unit {
    @Suppress("COMPOSE_APPLIER_CALL_MISMATCH")
    @Composable
    override fun invoke(p1: ColumnScope) {
        // ProductOperationLogClick receives the coroutine scope, showMenu and both operation-log
        // states.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.product_operation_log)) },
            onClick = ProductOperationLogClick(scope,showMenu,productOperationLogs,showProductOperationLog),
            leadingIcon = {
                Icon(hejiPainter(R.drawable.heji_menu_operation_log), contentDescription = null, tint = Color.Unspecified)
            }
        )
        // ExportProductsClick hides the menu before it launches exportProductsLauncher with a
        // timestamped file name.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.product_history_export)) },
            onClick = ExportProductsClick(exportProductsLauncher, showMenu),
            leadingIcon = {
                Icon(hejiPainter(R.drawable.heji_menu_export), contentDescription = null, tint = Color.Unspecified)
            }
        )
    }
}
