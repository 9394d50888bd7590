/*
 * Callback that filters typed phone input before storing it in shared state.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableState

@Suppress("DuplicatedCode")
internal class SupplierPhoneSetter(private val supplierPhone: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(value: String) {
        // Only allow digits, +, -, spaces
        val filtered = value.filter { it.isDigit() || it == '+' || it == '-' || it == ' ' }
        // For example, "+1 (555) 010-2030" is stored as "+1 555 010-2030", and an all-letter entry
        // becomes empty.
        supplierPhone.value = filtered
    }
}
