/*
 * Copies the current shop's id to the clipboard and shows a confirmation snackbar, wrapped as a
 * function object usable wherever a () -> Unit callback is expected.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.caldaria.merchant.ui.viewmodel.ShopInfoUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CopyShopIdAction(
    private val clipboardManager: ClipboardManager,
    private val scope: CoroutineScope,
    private val uiState: State<ShopInfoUiState>,
    private val snackbarHostState: SnackbarHostState,
    private val shopIdCopiedMsg: String,
) : () -> Unit {
    override fun invoke() {
        // Requires a loaded shop; the !! throws when shop is null.
        val shopId = uiState.value.shop!!.id
        clipboardManager.setText(AnnotatedString(shopId))
        scope.launch { snackbarHostState.showSnackbar(shopIdCopiedMsg) }
    }
}
