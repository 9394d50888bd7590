/*
 * Calls submitTransfer with allowOverdraw set to true after setting the confirmNegative state to
 * false. The state holders, stock counts, product, callback and context are captured at
 * construction and passed through unchanged. The constructor lists confirmNegative first, but it
 * is passed last.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Product
import kotlinx.coroutines.CoroutineScope

private class SubmitWithConfirm(private val confirmNegative: MutableState<Boolean>, private val scope: CoroutineScope, private val fromId: MutableState<String>, private val toId: MutableState<String>, private val quantity: MutableState<String>, private val busy: MutableState<Boolean>, private val product: Product?, private val fromStock: Int, private val toStock: Int, private val reason: MutableState<String>, private val note: MutableState<String>, private val onSuccess: () -> Unit, private val context: Context) : () -> Unit {
    override fun invoke() {
        // The flag is cleared before the submission call rather than after, so nothing here
        // overwrites a value submitTransfer may set on it.
        confirmNegative.value = false
        // The arguments are the same as in SubmitWithoutConfirm; only allowOverdraw differs.
        submitTransfer(
            scope,
            fromId,
            toId,
            quantity,
            busy,
            product,
            fromStock,
            toStock,
            reason,
            note,
            onSuccess,
            context,
            confirmNegative,
            allowOverdraw = true,
        )
    }
}
