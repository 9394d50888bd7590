/*
 * Copies each edited paid-amount string straight into its state, without parsing or checks.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class PaidAmountChange(
    private val paidAmountTextDelegate: MutableState<String>,
) : Function1<String, Unit> {

  override fun invoke(it: String) {
    paidAmountTextDelegate.value = it
  }
}
