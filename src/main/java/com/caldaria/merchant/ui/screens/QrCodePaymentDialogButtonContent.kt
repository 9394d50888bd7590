/*
 * Shows the check button's content: a 16dp spinner while the shared isCheckingState is true, and
 * the button label otherwise.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * 查看支付按钮
 */
internal class QrCodePaymentDialogButtonContent(
    private val isCheckingState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading .value subscribes this composable to the flag, so it swaps between spinner and
        // text whenever the check action changes it.
        if (isCheckingState.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
        } else {
            Text(appString(R.string.auto_l10n_e02f27e5f2e6))
        }
    }
}
