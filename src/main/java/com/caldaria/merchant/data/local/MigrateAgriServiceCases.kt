/*
 * Imports agri service cases into Room once, guarded by a migration-state key.
 */
package com.caldaria.merchant.data.local

import com.caldaria.merchant.data.model.AgriServiceCase

internal fun LocalDatabase.migrateAgriServiceCases(cases: List<AgriServiceCase>): Boolean = io(false) { db ->
    if (db.localDataDao().migrationState("agri_service_shared_preferences_v1") != null) return@io true
    val graph = cases.toLocalAgriServiceGraph()
    LocalPersistence.replaceAgriServiceCasesInTransaction(db, graph, true)
    true
}
