/*
 * Declares the Room queries behind the local cache: a snapshot table looked up by scope key, and a
 * read-all, upsert-list and clear-all group for each cached table, plus the sync outbox, pending
 * deletes and migration state. Every method is a plain blocking call, and Room rejects such calls
 * on the main thread unless the database is built to allow them. The list reads return whole
 * tables in a fixed order, and most child tables sort by parent id first so their rows come
 * grouped by order, record or batch. Upserts replace a row whose key already exists, and each
 * clear empties its table for all scopes at once.
 */
package com.caldaria.merchant.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Room generates the implementation and checks each query against the entity tables at build time,
 * so a renamed column or table must be changed here as well.
 */
@Dao
interface LocalDataDao {
    /**
     * Returns null when no snapshot row has this scope key.
     */
    @Query("SELECT * FROM business_snapshots WHERE scopeKey = :key LIMIT 1")
    fun snapshot(key: String): BusinessSnapshotEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertSnapshot(snapshot: BusinessSnapshotEntity)

    /**
     * Counts snapshots under every scope key, not only the current one, so a non-zero result only
     * means that some snapshot is cached.
     */
    @Query("SELECT COUNT(*) FROM business_snapshots")
    fun snapshotCount(): Int

    /**
     * Ordered by productId, so the order stays the same from one read to the next.
     */
    @Query("SELECT * FROM products ORDER BY productId ASC")
    fun allProducts(): List<ProductEntity>

    /**
     * REPLACE deletes the conflicting row and inserts the new one, so every column of the stored
     * product takes the incoming value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertProducts(products: List<ProductEntity>)

    /**
     * Removes the products of every scope, because this table has no clear for a single scope.
     */
    @Query("DELETE FROM products")
    fun clearProducts()

    /**
     * Deleting an id that is not stored changes nothing and raises no error.
     */
    @Query("DELETE FROM products WHERE productId = :productId")
    fun deleteProductEntity(productId: String)

    /**
     * Newest update comes first. Rows with equal updatedAt have no defined order relative to each
     * other, and the same holds for orders below.
     */
    @Query("SELECT * FROM customers ORDER BY updatedAt DESC")
    fun allCustomers(): List<CustomerEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertCustomers(customers: List<CustomerEntity>)

    @Query("DELETE FROM customers")
    fun clearCustomers()

    @Query("SELECT * FROM orders ORDER BY updatedAt DESC")
    fun allOrders(): List<OrderEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertOrders(orders: List<OrderEntity>)

    @Query("DELETE FROM orders")
    fun clearOrders()

    /**
     * Sorting by orderId, then position, keeps each order's items next to each other in position
     * order, so grouping by orderId preserves line order.
     */
    @Query("SELECT * FROM order_items ORDER BY orderId ASC, position ASC")
    fun allOrderItems(): List<OrderItemEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertOrderItems(items: List<OrderItemEntity>)

    @Query("DELETE FROM order_items")
    fun clearOrderItems()

    /**
     * Items of one order stay together and are grouped by batchId before position.
     */
    @Query("SELECT * FROM order_delivery_items ORDER BY orderId ASC, batchId ASC, position ASC")
    fun allOrderDeliveryItems(): List<OrderDeliveryItemEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertOrderDeliveryItems(items: List<OrderDeliveryItemEntity>)

    @Query("DELETE FROM order_delivery_items")
    fun clearOrderDeliveryItems()

    /**
     * Within one order and batch, the proof with the newest uploadTime comes first.
     */
    @Query("SELECT * FROM order_delivery_proofs ORDER BY orderId ASC, batchId ASC, uploadTime DESC")
    fun allOrderDeliveryProofs(): List<OrderDeliveryProofEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertOrderDeliveryProofs(proofs: List<OrderDeliveryProofEntity>)

    @Query("DELETE FROM order_delivery_proofs")
    fun clearOrderDeliveryProofs()

    @Query("SELECT * FROM order_delivery_batches ORDER BY orderId ASC, position ASC")
    fun allOrderDeliveryBatches(): List<OrderDeliveryBatchEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertOrderDeliveryBatches(batches: List<OrderDeliveryBatchEntity>)

    @Query("DELETE FROM order_delivery_batches")
    fun clearOrderDeliveryBatches()

    @Query("SELECT * FROM order_return_records ORDER BY orderId ASC, position ASC")
    fun allOrderReturnRecords(): List<OrderReturnRecordEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertOrderReturnRecords(records: List<OrderReturnRecordEntity>)

    @Query("DELETE FROM order_return_records")
    fun clearOrderReturnRecords()

