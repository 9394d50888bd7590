/*
 * Stores the app's local business data in a Room database and tracks, per data domain, whether
 * older shared-preference data has already been moved in. Callers must call initialize first;
 * until then, and whenever a database call throws, each method returns the fallback value passed
 * to io or ioAsync instead of throwing. Each domain has a migrate method that writes only while
 * its marker row is absent, a replace method that always rewrites, and a read method that reports
 * migrated = false when the marker is missing. Replace methods run their table writes and the
 * marker upsert in one Room transaction, so a failure rolls both back.
 */
package com.caldaria.merchant.data.local

import android.content.Context
import android.util.Log
import androidx.room.withTransaction
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.DeliveryTask
import com.caldaria.merchant.data.model.Note
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.Product
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object LocalPersistence {
    private const val TAG = "LocalPersistence"
    /**
     * Each of these keys names one row in the migration-state table, and read methods check only
     * whether that row exists. Renaming a key makes that domain look unmigrated, so its migrate
     * method would write again.
     */
    private const val SNAPSHOT_MIGRATION = "shared_preferences_snapshots_v1"
    private const val OUTBOX_MIGRATION = "sync_outbox_shared_preferences_v1"
    private const val STOCK_MIGRATION = "stock_records_shared_preferences_v1"
    private const val PURCHASE_BATCH_MIGRATION = "purchase_batches_shared_preferences_v1"
    private const val PRODUCT_MIGRATION = "products_shared_preferences_v1"
    private const val CUSTOMER_MIGRATION = "customers_shared_preferences_v1"
    private const val NOTE_MIGRATION = "notes_shared_preferences_v1"
    private const val AGRI_SERVICE_MIGRATION = "agri_service_shared_preferences_v1"
    private const val DELIVERY_TASK_MIGRATION = "delivery_tasks_shared_preferences_v1"
    private const val ORDER_MIGRATION = "orders_shared_preferences_v1"
    /**
     * Set once by initialize and read by every io and ioAsync call. Volatile makes a database
     * assigned on one thread visible to callers on other threads.
     */
    @Volatile private var database: LocalDatabase? = null

    fun initialize(context: Context) {
        // The outer check skips the lock once the database is set. The inner check stops two
        // threads that both saw null from each calling LocalDatabase.get.
        if (database == null) synchronized(this) { if (database == null) database = LocalDatabase.get(context) }
    }

    /**
     * Returns whether any snapshot rows exist, not whether this call copied anything. A second
     * call, or a call with an empty source when the table already holds rows, still returns true.
     */
    fun migrateSnapshots(source: Map<String, String>): Boolean = io(false) { db ->
        val dao = db.localDataDao()
        val migrated = dao.migrationState(SNAPSHOT_MIGRATION) != null
        // When the marker is already present, source is ignored entirely, even if it holds keys
        // the table lacks.
        if (!migrated) {
            // The snapshots and the marker commit together, so a crash part-way leaves no marker
            // and the next call copies everything again.
            db.withTransaction {
                source.forEach { (k, v) -> dao.upsertSnapshot(v.toSnapshot(k)) }
                // The marker records source.size as its count. An empty map still writes the
                // marker with count 0, so later calls skip copying.
                dao.upsertMigrationState(LocalMigrationStateEntity(SNAPSHOT_MIGRATION, System.currentTimeMillis(), source.size))
            }
        }
        dao.snapshotCount() > 0
    }

    /**
     * Returns null in three cases: the key is absent, the database is not initialised, or the
     * query throws.
     */
    fun readSnapshot(key: String): String? = io(null) { it.localDataDao().snapshot(key)?.payload }

    fun writeSnapshot(key: String, payload: String): Boolean = io(false) {
        // The payload is hashed and timestamped on every write, so rewriting an identical payload
        // still changes the stored time.
        it.localDataDao().upsertSnapshot(payload.toSnapshot(key))
        true
    }

    /**
     * Same query as readOutboxData, but it suspends on the IO dispatcher instead of blocking the
     * caller with runBlocking.
     */
    suspend fun readOutboxDataAsync(): OutboxData = ioAsync(OutboxData(migrated = false)) { db ->
        val dao = db.localDataDao()
        // Entries are loaded only when the marker exists. Without it the result has migrated =
        // false and an empty list, which is also what an uninitialised database returns.
        dao.migrationState(OUTBOX_MIGRATION)?.let {
            OutboxData(migrated = true, entries = dao.allOutboxEntries())
        } ?: OutboxData(migrated = false)
    }

    fun readOutboxData(): OutboxData = io(OutboxData(migrated = false)) { db ->
        val dao = db.localDataDao()
        dao.migrationState(OUTBOX_MIGRATION)?.let {
            OutboxData(migrated = true, entries = dao.allOutboxEntries())
        } ?: OutboxData(migrated = false)
    }

    /**
     * Copies the given entries in only on the first run. Later calls leave the table untouched.
     */
    fun migrateOutbox(entries: List<SyncOutboxEntity>): Boolean = io(false) { db ->
        val dao = db.localDataDao()
        if (dao.migrationState(OUTBOX_MIGRATION) == null) {
            db.withTransaction {
                dao.upsertOutbox(entries)
                dao.upsertMigrationState(LocalMigrationStateEntity(OUTBOX_MIGRATION, System.currentTimeMillis(), entries.size))
            }
        }
        // Returns true even when the marker already existed and nothing was written. false means
        // only that the database was missing or a call failed.
        true
    }

    suspend fun migrateOutboxAsync(entries: List<SyncOutboxEntity>): Boolean = ioAsync(false) { db ->
        val dao = db.localDataDao()
        if (dao.migrationState(OUTBOX_MIGRATION) == null) {
            db.withTransaction {
                dao.upsertOutbox(entries)
                dao.upsertMigrationState(LocalMigrationStateEntity(OUTBOX_MIGRATION, System.currentTimeMillis(), entries.size))
            }
        }
        true
    }

    /**
     * Writes a single outbox row, and also sets the marker if it is still missing.
     */
    fun upsertOutbox(entry: SyncOutboxEntity): Boolean = io(false) {
        it.localDataDao().upsertOutbox(entry)
        // Marking here means a row written before any migration makes the next read report
        // migrated = true, so the migrate step that follows will skip its copy. The count of 1
        // stands for this single row.
        ensureOutboxMigrationMarked(it, 1)
        true
    }

    suspend fun upsertOutboxAsync(entry: SyncOutboxEntity): Boolean = ioAsync(false) {
        it.localDataDao().upsertOutbox(entry)
        ensureOutboxMigrationMarked(it, 1)
        true
    }

    fun acknowledgeOutbox(scopeKey: String, type: String, id: String, updatedAt: Long): Boolean = io(false) {
        it.localDataDao().acknowledgeOutbox(scopeKey, type, id, updatedAt)
        // Acknowledging adds no rows, so a marker created here records a count of 0.
        ensureOutboxMigrationMarked(it, 0)
        true
    }

    suspend fun acknowledgeOutboxAsync(scopeKey: String, type: String, id: String, updatedAt: Long): Boolean = ioAsync(false) {
        it.localDataDao().acknowledgeOutbox(scopeKey, type, id, updatedAt)
        ensureOutboxMigrationMarked(it, 0)
        true
    }

    /**
     * Clears the outbox and inserts entries inside one transaction, so readers never see a
     * half-replaced table. An empty list leaves the outbox empty.
     */
    fun replaceOutbox(entries: List<SyncOutboxEntity>): Boolean = io(false) { db ->
        db.withTransaction { db.localDataDao().apply { clearOutbox(); upsertOutbox(entries) } }
        // The marker is added only if missing. Unlike the other domains' replace methods, this one
        // keeps an existing marker's time and count unchanged.
        ensureOutboxMigrationMarked(db, entries.size)
        true
    }

    suspend fun replaceOutboxAsync(entries: List<SyncOutboxEntity>): Boolean = ioAsync(false) { db ->
        db.withTransaction { db.localDataDao().apply { clearOutbox(); upsertOutbox(entries) } }
        ensureOutboxMigrationMarked(db, entries.size)
        true
    }

    /**
     * Checks for the marker and writes it only if absent, so the first recorded time and count
     * survive later calls.
     */
    internal fun ensureOutboxMigrationMarked(db: LocalDatabase, sourceCount: Int) {
        if (db.localDataDao().migrationState(OUTBOX_MIGRATION) == null) {
            db.localDataDao().upsertMigrationState(LocalMigrationStateEntity(OUTBOX_MIGRATION, System.currentTimeMillis(), sourceCount))
        }
    }

    fun readStockData(): StockData = io(StockData(migrated = false)) { db ->
        val dao = db.localDataDao()
        // Records and pending deletes are returned only when the stock marker exists. Otherwise
        // both lists are empty.
        if (dao.migrationState(STOCK_MIGRATION) != null) StockData(true, dao.allStockRecords(), dao.allPendingStockDeletes()) else StockData(false)
    }

    fun migrateStockData(records: List<StockRecordEntity>, pendingDeletes: List<PendingStockRecordDeleteEntity>): Boolean = io(false) { db ->
        val dao = db.localDataDao()
        // When the marker is present the given lists are discarded and the call still returns
        // true.
        if (dao.migrationState(STOCK_MIGRATION) == null) replaceStockDataInTransaction(db, records, pendingDeletes, true)
        true
    }

    /**
     * Always passes true, so every replace overwrites the stock marker with a new time and count.
     */
    fun replaceStockData(records: List<StockRecordEntity>, pendingDeletes: List<PendingStockRecordDeleteEntity>): Boolean = io(false) { db ->
        replaceStockDataInTransaction(db, records, pendingDeletes, true)
        true
    }

    internal suspend fun replaceStockDataInTransaction(
        db: LocalDatabase,
        records: List<StockRecordEntity>,
        pendingDeletes: List<PendingStockRecordDeleteEntity>,
        markMigration: Boolean
    ) {
        db.withTransaction {
            // The block is told not to mark the migration itself. The marker is written just
            // below, inside the same transaction, with the combined count.
            ReplaceStockDataInTransactionBlock(db, records, pendingDeletes, markMigration = false).invoke()
            if (markMigration) {
                // The count is records plus pending deletes. For example, 3 records and 2 pending
                // deletes store 5.
                db.localDataDao().upsertMigrationState(LocalMigrationStateEntity(STOCK_MIGRATION, System.currentTimeMillis(), records.size + pendingDeletes.size))
            }
        }
    }

    fun readPurchaseBatchData(): PurchaseBatchData = io(PurchaseBatchData(migrated = false)) { db ->
        val dao = db.localDataDao()
        if (dao.migrationState(PURCHASE_BATCH_MIGRATION) != null) {
            PurchaseBatchData(true, dao.allPurchaseBatches())
        } else PurchaseBatchData(false)
    }

    fun migratePurchaseBatches(batches: List<PurchaseBatchEntity>): Boolean = io(false) { db ->
        val dao = db.localDataDao()
        // Runs only on the first call. Once the marker exists the batches are ignored, but the
        // call still returns true.
        if (dao.migrationState(PURCHASE_BATCH_MIGRATION) == null) replacePurchaseBatchesInTransaction(db, batches, true)
        true
    }

    fun replacePurchaseBatches(batches: List<PurchaseBatchEntity>): Boolean = io(false) { db ->
        replacePurchaseBatchesInTransaction(db, batches, true)
        true
    }

    internal suspend fun replacePurchaseBatchesInTransaction(
        db: LocalDatabase,
        batches: List<PurchaseBatchEntity>,
        markMigration: Boolean
    ) {
        db.withTransaction {
            // As with stock, the block's own marking is turned off. The marker below is upserted
            // in the same transaction, so a failure rolls back both.
            db.replacePurchaseBatchesInTransactionBlock(batches, markMigration = false)
            if (markMigration) {
                db.localDataDao().upsertMigrationState(LocalMigrationStateEntity(PURCHASE_BATCH_MIGRATION, System.currentTimeMillis(), batches.size))
            }
        }
    }

    fun readProductData(): ProductData = io(ProductData(migrated = false)) { db ->
        val dao = db.localDataDao()
        if (dao.migrationState(PRODUCT_MIGRATION) != null) {
            // Stored product rows are converted back to Product models here. Deleted ids are
            // returned as entities, unchanged.
            ProductData(true, dao.allProducts().map { it.toModel() }, dao.allDeletedProductIds())
        } else ProductData(false)
    }

    fun migrateProducts(products: List<Product>, deletedProductIds: List<DeletedProductIdEntity>): Boolean = io(false) { db ->
        val dao = db.localDataDao()
        // On first migration both the products and the deleted ids go in through one transaction.
        // Later calls return true without writing.
        if (dao.migrationState(PRODUCT_MIGRATION) == null) replaceProductsInTransaction(db, products, deletedProductIds, true)
        true
    }

    /**
     * Passes an empty list of deleted ids, so the marker count becomes products.size.
     */
    fun replaceProducts(products: List<Product>): Boolean = io(false) { db ->
        replaceProductsInTransaction(db, products, emptyList(), true)
        true
    }

    fun replaceDeletedProductIds(entries: List<DeletedProductIdEntity>): Boolean = io(false) { db ->
        db.localDataDao().apply { clearDeletedProductIds(); upsertDeletedProductIds(entries) }
        true
    }

    /**
     * Removes the product row, then records its id as deleted.
     */
    fun addDeletedProductId(entry: DeletedProductIdEntity): Boolean = io(false) { db ->
        val dao = db.localDataDao()
        dao.deleteProductEntity(entry.productId)
        dao.upsertDeletedProductIds(listOf(entry))
        true
    }

    internal suspend fun replaceProductsInTransaction(
        db: LocalDatabase,
        products: List<Product>,
        deletedProductIds: List<DeletedProductIdEntity>,
        markMigration: Boolean
    ) {
        db.withTransaction {
            db.replaceProductsInTransactionBlock(products, deletedProductIds, markMigration = false)
            if (markMigration) {
                // The count is products plus deleted ids. For example, 10 products and 2 deleted
                // ids store 12.
                db.localDataDao().upsertMigrationState(LocalMigrationStateEntity(PRODUCT_MIGRATION, System.currentTimeMillis(), products.size + deletedProductIds.size))
            }
        }
    }

    fun readCustomerData(): CustomerData = io(CustomerData(migrated = false)) { db ->
        val dao = db.localDataDao()
        // Customer rows are converted to models only when the marker exists. Otherwise the list is
        // empty.
        if (dao.migrationState(CUSTOMER_MIGRATION) != null) CustomerData(true, dao.allCustomers().map { it.toModel() }) else CustomerData(false)
    }

    fun migrateCustomers(customers: List<Customer>): Boolean = io(false) { db ->
        val dao = db.localDataDao()
        if (dao.migrationState(CUSTOMER_MIGRATION) == null) replaceCustomersInTransaction(db, customers, true)
        true
    }

    fun replaceCustomers(customers: List<Customer>): Boolean = io(false) { db ->
        replaceCustomersInTransaction(db, customers, true)
        true
    }

    internal suspend fun replaceCustomersInTransaction(db: LocalDatabase, customers: List<Customer>, markMigration: Boolean) {
        db.withTransaction {
            replaceCustomersInTransactionBlock(db, customers, markMigration = false)
            // The marker is upserted after the block, inside the same transaction, with
            // customers.size as its count.
            if (markMigration) db.localDataDao().upsertMigrationState(LocalMigrationStateEntity(CUSTOMER_MIGRATION, System.currentTimeMillis(), customers.size))
        }
    }

    fun readNoteData(): NoteData = io(NoteData(migrated = false)) { db ->
        val dao = db.localDataDao()
        if (dao.migrationState(NOTE_MIGRATION) != null) NoteData(true, dao.allNotes().map { it.toModel() }) else NoteData(false)
    }

    fun migrateNotes(notes: List<Note>): Boolean = io(false) { db ->
        val dao = db.localDataDao()
        if (dao.migrationState(NOTE_MIGRATION) == null) replaceNotesInTransaction(db, notes, true)
        true
    }

    fun replaceNotes(notes: List<Note>): Boolean = io(false) { db ->
        replaceNotesInTransaction(db, notes, true)
        true
    }

    internal suspend fun replaceNotesInTransaction(db: LocalDatabase, notes: List<Note>, markMigration: Boolean) {
        db.withTransaction {
            // notesTransactionBlock returns a function, and the trailing () runs it inside this
            // transaction. Without the call, no notes would be written.
            notesTransactionBlock(db, notes, markMigration = false)()
            if (markMigration) db.localDataDao().upsertMigrationState(LocalMigrationStateEntity(NOTE_MIGRATION, System.currentTimeMillis(), notes.size))
        }
    }

    fun readAgriServiceData(): AgriServiceData = io(AgriServiceData(migrated = false)) { db ->
        val dao = db.localDataDao()
        if (dao.migrationState(AGRI_SERVICE_MIGRATION) != null) {
            // The four tables are read separately and combined into one graph before conversion,
            // so each case is rebuilt together with its records, photos and product usages.
            AgriServiceData(
                true,
                AgriServiceEntityGraph(dao.allAgriServiceCases(), dao.allAgriServiceRecords(), dao.allAgriServicePhotos(), dao.allAgriServiceProductUsages()).toModels()
            )
        } else AgriServiceData(false)
    }

    fun migrateAgriServiceCases(cases: List<AgriServiceCase>): Boolean = io(false) { db ->
        val dao = db.localDataDao()
        // The models are turned into an entity graph before the transaction, so a conversion error
        // throws before anything is written, and io then returns false.
        if (dao.migrationState(AGRI_SERVICE_MIGRATION) == null) replaceAgriServiceCasesInTransaction(db, cases.toLocalAgriServiceGraph(), true)
        true
    }

    fun replaceAgriServiceCases(cases: List<AgriServiceCase>): Boolean = io(false) { db ->
        replaceAgriServiceCasesInTransaction(db, cases.toLocalAgriServiceGraph(), true)
        true
    }

    internal suspend fun replaceAgriServiceCasesInTransaction(
        db: LocalDatabase,
        graph: AgriServiceEntityGraph,
        markMigration: Boolean
    ) {
        db.withTransaction {
            replaceAgriServiceCasesInTransactionBlock(db, graph, markMigration = false)
            if (markMigration) {
                db.localDataDao().upsertMigrationState(LocalMigrationStateEntity(
                    AGRI_SERVICE_MIGRATION,
                    System.currentTimeMillis(),
                    graph.cases.size
                ))
            }
        }
    }

    fun readDeliveryTaskData(): DeliveryTaskData = io(DeliveryTaskData(migrated = false)) { db ->
        val dao = db.localDataDao()
        if (dao.migrationState(DELIVERY_TASK_MIGRATION) != null) {
            DeliveryTaskData(
                true,
                DeliveryTaskEntityGraph(dao.allDeliveryTasks(), dao.allDeliveryTaskProofs(), dao.allDeliveryTaskItems()).toModels()
            )
        } else DeliveryTaskData(false)
    }

    /**
     * Like the service cases, the marker counts tasks only, not items or proofs.
     */
    fun migrateDeliveryTasks(tasks: List<DeliveryTask>): Boolean = io(false) { db ->
        val dao = db.localDataDao()
        if (dao.migrationState(DELIVERY_TASK_MIGRATION) == null) replaceDeliveryTasksInTransaction(db, tasks.toLocalDeliveryTaskGraph(), true)
        true
    }

    fun replaceDeliveryTasks(tasks: List<DeliveryTask>): Boolean = io(false) { db ->
        replaceDeliveryTasksInTransaction(db, tasks.toLocalDeliveryTaskGraph(), true)
        true
    }

    internal suspend fun replaceDeliveryTasksInTransaction(
        db: LocalDatabase,
        graph: DeliveryTaskEntityGraph,
        markMigration: Boolean
    ) {
        db.withTransaction {
            // The block must be invoked with (), as it is for notes and orders. Building the block
            // alone writes nothing.
            deliveryTasksTransactionBlock(db, graph, markMigration = false)()
            if (markMigration) {
                db.localDataDao().upsertMigrationState(LocalMigrationStateEntity(
                    DELIVERY_TASK_MIGRATION,
                    System.currentTimeMillis(),
                    graph.tasks.size
                ))
            }
        }
    }

    fun readOrderData(): OrderData = io(OrderData(migrated = false)) { db ->
        val dao = db.localDataDao()
        if (dao.migrationState(ORDER_MIGRATION) != null) {
            // Orders are rebuilt from the full entity graph. Deleted order ids come back as
            // entities, as for products.
            OrderData(true, readOrderGraph(dao).toModels(), dao.allDeletedOrderIds())
        } else OrderData(false)
    }

    fun migrateOrders(orders: List<Order>, deletedOrderIds: List<DeletedOrderIdEntity>): Boolean = io(false) { db ->
        val dao = db.localDataDao()
        if (dao.migrationState(ORDER_MIGRATION) == null) {
            // The deleted ids are written in the same transaction as the order graph, and the
            // marker counts both.
            replaceOrdersInTransaction(db, orders.toLocalOrderGraph(), deletedOrderIds, true)
        }
        true
    }

    /**
     * The replace clears the deleted-order ids too, so the stored ones are read first and written
     * back.
     */
    fun replaceOrders(orders: List<Order>): Boolean = io(false) { db ->
        replaceOrdersInTransaction(db, orders.toLocalOrderGraph(), db.localDataDao().allDeletedOrderIds(), true)
        true
    }

    fun replaceDeletedOrderIds(entries: List<DeletedOrderIdEntity>): Boolean = io(false) { db ->
        db.localDataDao().apply {
            // As with products, the clear and the upsert run without withTransaction.
            clearDeletedOrderIds()
            upsertDeletedOrderIds(entries)
        }
        true
    }

    internal suspend fun replaceOrdersInTransaction(
        db: LocalDatabase,
        graph: OrderEntityGraph,
        deletedOrderIds: List<DeletedOrderIdEntity>,
        markMigration: Boolean
    ) {
        db.withTransaction {
            ordersTransactionBlock(db, graph, deletedOrderIds, markMigration = false)()
            // The count is orders plus deleted ids, and excludes child rows such as items, batches
            // or payments. For example, 4 orders and 1 deleted id store 5.
            if (markMigration) {
                db.localDataDao().upsertMigrationState(LocalMigrationStateEntity(
                    ORDER_MIGRATION,
                    System.currentTimeMillis(),
                    graph.orders.size + deletedOrderIds.size
                ))
            }
        }
    }

    /**
     * Loads all thirteen order-related tables in separate queries. No transaction is opened here,
     * so the caller decides whether the reads share one.
     */
    internal fun readOrderGraph(dao: LocalDataDao) = OrderEntityGraph(
        orders = dao.allOrders(),
        orderItems = dao.allOrderItems(),
        deliveryBatches = dao.allOrderDeliveryBatches(),
        deliveryItems = dao.allOrderDeliveryItems(),
        deliveryProofs = dao.allOrderDeliveryProofs(),
        paperReceipts = dao.allOrderPaperReceipts(),
        returnRecords = dao.allOrderReturnRecords(),
        returnItems = dao.allOrderReturnItems(),
        returnProofs = dao.allOrderReturnProofs(),
        restockRecords = dao.allOrderRestockRecords(),
        restockItems = dao.allOrderRestockItems(),
        paymentRecords = dao.allOrderPaymentRecords(),
        snapshots = dao.allOrderSnapshots()
    )

    /**
     * Builds a snapshot row whose hash is the SHA-256 of the payload's UTF-8 bytes, as lowercase
     * hex. Each of the 32 digest bytes becomes two characters through %02x, giving 64 characters
     * in total.
     */
    internal fun String.toSnapshot(key: String): BusinessSnapshotEntity {
        val payload = this
        return BusinessSnapshotEntity(
            key,
            payload,
            MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) },
            System.currentTimeMillis()
        )
    }

    // Runs the block on the IO dispatcher; falls back when Room isn't initialised or the block fails.
    private fun <T> io(fallback: T, block: suspend (LocalDatabase) -> T): T {
        // With no database this returns the fallback without logging, so an uninitialised database
        // and an empty result can look the same to the caller.
        val db = database ?: return fallback
        // runBlocking blocks the calling thread until the block finishes. Any exception, including
        // one that rolls back a transaction, is logged and turned into the fallback.
        return runCatching { runBlocking(Dispatchers.IO) { block(db) } }
            .onFailure { Log.e(TAG, "Room 本地存储失败，继续使用旧存储回退", it) }
            .getOrDefault(fallback)
    }

    /**
     * Suspending version of io. Both the lookup and the fallback rules are the same, but the block
     * runs through withContext.
     */
    private suspend fun <T> ioAsync(fallback: T, block: suspend (LocalDatabase) -> T): T {
        val db = database ?: return fallback
        // runCatching runs inside withContext, so failures on the IO thread are caught there and
        // the fallback is returned to the caller's context.
        return withContext(Dispatchers.IO) {
            runCatching { block(db) }
                .onFailure { Log.e(TAG, "Room 本地存储失败，继续使用旧存储回退", it) }
                .getOrDefault(fallback)
        }
    }
    /**
     * Every result type has migrated first and empty-list defaults, so the fallback can be built
     * from migrated = false alone.
     */
    data class OutboxData(
        val migrated: Boolean,
        val entries: List<SyncOutboxEntity> = emptyList()
    )
    data class StockData(
        val migrated: Boolean,
        val records: List<StockRecordEntity> = emptyList(),
        val pendingDeletes: List<PendingStockRecordDeleteEntity> = emptyList()
    )
    data class PurchaseBatchData(
        val migrated: Boolean,
        val batches: List<PurchaseBatchEntity> = emptyList()
    )
    data class ProductData(
        val migrated: Boolean,
        val products: List<Product> = emptyList(),
        val deletedProductIds: List<DeletedProductIdEntity> = emptyList()
    )
    data class CustomerData(val migrated: Boolean, val customers: List<Customer> = emptyList())
    data class NoteData(val migrated: Boolean, val notes: List<Note> = emptyList())
    data class AgriServiceData(val migrated: Boolean, val cases: List<AgriServiceCase> = emptyList())
    data class DeliveryTaskData(val migrated: Boolean, val tasks: List<DeliveryTask> = emptyList())
    data class OrderData(
        val migrated: Boolean,
        val orders: List<Order> = emptyList(),
        val deletedOrderIds: List<DeletedOrderIdEntity> = emptyList()
    )
}
