/*
 * Writes the chosen payment method into its state, so composables that read it, such as the meta
 * card, recompose.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.PaymentMethod

internal class PaymentMethodChange(
    private val paymentMethodDelegate: MutableState<PaymentMethod>,
) : Function1<PaymentMethod, Unit> {

  override fun invoke(it: PaymentMethod) {
    paymentMethodDelegate.value = it
  }
}
