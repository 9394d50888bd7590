/*
 * Imports the checked rows as new customers inside a coroutine. Each customer is saved locally and
 * then pushed to the server, one at a time. The importing flag is raised before launch and cleared
 * after the loop. onImported then receives the number saved and the number whose sync failed.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.service.normalizeCustomerPhone

import java.util.UUID

import kotlin.Unit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ImportSelectedRowsAction(
    private val rows: SnapshotStateList<CustomerImportRow>,
    private val scope: CoroutineScope,
    private val existingCustomers: List<Customer>,
    private val importing: MutableState<Boolean>,
    private val onImported: (Int, Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Unchecked rows, rows with a blank name, and rows that match an existing customer are
        // skipped. The duplicate check uses the customer list captured at construction.
        val selected = rows.filter { it.selected && it.name.isNotBlank() && duplicateKind(it, existingCustomers) == null }
        // When nothing qualifies, the flag stays unchanged and the callback is never called.
        if (selected.isEmpty()) return
        importing.value = true
        scope.launch {
            var imported = 0
            var syncFailed = 0
            selected.forEach { row ->
                val customer = Customer(
                    id = UUID.randomUUID().toString(),
                    name = row.name.trim(),
                    phone = normalizeCustomerPhone(row.phone),
                    address = row.address.trim(),
                    notes = row.notes.trim(),
                )
                // A locally saved customer counts as imported even when the server sync fails.
                if (CustomerRepository.addCustomer(customer, changeSource = false)) {
                    imported++
                    val pushed = ApiSyncService.syncSingleCustomer(customer)
                    if (!pushed.success) syncFailed++
                }
            }
            importing.value = false
            onImported(imported, syncFailed)
        }
    }
}
