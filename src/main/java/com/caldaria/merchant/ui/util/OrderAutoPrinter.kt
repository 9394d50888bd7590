/*
 * Prints a new order automatically when the stored print settings supply a new-order override,
 * running the print on the main thread against the activity found by unwrapping the given context.
 * Any failure, whether thrown here or reported through the print service's callback, is logged and
 * shown to the user as a long toast, while coroutine cancellation is rethrown instead.
 */
package com.caldaria.merchant.ui.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import android.widget.Toast

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.utils.appString

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OrderAutoPrinter {
    suspend fun printIfEnabled(
        context: Context,
        order: Order
    ) {
        // A null override ends the call before any thread switch, so nothing is printed or
        // reported.
        val intent = PrintSettingsRepository.getSettings(context).newOrderPrintOverride() ?: return
        withContext(Dispatchers.Main) {
            try {
                // A finishing or destroyed activity counts as missing and lands in the generic
                // catch below.
                val activity = printActivity(context)
                    ?.takeUnless { it.isFinishing || it.isDestroyed }
                    ?: error("No active printing activity")
                OrderPrintService(activity).printOrder(
                    order = order,
                    paperFormat = intent.paperFormat,
                    onFailure = { error -> reportFailure(context, error) }
                )
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the caller's coroutine is not mistaken for a print
                // failure and toasted.
                throw error
            } catch (error: Exception) {
                reportFailure(context, error)
            }
        }
    }

    internal fun printActivity(context: Context): Activity? {
        var current: Context = context
        while (true) {
            if (current is Activity) return current
            // Unwrap context wrappers until an activity is found; stop on a self-referencing base
            if (current !is ContextWrapper || current.baseContext === current) return null
            current = current.baseContext
        }
    }

    private fun reportFailure(context: Context, error: Throwable) {
        Log.e("OrderAutoPrinter", "Unable to start new-order A4 printing", error)
        Toast.makeText(
            context,
            appString(R.string.print_auto_order_failed),
            Toast.LENGTH_LONG
        ).show()
    }
}
