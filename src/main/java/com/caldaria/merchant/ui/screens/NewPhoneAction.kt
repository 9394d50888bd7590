/*
 * Change handler for the phone field that stores each typed value in the shared newPhone state,
 * which is read at submit time.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class NewPhoneAction(
    private val newPhone: MutableState<String>,
) : (String) -> Unit {
        override fun invoke(it: String) {
                                            writeNewPhone(newPhone, it)
                                        }
}