    /**
     * Return items sort by order, then record, then position, so the items of one record are
     * adjacent. Restock items use the same order.
     */
    @Query("SELECT * FROM order_return_items ORDER BY orderId ASC, recordId ASC, position ASC")
    fun allOrderReturnItems(): List<OrderReturnItemEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertOrderReturnItems(items: List<OrderReturnItemEntity>)

    @Query("DELETE FROM order_return_items")
    fun clearOrderReturnItems()

    @Query("SELECT * FROM order_return_proofs ORDER BY orderId ASC, recordId ASC, uploadTime DESC")
    fun allOrderReturnProofs(): List<OrderReturnProofEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertOrderReturnProofs(proofs: List<OrderReturnProofEntity>)

    @Query("DELETE FROM order_return_proofs")
    fun clearOrderReturnProofs()

    @Query("SELECT * FROM order_restock_records ORDER BY orderId ASC, position ASC")
    fun allOrderRestockRecords(): List<OrderRestockRecordEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertOrderRestockRecords(records: List<OrderRestockRecordEntity>)

    @Query("DELETE FROM order_restock_records")
    fun clearOrderRestockRecords()

    @Query("SELECT * FROM order_restock_items ORDER BY orderId ASC, recordId ASC, position ASC")
    fun allOrderRestockItems(): List<OrderRestockItemEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertOrderRestockItems(items: List<OrderRestockItemEntity>)

    @Query("DELETE FROM order_restock_items")
    fun clearOrderRestockItems()

    /**
     * An order's payments come back in the sequence they happened, oldest first.
     */
    @Query("SELECT * FROM order_payment_records ORDER BY orderId ASC, occurredAt ASC")
    fun allOrderPaymentRecords(): List<OrderPaymentRecordEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertOrderPaymentRecords(records: List<OrderPaymentRecordEntity>)

    @Query("DELETE FROM order_payment_records")
    fun clearOrderPaymentRecords()

    @Query("SELECT * FROM order_paper_receipts ORDER BY orderId ASC, position ASC")
    fun allOrderPaperReceipts(): List<OrderPaperReceiptEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertOrderPaperReceipts(receipts: List<OrderPaperReceiptEntity>)

    @Query("DELETE FROM order_paper_receipts")
    fun clearOrderPaperReceipts()

    /**
     * Unlike the other order tables, this one is not grouped by orderId. It is sorted only by
     * creation time, newest first.
     */
    @Query("SELECT * FROM order_snapshots ORDER BY createdAt DESC")
    fun allOrderSnapshots(): List<OrderSnapshotEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertOrderSnapshots(snapshots: List<OrderSnapshotEntity>)

    @Query("DELETE FROM order_snapshots")
    fun clearOrderSnapshots()

    @Query("SELECT * FROM delivery_tasks ORDER BY updatedAt DESC")
    fun allDeliveryTasks(): List<DeliveryTaskEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertDeliveryTasks(tasks: List<DeliveryTaskEntity>)

    @Query("DELETE FROM delivery_tasks")
    fun clearDeliveryTasks()

    /**
     * This sorts by position before taskId, so items of different tasks interleave. Callers must
     * group by taskId themselves instead of relying on adjacency.
     */
    @Query("SELECT * FROM delivery_task_items ORDER BY position ASC, taskId ASC")
    fun allDeliveryTaskItems(): List<DeliveryTaskItemEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertDeliveryTaskItems(items: List<DeliveryTaskItemEntity>)

    @Query("DELETE FROM delivery_task_items")
    fun clearDeliveryTaskItems()

    /**
     * Proofs are grouped by taskId, with the newest createdAt first within each task.
     */
    @Query("SELECT * FROM delivery_task_proofs ORDER BY taskId ASC, createdAt DESC")
    fun allDeliveryTaskProofs(): List<DeliveryTaskProofEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertDeliveryTaskProofs(proofs: List<DeliveryTaskProofEntity>)

    @Query("DELETE FROM delivery_task_proofs")
    fun clearDeliveryTaskProofs()

    @Query("SELECT * FROM agri_service_records ORDER BY updatedAt DESC")
    fun allAgriServiceRecords(): List<AgriServiceRecordEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAgriServiceRecords(records: List<AgriServiceRecordEntity>)

    @Query("DELETE FROM agri_service_records")
    fun clearAgriServiceRecords()

    /**
     * Photos are grouped by recordId in position order. Product usages below use the same order.
     */
    @Query("SELECT * FROM agri_service_photos ORDER BY recordId ASC, position ASC")
    fun allAgriServicePhotos(): List<AgriServicePhotoEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAgriServicePhotos(photos: List<AgriServicePhotoEntity>)

