/*
 * Sends each new address text from the input field into the shared address state through
 * writeAddress.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

class AddressInputHandler(private val addressState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        writeAddress(addressState, it)
    }
}
