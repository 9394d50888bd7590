package com.caldaria.merchant.data.local

/**
 * migrated depends only on the marker row, not on whether any customers exist.
 */
internal fun LocalPersistence.readCustomerData(database: LocalDatabase): LocalPersistence.CustomerData =
    LocalPersistence.CustomerData(
        migrated = database.localDataDao().migrationState("customers_shared_preferences_v1") != null,
        customers = database.localDataDao().allCustomers().map { customer -> customer.toModel() }
    )
