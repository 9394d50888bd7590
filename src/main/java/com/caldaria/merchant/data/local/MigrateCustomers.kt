/*
 * Imports customers into Room once, guarded by a migration-state key; failures return false.
 */
package com.caldaria.merchant.data.local

import com.caldaria.merchant.data.model.Customer

internal fun LocalDatabase.migrateCustomers(customers: List<Customer>): Boolean = io(false) { db ->
    if (db.localDataDao().migrationState("customers_shared_preferences_v1") != null) return@io true
    LocalPersistence.replaceCustomersInTransaction(db, customers, true)
    true
}
