/*
 * A no-argument callback that passes true with the held Boolean state to setShowAddressPicker on
 * every call.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class ShowAddressPickerAction internal constructor(
    private val showAddressPickerDelegate: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        setShowAddressPicker(showAddressPickerDelegate, true)
    }
}
