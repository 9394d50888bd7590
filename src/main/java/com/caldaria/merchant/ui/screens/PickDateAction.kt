/*
 * Forwards a tap to pickDate with the context and the order-time and date-recognized state holders
 * it was built with.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

/** Date picker action. */
internal class PickDateAction(
    private val context: Context,
    private val orderTimeMillisDelegate: MutableState<Long>,
    private val dateWasRecognizedDelegate: MutableState<Boolean>,
) : Function0<Unit> {

  override fun invoke() {
    pickDate(context, orderTimeMillisDelegate, dateWasRecognizedDelegate)
  }
}
