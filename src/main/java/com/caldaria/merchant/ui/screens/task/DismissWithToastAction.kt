/*
 * Closes the publish-print dialog, shows a short toast and navigates up, all synchronously on
 * invoke; it is packaged as a function object so it can be passed as a callback.
 */
package com.caldaria.merchant.ui.screens.task

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

private class DismissWithToastAction(
    private val context: android.content.Context,
    private val navController: androidx.navigation.NavController?,
    private val showPublishPrintDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowPublishPrintDialog(showPublishPrintDialogState, false)
        Toast.makeText(context, appString(R.string.auto_l10n_35a31a72175d), Toast.LENGTH_SHORT).show()
        // A null controller skips only the navigation; the dialog still closes and the toast still
        // shows.
        navController?.navigateUp()
    }
}
