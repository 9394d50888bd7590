package com.caldaria.merchant.data.local

/**
 * migrationCompleted depends only on the marker row, not on whether any customers exist.
 */
internal fun LocalPersistence.readCustomerData(database: LocalDatabase): LocalPersistence.CustomerData =
    LocalPersistence.CustomerData(
        migrationCompleted = database.localDataDao().migrationState("customers_shared_preferences_v1") != null,
        records = database.localDataDao().allCustomers().map { customer -> customer.toModel() }
    )
