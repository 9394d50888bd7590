/*
 * Turns the cases into an entity graph, replaces all stored agri service data and records the
 * migration marker.
 */
package com.caldaria.merchant.data.local

import com.caldaria.merchant.data.model.AgriServiceCase

internal suspend fun LocalDatabase.replaceAgriServiceCases(cases: List<AgriServiceCase>): Boolean {
    LocalPersistence.replaceAgriServiceCasesInTransaction(this, cases.toLocalAgriServiceGraph(), markMigration = true)
    return true
}