    @Query("DELETE FROM agri_service_photos")
    fun clearAgriServicePhotos()

    @Query("SELECT * FROM agri_service_product_usages ORDER BY recordId ASC, position ASC")
    fun allAgriServiceProductUsages(): List<AgriServiceProductUsageEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAgriServiceProductUsages(usages: List<AgriServiceProductUsageEntity>)

    @Query("DELETE FROM agri_service_product_usages")
    fun clearAgriServiceProductUsages()

    @Query("SELECT * FROM agri_service_cases ORDER BY updatedAt DESC")
    fun allAgriServiceCases(): List<AgriServiceCaseEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAgriServiceCases(cases: List<AgriServiceCaseEntity>)

    @Query("DELETE FROM agri_service_cases")
    fun clearAgriServiceCases()

    @Query("SELECT * FROM notes ORDER BY updatedAt DESC")
    fun allNotes(): List<NoteEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertNotes(notes: List<NoteEntity>)

    @Query("DELETE FROM notes")
    fun clearNotes()

    /**
     * Newest stock movement first, by the occurredAt millis that StockRecord.toLocalEntity writes.
     */
    @Query("SELECT * FROM stock_records ORDER BY occurredAt DESC")
    fun allStockRecords(): List<StockRecordEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertStockRecords(records: List<StockRecordEntity>)

    @Query("DELETE FROM stock_records")
    fun clearStockRecords()

    /**
     * Newest purchaseDate first, with createdAt breaking ties between batches of the same purchase
     * date.
     */
    @Query("SELECT * FROM purchase_batches ORDER BY purchaseDate DESC, createdAt DESC")
    fun allPurchaseBatches(): List<PurchaseBatchEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertPurchaseBatches(batches: List<PurchaseBatchEntity>)

    @Query("DELETE FROM purchase_batches")
    fun clearPurchaseBatches()

    /**
     * Oldest queued delete first, by the createdAt that pendingStockDeleteEntity sets.
     */
    @Query("SELECT * FROM pending_stock_record_deletes ORDER BY createdAt ASC")
    fun allPendingStockDeletes(): List<PendingStockRecordDeleteEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertPendingStockDeletes(entries: List<PendingStockRecordDeleteEntity>)

    @Query("DELETE FROM pending_stock_record_deletes")
    fun clearPendingStockDeletes()

    /**
     * Newest entries first by createdAt. The deleted-order list below sorts the same way.
     */
    @Query("SELECT * FROM deleted_product_ids ORDER BY createdAt DESC")
    fun allDeletedProductIds(): List<DeletedProductIdEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertDeletedProductIds(entries: List<DeletedProductIdEntity>)

    @Query("DELETE FROM deleted_product_ids")
    fun clearDeletedProductIds()

    @Query("SELECT * FROM deleted_order_ids ORDER BY createdAt DESC")
    fun allDeletedOrderIds(): List<DeletedOrderIdEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertDeletedOrderIds(entries: List<DeletedOrderIdEntity>)

    @Query("DELETE FROM deleted_order_ids")
    fun clearDeletedOrderIds()

    /**
     * Oldest revision first by entityUpdatedAt, and this query does not filter by scope.
     */
    @Query("SELECT * FROM sync_outbox ORDER BY entityUpdatedAt ASC")
    fun allOutboxEntries(): List<SyncOutboxEntity>

    /**
     * Both upserts use REPLACE, so an entry whose key already exists is overwritten whatever its
     * entityUpdatedAt. Picking the newer of two revisions is left to mergeOutboxRevision.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertOutbox(entry: SyncOutboxEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertOutbox(entries: List<SyncOutboxEntity>)

    /**
     * Deletes only the row whose entityUpdatedAt equals the acknowledged value. A row with any
     * other revision stays queued, for example one at 120 when 100 is acknowledged.
     */
    @Query("DELETE FROM sync_outbox WHERE scopeKey = :scopeKey AND entityType = :type AND entityId = :id AND entityUpdatedAt = :updatedAt")
    fun acknowledgeOutbox(scopeKey: String, type: String, id: String, updatedAt: Long)

    /**
     * Drops every outbox entry of every scope, including entries not yet sent.
     */
    @Query("DELETE FROM sync_outbox")
    fun clearOutbox()

    /**
     * Returns null until a state row with this id has been written.
     */
    @Query("SELECT * FROM local_migration_state WHERE id = :id LIMIT 1")
    fun migrationState(id: String): LocalMigrationStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertMigrationState(state: LocalMigrationStateEntity)
}
