/*
 * Clears the customer table, inserts the given customers as local entities, and can also upsert a
 * migration marker with the current time.
 */
package com.caldaria.merchant.data.local

import com.caldaria.merchant.data.model.Customer

internal suspend fun replaceCustomersInTransactionBlock(
    db: LocalDatabase,
    customers: List<Customer>,
    markMigration: Boolean
) {
    val dao = db.localDataDao()
    dao.clearCustomers()
    // An empty list skips the upsert and leaves the table empty.
    if (customers.isNotEmpty()) dao.upsertCustomers(customers.map { it.toLocalEntity() })
    if (markMigration) {
        // sourceCount is the list size, which may be zero.
        dao.upsertMigrationState(
            LocalMigrationStateEntity("customers_shared_preferences_v1", System.currentTimeMillis(), customers.size)
        )
    }
}
