/*
 * Calls submitTransfer with allowOverdraw set to false and does not change the confirmNegative
 * state.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Product
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor parameters are in the same order as submitTransfer's arguments, so each one is
 * passed through at the same position.
 */
private class SubmitWithoutConfirm(private val scope: CoroutineScope, private val fromId: MutableState<String>, private val toId: MutableState<String>, private val quantity: MutableState<String>, private val busy: MutableState<Boolean>, private val product: Product?, private val fromStock: Int, private val toStock: Int, private val reason: MutableState<String>, private val note: MutableState<String>, private val onSuccess: () -> Unit, private val context: Context, private val confirmNegative: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Unlike SubmitWithConfirm, this passes confirmNegative on with whatever value it
        // currently holds.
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
            allowOverdraw = false
        )
    }
}
