/*
 * Click handler for adding a paper receipt: below ten receipts it sets the shared dialog flag so
 * the upload dialog opens, otherwise it shows a short toast.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.PaperReceipt
import com.caldaria.merchant.utils.appString

/**
 * As a function object, an instance can be passed straight as an onClick lambda, and its writes to
 * the caller's MutableState trigger recomposition.
 */
internal class PaperReceiptAddAction(
    private val context: Context,
    private val receipts: MutableState<List<PaperReceipt>>,
    private val showUploadDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only up to 10 receipts may be attached
        if (receipts.value.size < 10) {
            showUploadDialog.value = true
        } else {
            Toast.makeText(context, appString(R.string.auto_l10n_98b8f4e1e79a), Toast.LENGTH_SHORT).show()
        }
    }
}
