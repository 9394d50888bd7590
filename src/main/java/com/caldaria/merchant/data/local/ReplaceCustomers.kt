/*
 * Replaces all stored customers and records the customers migration marker, returning true once
 * that call completes.
 */
package com.caldaria.merchant.data.local

import com.caldaria.merchant.data.model.Customer

internal suspend fun LocalDatabase.replaceCustomers(customers: List<Customer>): Boolean {
    LocalPersistence.replaceCustomersInTransaction(this, customers, markMigration = true)
    return true
}
