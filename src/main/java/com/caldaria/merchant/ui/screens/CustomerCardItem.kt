/*
 * Renders the customer card as one lazy-list item. It reads the name, phone and address states and
 * passes them to ReceiptCustomerCard along with four callbacks. Each callback is built once per
 * item slot and kept by the composer, so the same instance is reused on every recomposition. The
 * three text callbacks write their own field and also clear the selected customer, so any manual
 * edit turns a picked customer back into free-entered details. The fourth callback flips whether
 * the customer selection is shown.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.ui.theme.AppColors

/** Customer: name/phone/address card. */
internal class CustomerCardItem(
    private val colors: AppColors,
    private val customerNameDelegate: MutableState<String>,
    private val customerPhoneDelegate: MutableState<String>,
    private val customerAddressDelegate: MutableState<String>,
    private val selectedCustomerDelegate: MutableState<Customer?>,
    private val showCustomerSelectionDelegate: MutableState<Boolean>,
) : Function3<LazyItemScope, Composer, Int, Unit> {

    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
      // When the change flags and composer.skipping allow it, the whole item is skipped and keeps
      // its last output.
      if ((changed and 0b1010001) == 0b10000 && composer.skipping) {
        composer.skipToGroupEnd()
      } else {
        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventStart(-1586673396, changed, -1, "com.caldaria.merchant.ui.screens.ReceiptOrderScreen.<anonymous>.<anonymous>.<anonymous> (ReceiptOrderScreen.kt:373)")
        }

        // Reading the states here, during composition, subscribes this item to them, so any edit
        // to them recomposes the card.
        val customerName = customerNameDelegate.value

        val customerPhone = customerPhoneDelegate.value

        val customerAddress = customerAddressDelegate.value
        composer.startReplaceableGroup(714577101)
        // On first composition the slot holds Composer.Empty, so the lambda is created and stored,
        // and later passes reuse it. It captures the state holders rather than the values read
        // above, so it always writes to the current state.
        var nameChangeValue: Any? = composer.rememberedValue()
        if (nameChangeValue === Composer.Empty) {
          // Editing the name detaches the previously selected customer
          nameChangeValue = { name: String ->
            customerNameDelegate.value = name
            selectedCustomerDelegate.value = null
          }
          composer.updateRememberedValue(nameChangeValue)
        }
        composer.endReplaceableGroup()
        val onCustomerNameChange = nameChangeValue as Function1<String, Unit>

        // Each callback has its own group key, so the remembered slots stay separate from one
        // another.
        composer.startReplaceableGroup(714579790)
        var phoneChangeValue: Any? = composer.rememberedValue()
        if (phoneChangeValue === Composer.Empty) {
          phoneChangeValue = { phone: String ->
            customerPhoneDelegate.value = phone
            selectedCustomerDelegate.value = null
          }
          composer.updateRememberedValue(phoneChangeValue)
        }
        composer.endReplaceableGroup()
        val onCustomerPhoneChange = phoneChangeValue as Function1<String, Unit>

        composer.startReplaceableGroup(714582576)
        var addressChangeValue: Any? = composer.rememberedValue()
        if (addressChangeValue === Composer.Empty) {
          addressChangeValue = { address: String ->
            customerAddressDelegate.value = address
            selectedCustomerDelegate.value = null
          }
          composer.updateRememberedValue(addressChangeValue)
        }
        composer.endReplaceableGroup()
        val onCustomerAddressChange = addressChangeValue as Function1<String, Unit>
        composer.startReplaceableGroup(714585439)
        var toggleValue: Any? = composer.rememberedValue()
        if (toggleValue === Composer.Empty) {
          // The flag is read at call time, so two taps return it to its original value.
          toggleValue = {
            showCustomerSelectionDelegate.value = !showCustomerSelectionDelegate.value
          }
          composer.updateRememberedValue(toggleValue)
        }
        composer.endReplaceableGroup()
        val onToggleCustomers = toggleValue as Function0<Unit>
        ReceiptOrderScreenKt.ReceiptCustomerCard(
          customerName,
          customerPhone,
          customerAddress,
          onCustomerNameChange,
          onCustomerPhoneChange,
          onCustomerAddressChange,
          onToggleCustomers,
          colors,
          composer,
          1797120
        )
        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventEnd()
        }
      }
    }
}
