/*
 * Callback that stores a chosen supplier name and fills the phone field from
 * SupplierPreferenceRepository for that name.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.repository.SupplierPreferenceRepository

@Suppress("DuplicatedCode")
internal class SupplierSetter(
    private val supplierName: MutableState<String>,
    private val supplierPhone: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        supplierName.value = value
        // Overwrites any phone typed earlier with the repository's value for this name, which does
        // not pass through the SupplierPhoneSetter character filter.
        supplierPhone.value = SupplierPreferenceRepository.getSupplierPhone(value)
    }
}
