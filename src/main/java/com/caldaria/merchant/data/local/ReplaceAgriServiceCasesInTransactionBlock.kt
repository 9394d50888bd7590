/*
 * Empties all four agri service tables, then writes the graph's cases, records, photos and product
 * usages, and can also record a migration marker with the current time.
 */
package com.caldaria.merchant.data.local

internal suspend fun replaceAgriServiceCasesInTransactionBlock(
    db: LocalDatabase,
    graph: AgriServiceEntityGraph,
    markMigration: Boolean
) {
    val dao = db.localDataDao()
    // The tables are cleared in the order usages, photos, records, cases, which is the reverse of
    // the insert order below.
    dao.clearAgriServiceProductUsages()
    dao.clearAgriServicePhotos()
    dao.clearAgriServiceRecords()
    dao.clearAgriServiceCases()
    // An empty list skips its upsert, so an empty graph leaves all four tables empty.
    if (graph.cases.isNotEmpty()) dao.upsertAgriServiceCases(graph.cases)
    if (graph.records.isNotEmpty()) dao.upsertAgriServiceRecords(graph.records)
    if (graph.photos.isNotEmpty()) dao.upsertAgriServicePhotos(graph.photos)
    if (graph.usages.isNotEmpty()) dao.upsertAgriServiceProductUsages(graph.usages)
    if (markMigration) {
        // sourceCount counts cases only, not records, photos or usages.
        dao.upsertMigrationState(
            LocalMigrationStateEntity(
                migrationId = "agri_service_shared_preferences_v1",
                completedAt = System.currentTimeMillis(),
                sourceCount = graph.cases.size
            )
        )
    }
}
