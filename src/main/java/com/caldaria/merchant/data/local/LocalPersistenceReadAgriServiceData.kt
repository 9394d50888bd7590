package com.caldaria.merchant.data.local

internal fun LocalPersistence.readAgriServiceData(database: LocalDatabase): LocalPersistence.AgriServiceData {
    val dao = database.localDataDao()
    // Cases are built from four separate table reads. migrated is true only when the
    // marker row exists.
    return LocalPersistence.AgriServiceData(
        migrated = dao.migrationState("agri_service_shared_preferences_v1") != null,
        cases = AgriServiceEntityGraph(
            dao.allAgriServiceCases(),
            dao.allAgriServiceRecords(),
            dao.allAgriServicePhotos(),
            dao.allAgriServiceProductUsages()
        ).toModels()
    )
}
