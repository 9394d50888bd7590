/*
 * Saves the edit-customer form: when validation passes, it reads each field, settles the VIP
 * level, builds an updated copy of the customer, stores it in CustomerRepository and then hands it
 * to onCustomerUpdated.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.CustomerVipLevel
import com.caldaria.merchant.data.model.CustomerVipSettings
import com.caldaria.merchant.data.model.withVipLevel
import com.caldaria.merchant.data.repository.CustomerRepository

/**
 * hasDebt is supplied by the caller rather than read from any form state.
 */
class EditCustomerDialogConfirmAction(private val customer: Customer, private val hasDebt: Boolean, private val onCustomerUpdated: (Customer) -> Unit, private val context: Context, private val idCardNumberState: MutableState<String>, private val nameState: MutableState<String>, private val nameErrorState: MutableState<String>, private val phoneState: MutableState<String>, private val phoneErrorState: MutableState<String>, private val addressState: MutableState<String>, private val addressErrorState: MutableState<String>, private val vipSettings: State<CustomerVipSettings>, private val vipLevelState: MutableState<CustomerVipLevel>) : () -> Unit {
    override fun invoke() {
        // A false result ends the call with nothing saved and no callback; each error state goes
        // to validateForm with its field.
        if (validateForm(context, idCardNumberState, nameState, nameErrorState, phoneState, phoneErrorState, addressState, addressErrorState)) {
            val name = readName(nameState)
            val phone = readPhone(phoneState)
            val address = readAddress(addressState)
            val idCardNumber = readIdCardNumber(idCardNumberState)
            // With the VIP feature disabled the customer is reset to no VIP level
            val newVipLevel = if (readVipSettings(vipSettings).enabled) readVipLevel(vipLevelState) else CustomerVipLevel.NONE
            val newTags = customer.tags.withVipLevel(newVipLevel)
            // copy keeps every property not named here; updatedAt becomes the current wall-clock
            // time in milliseconds.
            val updated = customer.copy(name = name, phone = phone, address = address, idCardNumber = idCardNumber, tags = newTags, hasDebt = hasDebt, updatedAt = System.currentTimeMillis())
            CustomerRepository.updateCustomer(updated)
            // Runs only after updateCustomer returns, with the same object that was stored.
            onCustomerUpdated(updated)
        }
    }
}
