/*
 * Writes each received text into the shared contact-info state, replacing whatever value it held
 * before.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

private class ContactInfoUpdater(
    private val contactInfo: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        contactInfo.value = text
    }
}
