/*
 * Renders the receipt meta card as a lazy-list item. It reads the order time, the date-recognized
 * flag, the recognized total text, the paid amount text and the payment method, and passes them to
 * ReceiptMetaCard. The three edit callbacks are remembered once each and write straight into their
 * state holders. The date-pick action is built fresh on every composition and forwards the context
 * and both date states to pickDate.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.PaymentMethod
import com.caldaria.merchant.ui.theme.AppColors

/** Meta card: date, totals, paid amount, payment method. */
internal class MetaCardItem(
    private val colors: AppColors,
    private val orderTimeMillisDelegate: MutableState<Long>,
    private val dateWasRecognizedDelegate: MutableState<Boolean>,
    private val recognizedTotalTextDelegate: MutableState<String>,
    private val paidAmountTextDelegate: MutableState<String>,
    private val paymentMethodDelegate: MutableState<PaymentMethod>,
    private val context: Context,
) : Function3<LazyItemScope, Composer, Int, Unit> {

    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
      // This is the same skip check as in the other list items: with no relevant change and
      // skipping allowed, the old output stays.
      if ((changed and 0b1010001) == 0b10000 && composer.skipping) {
        composer.skipToGroupEnd()
      } else {
        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventStart(-368393779, changed, -1, "com.caldaria.merchant.ui.screens.ReceiptOrderScreen.<anonymous>.<anonymous>.<anonymous> (ReceiptOrderScreen.kt:385)")
        }

        // These reads subscribe the item to all five states, so a change to any of them recomposes
        // the card.
        val orderTimeMillis = orderTimeMillisDelegate.value

        val dateWasRecognized = dateWasRecognizedDelegate.value

        val recognizedTotalText = recognizedTotalTextDelegate.value

        val paidAmountText = paidAmountTextDelegate.value

        val paymentMethod = paymentMethodDelegate.value
        // Each remembered handler sits in its own keyed group and is created only when the slot
        // holds Composer.Empty.
        composer.startReplaceableGroup(714600507)
        var recognizedTotalValue: Any? = composer.rememberedValue()
        if (recognizedTotalValue === Composer.Empty) {
          // Writes edits into the recognized total text state.
          recognizedTotalValue = RecognizedNameChange(recognizedTotalTextDelegate)
          composer.updateRememberedValue(recognizedTotalValue)
        }
        composer.endReplaceableGroup()
        val onRecognizedTotalTextChange = recognizedTotalValue as Function1<String, Unit>

        composer.startReplaceableGroup(714602774)
        var paidAmountValue: Any? = composer.rememberedValue()
        if (paidAmountValue === Composer.Empty) {
          paidAmountValue = PaidAmountChange(paidAmountTextDelegate)
          composer.updateRememberedValue(paidAmountValue)
        }
        composer.endReplaceableGroup()
        val onPaidTextChange = paidAmountValue as Function1<String, Unit>

        composer.startReplaceableGroup(714604981)
        var paymentMethodValue: Any? = composer.rememberedValue()
        if (paymentMethodValue === Composer.Empty) {
          paymentMethodValue = PaymentMethodChange(paymentMethodDelegate)
          composer.updateRememberedValue(paymentMethodValue)
        }
        composer.endReplaceableGroup()
        val onPaymentMethodChange = paymentMethodValue as Function1<PaymentMethod, Unit>

        // This action is not stored with the composer, so ReceiptMetaCard receives a new
        // PickDateAction instance on each composition.
        val onPickDate = PickDateAction(context, orderTimeMillisDelegate, dateWasRecognizedDelegate)
        ReceiptOrderScreenKt.ReceiptMetaCard(
          orderTimeMillis,
          dateWasRecognized,
          recognizedTotalText,
          paidAmountText,
          paymentMethod,
          onRecognizedTotalTextChange,
          onPaidTextChange,
          onPaymentMethodChange,
          onPickDate,
          colors,
          composer,
          14352384
        )
        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventEnd()
        }
      }
    }
}
