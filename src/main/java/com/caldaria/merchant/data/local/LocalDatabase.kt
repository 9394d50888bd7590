/*
 * Sets up the app's Room database: the entity tables at schema version 9, the one DAO it exposes,
 * the hand-written SQL migrations that bring a file already on disk from versions 1 through 8 up
 * to 9, and a process-wide accessor. On a new install Room creates every table straight from the
 * entity classes, so these migrations run only when an older file already exists. An upgrade runs
 * them in ascending order, and each one relies on the tables and columns the earlier steps left
 * behind. After the last step Room checks the resulting schema against the entities, so the SQL
 * here and the entity classes must describe the same tables, columns, nullability and indices.
 * Callers reach the database only through get, which builds it once and then returns that same
 * instance.
 */
package com.caldaria.merchant.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Every class listed here becomes a table. The version must rise, together with a new Migration
 * added to the builder in get, whenever an entity's columns, keys or indices change. An installed
 * file whose version has no chain of migrations up to this number fails to open, because the
 * builder adds no destructive fallback. exportSchema = false stops Room from writing schema JSON
 * at build time, so the SQL in the migrations below is the only record of each step.
 */
@Database(
    entities = [
        LocalDataEntity::class,
        StockRecordEntity::class,
        PendingStockRecordDeleteEntity::class,
        PurchaseBatchEntity::class,
        OrderEntity::class,
        OrderItemEntity::class,
        OrderDeliveryBatchEntity::class,
        OrderDeliveryItemEntity::class,
        OrderDeliveryProofEntity::class,
        OrderPaperReceiptEntity::class,
        OrderReturnRecordEntity::class,
        OrderReturnItemEntity::class,
        OrderReturnProofEntity::class,
        OrderRestockRecordEntity::class,
        OrderRestockItemEntity::class,
        OrderPaymentRecordEntity::class,
        OrderSnapshotEntity::class,
        DeletedOrderIdEntity::class,
        ProductEntity::class,
        CustomerEntity::class,
        DeletedProductIdEntity::class,
        NoteEntity::class,
        AgriServiceCaseEntity::class,
        AgriServiceRecordEntity::class,
        AgriServicePhotoEntity::class,
        AgriServiceProductUsageEntity::class,
        DeliveryTaskEntity::class,
        DeliveryTaskProofEntity::class,
        DeliveryTaskItemEntity::class,
        SyncOutboxEntity::class,
        BusinessSnapshotEntity::class,
        LocalMigrationStateEntity::class
    ],
    version = 9,
    exportSchema = false
)
/**
 * In every table of shop data the primary key starts with scopeKey. The same id under two
 * scopeKeys is therefore two separate rows, except where a unique index on the id alone says
 * otherwise. local_data and local_migration_state are keyed by their key or id alone.
 */
abstract class LocalDatabase : RoomDatabase() {
    /**
     * Room generates the body of this method; it is the one DAO this class declares.
     */
    abstract fun localDataDao(): LocalDataDao

    /**
     * Holds the migration steps as public values, plus the lazily built singleton that get hands
     * out.
     */
    companion object {
        @Volatile private var instance: LocalDatabase? = null

        /**
         * Runs only for files at version 1, adding the stock ledger, the pending-delete list for
         * stock records and the purchase batch table. Each CREATE uses IF NOT EXISTS, so an
         * existing table is left untouched; if that table's shape differs from its entity, Room's
         * check after the upgrade fails rather than this statement.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column names, types and NOT NULL flags must match StockRecordEntity exactly,
                // because Room compares them after the upgrade. voucherImagesJson and itemsJson
                // are NOT NULL text, so every row stores a serialized value even when it has no
                // images or items.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `stock_records` (
                        `scopeKey` TEXT NOT NULL, `recordId` TEXT NOT NULL,
                        `productId` TEXT NOT NULL, `productName` TEXT NOT NULL,
                        `productCode` TEXT, `operationType` TEXT NOT NULL,
                        `quantity` INTEGER NOT NULL, `beforeQuantity` INTEGER NOT NULL,
                        `afterQuantity` INTEGER NOT NULL, `unit` TEXT NOT NULL,
                        `unitPrice` REAL, `totalAmount` REAL,
                        `operatedBy` TEXT NOT NULL, `reason` TEXT, `batchNumber` TEXT,
                        `voucherImagesJson` TEXT NOT NULL, `supplierName` TEXT,
                        `occurredAt` INTEGER NOT NULL, `note` TEXT, `shopId` TEXT,
                        `relatedOrderId` TEXT, `relatedOrderNumber` TEXT,
                        `relatedBatchId` TEXT, `relatedBatchNumber` TEXT,
                        `itemsJson` TEXT NOT NULL,
                        PRIMARY KEY(`scopeKey`, `recordId`)
                    )
                    """.trimIndent()
                )
                // Index names follow Room's default pattern: index_, then the table name, then the
                // column names joined by underscores. This is the name Room expects for an unnamed
                // index on the entity, so renaming one here makes the post-upgrade check fail.
                // With shopId first, SQLite can use this index for a filter on shopId alone or on
                // both columns, but not on productId alone.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_stock_records_shopId_productId` ON `stock_records` (`shopId`, `productId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_stock_records_relatedOrderId` ON `stock_records` (`relatedOrderId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_stock_records_relatedBatchId` ON `stock_records` (`relatedBatchId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_stock_records_occurredAt` ON `stock_records` (`occurredAt`)")
                // Each row holds only the composite key and a creation time. The key mirrors
                // stock_records, so a recordId listed under one scopeKey does not cover the same
                // recordId under another scope.
                db.execSQL("CREATE TABLE IF NOT EXISTS `pending_stock_record_deletes` (`scopeKey` TEXT NOT NULL, `recordId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`scopeKey`, `recordId`))")
                // remainingQuantity is a column separate from quantity, so a row keeps both the
                // amount bought and the amount left. isDeleted, together with deletedAt, deletedBy
                // and deleteReason, gives a row a deleted flag with its time, actor and reason
                // while the row itself stays in the table.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `purchase_batches` (
                        `scopeKey` TEXT NOT NULL, `batchId` TEXT NOT NULL,
                        `batchNumber` TEXT NOT NULL, `productId` TEXT NOT NULL,
                        `productName` TEXT NOT NULL, `productCode` TEXT,
                        `quantity` INTEGER NOT NULL, `unitCost` REAL NOT NULL,
                        `totalCost` REAL NOT NULL,
                        `remainingQuantity` INTEGER NOT NULL, `unit` TEXT NOT NULL,
                        `supplierName` TEXT, `purchaseDate` INTEGER NOT NULL,
                        `expiryDate` INTEGER, `voucherImagesJson` TEXT NOT NULL,
                        `operatedBy` TEXT NOT NULL, `note` TEXT, `shopId` TEXT,
                        `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL,
                        `isDeleted` INTEGER NOT NULL,
                        `deletedAt` INTEGER, `deletedBy` TEXT, `deleteReason` TEXT,
                        PRIMARY KEY(`scopeKey`, `batchId`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_purchase_batches_shopId_productId` ON `purchase_batches` (`shopId`, `productId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_purchase_batches_batchNumber` ON `purchase_batches` (`batchNumber`)")
                // updatedAt has its own index, so rows can be ranged or sorted by update time
                // without a scan. batchNumber is indexed but not unique, so two batches may share
                // a number.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_purchase_batches_updatedAt` ON `purchase_batches` (`updatedAt`)")
            }
        }

        /**
         * Adds the order header plus one child table for each kind of list attached to an order.
         * Every child key starts with scopeKey and includes the orderId or batchId that owns the
         * row. No foreign keys are declared, so SQLite removes no child rows when an order row is
         * deleted.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // updatedAt and paidAmount are the nullable numbers here, while totalAmount is NOT
                // NULL. payStatus is an INTEGER stored beside the TEXT paymentStatus, and
                // OrderEntity's field types must match both.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `orders` (
                        `scopeKey` TEXT NOT NULL, `orderId` TEXT NOT NULL,
                        `orderNumber` TEXT NOT NULL, `customerId` TEXT NOT NULL,
                        `customerName` TEXT NOT NULL, `customerPhone` TEXT NOT NULL,
                        `address` TEXT NOT NULL, `totalAmount` REAL NOT NULL,
                        `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL,
                        `updatedAt` INTEGER, `remarks` TEXT NOT NULL,
                        `paymentStatus` TEXT NOT NULL, `paymentMethod` TEXT NOT NULL,
                        `storeName` TEXT NOT NULL, `payStatus` INTEGER NOT NULL,
                        `paidAmount` REAL, `shopId` TEXT, `userId` TEXT,
                        `isDeleted` INTEGER NOT NULL,
                        PRIMARY KEY(`scopeKey`, `orderId`)
                    )
                """.trimIndent())
                // With the (shopId, updatedAt) index, SQLite can find one shop's orders and return
                // them in updatedAt order straight from the index. The single-column indices below
                // serve lookups by user, order number, customer and the deleted flag.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_orders_shopId_updatedAt` ON `orders` (`shopId`, `updatedAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_orders_userId` ON `orders` (`userId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_orders_orderNumber` ON `orders` (`orderNumber`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_orders_customerId` ON `orders` (`customerId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_orders_isDeleted` ON `orders` (`isDeleted`)")

                // The key (scopeKey, orderId, itemId) makes an itemId unique only within its
                // order, so the same itemId in two orders gives two rows. position is a plain
                // column. quantity is REAL, so fractional quantities are stored as they are.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `order_items` (
                        `scopeKey` TEXT NOT NULL, `orderId` TEXT NOT NULL,
                        `itemId` TEXT NOT NULL, `position` INTEGER NOT NULL,
                        `productId` TEXT NOT NULL, `productName` TEXT NOT NULL,
                        `price` REAL NOT NULL, `quantity` REAL NOT NULL,
                        `unit` TEXT NOT NULL, `subTotal` REAL NOT NULL,
                        `isTemporaryNonStock` INTEGER NOT NULL,
                        PRIMARY KEY(`scopeKey`, `orderId`, `itemId`)
                    )
                """.trimIndent())
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_items_orderId` ON `order_items` (`orderId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_items_productId` ON `order_items` (`productId`)")

                // Batches are keyed by batchId under scopeKey, without orderId, so a batchId must
                // be unique across all orders of a scope. orderId and position are indexed
                // together so an order's batches can be listed in position order. All of the
                // signature columns are nullable, so an unsigned batch leaves them null.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `order_delivery_batches` (
                        `scopeKey` TEXT NOT NULL, `batchId` TEXT NOT NULL,
                        `orderId` TEXT NOT NULL, `position` INTEGER NOT NULL,
                        `batchNumber` INTEGER NOT NULL, `deliveryStatus` TEXT NOT NULL,
                        `status` TEXT NOT NULL, `deliveryPerson` TEXT,
                        `deliveryTime` INTEGER, `actualDeliveryTime` INTEGER,
                        `remarks` TEXT NOT NULL, `deliveryRemarks` TEXT NOT NULL,
                        `taskId` TEXT, `signatureImageUrl` TEXT,
                        `signatureSignedAt` INTEGER, `signatureSignerName` TEXT,
                        `signaturePhoneSuffix` TEXT, `signatureSource` TEXT,
                        `compatibilityBatchId` TEXT NOT NULL,
                        `assignedDriver` TEXT NOT NULL, `vehicleNumber` TEXT NOT NULL,
                        `creationTime` INTEGER NOT NULL,
                        `destinationAddress` TEXT NOT NULL,
                        `customerName` TEXT NOT NULL, `customerPhone` TEXT NOT NULL,
                        PRIMARY KEY(`scopeKey`, `batchId`)
                    )
                """.trimIndent())
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_delivery_batches_orderId_position` ON `order_delivery_batches` (`orderId`, `position`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_delivery_batches_taskId` ON `order_delivery_batches` (`taskId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_delivery_batches_deliveryStatus` ON `order_delivery_batches` (`deliveryStatus`)")

                // The key uses batchId and itemId but leaves orderId out, so a delivered line
                // belongs to its batch. orderId is still stored and indexed so that all delivered
                // lines of an order can be found across its batches.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `order_delivery_items` (
                        `scopeKey` TEXT NOT NULL, `orderId` TEXT NOT NULL,
                        `batchId` TEXT NOT NULL, `itemId` TEXT NOT NULL,
                        `position` INTEGER NOT NULL, `productId` TEXT NOT NULL,
                        `productName` TEXT NOT NULL, `price` REAL NOT NULL,
                        `quantity` REAL NOT NULL, `unit` TEXT NOT NULL,
                        `subTotal` REAL NOT NULL,
                        `isTemporaryNonStock` INTEGER NOT NULL,
                        PRIMARY KEY(`scopeKey`, `batchId`, `itemId`)
                    )
                """.trimIndent())
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_delivery_items_orderId` ON `order_delivery_items` (`orderId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_delivery_items_productId` ON `order_delivery_items` (`productId`)")

                // Proofs follow the delivery items' key pattern, (scopeKey, batchId, proofId).
                // location is NOT NULL, while note and type may be null.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `order_delivery_proofs` (
                        `scopeKey` TEXT NOT NULL, `orderId` TEXT NOT NULL,
                        `batchId` TEXT NOT NULL, `proofId` TEXT NOT NULL,
                        `position` INTEGER NOT NULL, `photoUrl` TEXT NOT NULL,
                        `uploadTime` INTEGER NOT NULL, `location` TEXT NOT NULL,
                        `note` TEXT, `type` TEXT,
                        PRIMARY KEY(`scopeKey`, `batchId`, `proofId`)
                    )
                """.trimIndent())
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_delivery_proofs_orderId` ON `order_delivery_proofs` (`orderId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_delivery_proofs_uploadTime` ON `order_delivery_proofs` (`uploadTime`)")

                // Receipts are keyed per order by receiptId, and uploadDate is indexed for
                // ordering or ranges by upload time.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `order_paper_receipts` (
                        `scopeKey` TEXT NOT NULL, `orderId` TEXT NOT NULL,
                        `receiptId` TEXT NOT NULL, `position` INTEGER NOT NULL,
                        `photoUri` TEXT NOT NULL, `uploadDate` INTEGER NOT NULL,
                        `description` TEXT NOT NULL,
                        PRIMARY KEY(`scopeKey`, `orderId`, `receiptId`)
                    )
                """.trimIndent())
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_paper_receipts_uploadDate` ON `order_paper_receipts` (`uploadDate`)")

                // Return records are keyed by order and recordId. Their returned lines and photos
                // sit in the next two tables, which reuse scopeKey, orderId and recordId as the
                // start of their keys.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `order_return_records` (
                        `scopeKey` TEXT NOT NULL, `orderId` TEXT NOT NULL,
                        `recordId` TEXT NOT NULL, `position` INTEGER NOT NULL,
                        `createdAt` INTEGER NOT NULL, `remark` TEXT NOT NULL,
                        PRIMARY KEY(`scopeKey`, `orderId`, `recordId`)
                    )
                """.trimIndent())
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_return_records_createdAt` ON `order_return_records` (`createdAt`)")

                // The key ends in position rather than an item id, so each line is identified by
                // its place in the record. Two writes at position 0 for the same record address
                // one row. Deleting a middle line leaves the later positions unchanged unless the
                // writer renumbers them. The table has no index besides its primary key.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `order_return_items` (
                        `scopeKey` TEXT NOT NULL, `orderId` TEXT NOT NULL,
                        `recordId` TEXT NOT NULL, `position` INTEGER NOT NULL,
                        `orderItemId` TEXT NOT NULL, `productName` TEXT NOT NULL,
                        `quantity` REAL NOT NULL, `unit` TEXT NOT NULL,
                        PRIMARY KEY(`scopeKey`, `orderId`, `recordId`, `position`)
                    )
                """.trimIndent())

                // Return photos are keyed by proofId within one return record; note is NOT NULL
                // here, unlike in order_delivery_proofs.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `order_return_proofs` (
                        `scopeKey` TEXT NOT NULL, `orderId` TEXT NOT NULL,
                        `recordId` TEXT NOT NULL, `proofId` TEXT NOT NULL,
                        `position` INTEGER NOT NULL, `photoUrl` TEXT NOT NULL,
                        `uploadTime` INTEGER NOT NULL, `note` TEXT NOT NULL,
                        PRIMARY KEY(`scopeKey`, `orderId`, `recordId`, `proofId`)
                    )
                """.trimIndent())

                // Restock records have the same shape as return records, minus the remark column.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `order_restock_records` (
                        `scopeKey` TEXT NOT NULL, `orderId` TEXT NOT NULL,
                        `recordId` TEXT NOT NULL, `position` INTEGER NOT NULL,
                        `createdAt` INTEGER NOT NULL,
                        PRIMARY KEY(`scopeKey`, `orderId`, `recordId`)
                    )
                """.trimIndent())
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_restock_records_createdAt` ON `order_restock_records` (`createdAt`)")

                // Restock items use the same position-ended key as return items and add a NOT NULL
                // price for each line.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `order_restock_items` (
                        `scopeKey` TEXT NOT NULL, `orderId` TEXT NOT NULL,
                        `recordId` TEXT NOT NULL, `position` INTEGER NOT NULL,
                        `orderItemId` TEXT NOT NULL, `productName` TEXT NOT NULL,
                        `quantity` REAL NOT NULL, `unit` TEXT NOT NULL,
                        `price` REAL NOT NULL,
                        PRIMARY KEY(`scopeKey`, `orderId`, `recordId`, `position`)
                    )
                """.trimIndent())

                // Each payment row carries its own createdAt, updatedAt and isDeleted, so a single
                // payment can be flagged without touching the order row. occurredAt is indexed
                // separately from createdAt, and proofUrl and operatorId may be null.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `order_payment_records` (
                        `scopeKey` TEXT NOT NULL, `orderId` TEXT NOT NULL,
                        `recordId` TEXT NOT NULL, `type` TEXT NOT NULL,
                        `amount` REAL NOT NULL, `paymentMethod` TEXT NOT NULL,
                        `occurredAt` INTEGER NOT NULL, `note` TEXT NOT NULL,
                        `proofUrl` TEXT, `operatorId` TEXT,
                        `operatorName` TEXT NOT NULL, `createdAt` INTEGER NOT NULL,
                        `updatedAt` INTEGER NOT NULL, `isDeleted` INTEGER NOT NULL,
                        PRIMARY KEY(`scopeKey`, `orderId`, `recordId`)
                    )
                """.trimIndent())
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_payment_records_occurredAt` ON `order_payment_records` (`occurredAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_payment_records_isDeleted` ON `order_payment_records` (`isDeleted`)")

                // frozenOrderJson stores a whole order as text, along with a version number and a
                // checksum. Because the key includes snapshotId, one order can hold any number of
                // snapshots.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `order_snapshots` (
                        `scopeKey` TEXT NOT NULL, `orderId` TEXT NOT NULL,
                        `snapshotId` TEXT NOT NULL, `version` INTEGER NOT NULL,
                        `createdAt` INTEGER NOT NULL, `reason` TEXT NOT NULL,
                        `operatorName` TEXT NOT NULL,
                        `frozenOrderJson` TEXT NOT NULL, `checksum` TEXT NOT NULL,
                        PRIMARY KEY(`scopeKey`, `orderId`, `snapshotId`)
                    )
                """.trimIndent())
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_snapshots_createdAt` ON `order_snapshots` (`createdAt`)")

                // Records deleted order ids, with the shop and user they belonged to and a
                // creation time.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `deleted_order_ids` (
                        `scopeKey` TEXT NOT NULL, `orderId` TEXT NOT NULL,
                        `shopId` TEXT, `userId` TEXT, `createdAt` INTEGER NOT NULL,
                        PRIMARY KEY(`scopeKey`, `orderId`)
                    )
                """.trimIndent())
                // The unique index covers orderId alone, so an order id can appear only once
                // across all scopes. Once ('s1', 'o1') exists, inserting ('s2', 'o1') violates the
                // constraint, and the outcome depends on the DAO's conflict strategy.
                // DeletedOrderIdEntity must declare the same unique index so that new installs and
                // upgraded files share this rule.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_deleted_order_ids_orderId` ON `deleted_order_ids` (`orderId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_deleted_order_ids_shopId` ON `deleted_order_ids` (`shopId`)")
            }
        }

        /**
         * Runs for files at version 3 or earlier, after MIGRATION_2_3. It adds the product
         * catalogue, customers and the deleted-product list.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // stock and orderStock are separate INTEGER counts, and both thresholds are NOT
                // NULL integers. activeIngredientsJson is required text, while most descriptive
                // columns may be null. The columns that MIGRATION_5_6 appends are absent here, so
                // a file at version 3 gets them only when that later step runs.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `products` (
                        `scopeKey` TEXT NOT NULL, `productId` TEXT NOT NULL,
                        `name` TEXT NOT NULL, `description` TEXT NOT NULL,
                        `price` REAL NOT NULL, `unit` TEXT NOT NULL,
                        `category` TEXT NOT NULL, `pesticideSubcategory` TEXT,
                        `seedSubcategory` TEXT, `stock` INTEGER NOT NULL,
                        `orderStock` INTEGER NOT NULL, `imageUrl` TEXT,
                        `imageUri` TEXT,
                        `isPopular` INTEGER NOT NULL, `productCode` TEXT,
                        `specification` TEXT,
                        `weight` REAL, `costPrice` REAL,
                        `nutrientContent` TEXT, `growthCycle` TEXT,
                        `accumulatedTemperature` TEXT, `brand` TEXT,
                        `registrationNumber` TEXT, `registrant` TEXT,
                        `activeIngredientsJson` TEXT NOT NULL,
                        `totalContent` TEXT, `formulation` TEXT, `toxicity` TEXT,
                        `catalogProductId` TEXT, `catalogVerifiedAt` INTEGER,
                        `lowStockThreshold` INTEGER NOT NULL,
                        `criticalStockThreshold` INTEGER NOT NULL,
                        `shopId` TEXT, `userId` TEXT,
                        `updatedAt` INTEGER NOT NULL,
                        `stockUpdatedAt` INTEGER NOT NULL,
                        `isDeleted` INTEGER NOT NULL,
                        PRIMARY KEY(`scopeKey`, `productId`)
                    )
                    """.trimIndent()
                )
                // Products are indexed by shop and updatedAt as orders are. stockUpdatedAt has an
                // index of its own, so changes in stock can be ranged apart from other edits.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_products_shopId_updatedAt` ON `products` (`shopId`, `updatedAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_products_userId` ON `products` (`userId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_products_category` ON `products` (`category`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_products_isDeleted` ON `products` (`isDeleted`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_products_stockUpdatedAt` ON `products` (`stockUpdatedAt`)")

                // orderIdsJson and tagsJson store lists as NOT NULL text, and the phone index
                // serves lookups by phone number. idCardNumber is absent here and is appended by
                // MIGRATION_8_9.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `customers` (
                        `scopeKey` TEXT NOT NULL, `customerId` TEXT NOT NULL,
                        `name` TEXT NOT NULL, `phone` TEXT NOT NULL,
                        `address` TEXT NOT NULL, `type` TEXT NOT NULL,
                        `notes` TEXT NOT NULL, `hasDebt` INTEGER NOT NULL,
                        `orderIdsJson` TEXT NOT NULL, `avatarUrl` TEXT,
                        `tagsJson` TEXT NOT NULL,
                        `shopId` TEXT, `userId` TEXT, `updatedAt` INTEGER NOT NULL,
                        `isDeleted` INTEGER NOT NULL,
                        PRIMARY KEY(`scopeKey`, `customerId`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_customers_shopId_updatedAt` ON `customers` (`shopId`, `updatedAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_customers_userId` ON `customers` (`userId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_customers_phone` ON `customers` (`phone`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_customers_isDeleted` ON `customers` (`isDeleted`)")

                // Has the same shape as deleted_order_ids, with productId in place of orderId.
                db.execSQL("CREATE TABLE IF NOT EXISTS `deleted_product_ids` (`scopeKey` TEXT NOT NULL, `productId` TEXT NOT NULL, `shopId` TEXT, `userId` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`scopeKey`, `productId`))")
                // As with order ids, a productId can sit in only one row across all scopes.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_deleted_product_ids_productId` ON `deleted_product_ids` (`productId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_deleted_product_ids_shopId` ON `deleted_product_ids` (`shopId`)")
            }
        }

        /**
         * Adds notes, the agricultural service tables (cases, their records, photos and product
         * usages) and delivery tasks with their proofs and items.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Notes have no child tables. isPinned is an INTEGER column, and notes are indexed
                // by shop and update time as the other top-level tables are.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `notes` (
                        `scopeKey` TEXT NOT NULL, `noteId` TEXT NOT NULL,
                        `title` TEXT NOT NULL, `content` TEXT NOT NULL,
                        `isPinned` INTEGER NOT NULL,
                        `shopId` TEXT, `userId` TEXT,
                        `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL,
                        `isDeleted` INTEGER NOT NULL,
                        PRIMARY KEY(`scopeKey`, `noteId`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_notes_shopId_updatedAt` ON `notes` (`shopId`, `updatedAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_notes_userId` ON `notes` (`userId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_notes_isDeleted` ON `notes` (`isDeleted`)")

                // Of the time columns, only nextFollowUpAt may be null. The four status columns
                // (status, workflowStatus, effectStatus, completenessStatus) are separate NOT NULL
                // text fields, each stored independently.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `agri_service_cases` (
                        `scopeKey` TEXT NOT NULL, `caseId` TEXT NOT NULL,
                        `customerId` TEXT NOT NULL, `customerName` TEXT NOT NULL,
                        `customerPhone` TEXT NOT NULL, `customerAddress` TEXT NOT NULL,
                        `fieldName` TEXT NOT NULL, `cropName` TEXT NOT NULL,
                        `cropVariety` TEXT NOT NULL, `fieldArea` TEXT NOT NULL,
                        `growthStage` TEXT NOT NULL, `issueType` TEXT NOT NULL,
                        `title` TEXT NOT NULL, `status` TEXT NOT NULL,
                        `workflowStatus` TEXT NOT NULL, `effectStatus` TEXT NOT NULL,
                        `completenessStatus` TEXT NOT NULL,
                        `assigneeName` TEXT NOT NULL, `nextFollowUpAt` INTEGER,
                        `shopId` TEXT, `userId` TEXT, `createdAt` INTEGER NOT NULL,
                        `updatedAt` INTEGER NOT NULL, `isDeleted` INTEGER NOT NULL,
                        PRIMARY KEY(`scopeKey`, `caseId`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_agri_service_cases_shopId_updatedAt` ON `agri_service_cases` (`shopId`, `updatedAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_agri_service_cases_customerId` ON `agri_service_cases` (`customerId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_agri_service_cases_isDeleted` ON `agri_service_cases` (`isDeleted`)")

                // Records are keyed by caseId and recordId, and the (caseId, serviceTime) index
                // reads one case's records in service-time order. The three list columns hold JSON
                // text, while photos and product usages also get rows of their own in the next two
                // tables.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `agri_service_records` (
                        `scopeKey` TEXT NOT NULL, `caseId` TEXT NOT NULL,
                        `recordId` TEXT NOT NULL, `position` INTEGER NOT NULL,
                        `serviceTime` INTEGER NOT NULL, `type` TEXT NOT NULL,
                        `description` TEXT NOT NULL, `solution` TEXT NOT NULL,
                        `feedback` TEXT NOT NULL, `result` TEXT NOT NULL,
                        `imageUrlsJson` TEXT NOT NULL, `photoAddress` TEXT NOT NULL,
                        `photoTakenAt` INTEGER NOT NULL,
                        `productIdsJson` TEXT NOT NULL, `productNamesJson` TEXT NOT NULL,
                        `nodeType` TEXT NOT NULL, `operatorName` TEXT NOT NULL,
                        `severity` TEXT NOT NULL, `affectedScope` TEXT NOT NULL,
                        `diagnosis` TEXT NOT NULL, `diagnosisBasis` TEXT NOT NULL,
                        `updatedAt` INTEGER NOT NULL, `isDeleted` INTEGER NOT NULL,
                        PRIMARY KEY(`scopeKey`, `caseId`, `recordId`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_agri_service_records_caseId_serviceTime` ON `agri_service_records` (`caseId`, `serviceTime`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_agri_service_records_isDeleted` ON `agri_service_records` (`isDeleted`)")

                // The key runs from the case down to photoId. latitude, longitude,
                // receivedAtServer and localUri may be null. uploadState is indexed, so rows in a
                // given upload state can be found without a full scan.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `agri_service_photos` (
                        `scopeKey` TEXT NOT NULL, `caseId` TEXT NOT NULL,
                        `recordId` TEXT NOT NULL, `photoId` TEXT NOT NULL,
                        `position` INTEGER NOT NULL, `url` TEXT NOT NULL,
                        `capturedAtDevice` INTEGER NOT NULL, `receivedAtServer` INTEGER,
                        `address` TEXT NOT NULL, `addressSource` TEXT NOT NULL,
                        `latitude` REAL, `longitude` REAL,
                        `coordinateType` TEXT NOT NULL, `localUri` TEXT,
                        `uploadState` TEXT NOT NULL, `isDeleted` INTEGER NOT NULL,
                        `stage` TEXT NOT NULL,
                        PRIMARY KEY(`scopeKey`, `caseId`, `recordId`, `photoId`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_agri_service_photos_recordId_position` ON `agri_service_photos` (`recordId`, `position`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_agri_service_photos_uploadState` ON `agri_service_photos` (`uploadState`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_agri_service_photos_isDeleted` ON `agri_service_photos` (`isDeleted`)")

                // usageKind is part of the key, so one usageId under two different usageKind
                // values is two rows within the same record. quantity and safetyIntervalDays may
                // be null, and stockRecordId is a nullable text column with no index.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `agri_service_product_usages` (
                        `scopeKey` TEXT NOT NULL, `caseId` TEXT NOT NULL,
                        `recordId` TEXT NOT NULL, `usageKind` TEXT NOT NULL,
                        `usageId` TEXT NOT NULL, `position` INTEGER NOT NULL,
                        `productId` TEXT NOT NULL, `productName` TEXT NOT NULL,
                        `quantity` REAL, `unit` TEXT NOT NULL,
                        `dosage` TEXT NOT NULL, `waterVolume` TEXT NOT NULL,
                        `serviceArea` TEXT NOT NULL, `applicationMethod` TEXT NOT NULL,
                        `batchNumber` TEXT NOT NULL, `safetyIntervalDays` INTEGER,
                        `notes` TEXT NOT NULL, `stockRecordId` TEXT,
                        PRIMARY KEY(`scopeKey`, `caseId`, `recordId`, `usageKind`, `usageId`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_agri_service_product_usages_recordId_usageKind_position` ON `agri_service_product_usages` (`recordId`, `usageKind`, `position`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_agri_service_product_usages_productId` ON `agri_service_product_usages` (`productId`)")

                // shopId is NOT NULL here, while it is nullable in the other tables. A task keeps
                // its order and batch ids as JSON lists in its own row instead of in child rows,
                // and scheduledDate and scheduledTime are stored as TEXT.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `delivery_tasks` (
                        `scopeKey` TEXT NOT NULL, `taskId` TEXT NOT NULL,
                        `taskNumber` TEXT NOT NULL, `shopId` TEXT NOT NULL,
                        `driverId` TEXT, `driverName` TEXT, `driverPhone` TEXT,
                        `customerName` TEXT, `customerPhone` TEXT, `customerAddress` TEXT,
                        `status` TEXT NOT NULL, `priority` TEXT NOT NULL,
                        `orderIdsJson` TEXT NOT NULL, `batchIdsJson` TEXT NOT NULL,
                        `scheduledDate` TEXT, `scheduledTime` TEXT,
                        `notes` TEXT NOT NULL, `createdAt` INTEGER NOT NULL,
                        `publishedAt` INTEGER, `acceptedAt` INTEGER,
                        `completedAt` INTEGER, `updatedAt` INTEGER NOT NULL,
                        PRIMARY KEY(`scopeKey`, `taskId`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_delivery_tasks_shopId_updatedAt` ON `delivery_tasks` (`shopId`, `updatedAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_delivery_tasks_status` ON `delivery_tasks` (`status`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_delivery_tasks_driverId` ON `delivery_tasks` (`driverId`)")

                // imageUri is required, while imageUrl and the uploader and location columns may
                // be null. Proofs are indexed by task and position and by creation time.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `delivery_task_proofs` (
                        `scopeKey` TEXT NOT NULL, `taskId` TEXT NOT NULL,
                        `proofId` TEXT NOT NULL, `position` INTEGER NOT NULL,
                        `type` TEXT NOT NULL, `imageUri` TEXT NOT NULL,
                        `imageUrl` TEXT, `description` TEXT NOT NULL,
                        `uploadedBy` TEXT, `uploadedByName` TEXT,
                        `location` TEXT, `createdAt` INTEGER NOT NULL,
                        PRIMARY KEY(`scopeKey`, `taskId`, `proofId`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_delivery_task_proofs_taskId_position` ON `delivery_task_proofs` (`taskId`, `position`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_delivery_task_proofs_createdAt` ON `delivery_task_proofs` (`createdAt`)")

                // Items are keyed by itemKey, with itemId as a plain column, so two rows of one
                // task may share an itemId when their itemKey values differ. quantity is INTEGER
                // here, while order item quantities are REAL.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `delivery_task_items` (
                        `scopeKey` TEXT NOT NULL, `taskId` TEXT NOT NULL,
                        `itemKey` TEXT NOT NULL, `position` INTEGER NOT NULL,
                        `itemId` TEXT NOT NULL, `productId` TEXT NOT NULL,
                        `productName` TEXT NOT NULL, `quantity` INTEGER NOT NULL,
                        `unit` TEXT NOT NULL, `price` REAL NOT NULL,
                        `subTotal` REAL NOT NULL, `specification` TEXT NOT NULL,
                        `weight` REAL NOT NULL, `imageUrl` TEXT NOT NULL,
                        PRIMARY KEY(`scopeKey`, `taskId`, `itemKey`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_delivery_task_items_taskId_position` ON `delivery_task_items` (`taskId`, `position`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_delivery_task_items_productId` ON `delivery_task_items` (`productId`)")
            }
        }

        /**
         * This step uses only ALTER TABLE ADD COLUMN, which appends columns and keeps every
         * existing row. SQLite rejects an added NOT NULL column without a non-null default, which
         * is why the NOT NULL additions carry DEFAULT clauses, while nullable additions start as
         * null in old rows. Each statement fails if its column already exists, so the step must
         * run once per file, which Room's stored version ensures.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `products` ADD COLUMN `manufacturer` TEXT")
                db.execSQL("ALTER TABLE `products` ADD COLUMN `productionLicenseNumber` TEXT")
                db.execSQL("ALTER TABLE `products` ADD COLUMN `applicationScope` TEXT")
                // Every product present before the upgrade reads 'ACTIVE' for salesStatus.
                db.execSQL("ALTER TABLE `products` ADD COLUMN `salesStatus` TEXT NOT NULL DEFAULT 'ACTIVE'")
                db.execSQL("ALTER TABLE `products` ADD COLUMN `baseUnit` TEXT")
                db.execSQL("ALTER TABLE `products` ADD COLUMN `outerUnit` TEXT")
                db.execSQL("ALTER TABLE `products` ADD COLUMN `unitsPerOuterPackage` INTEGER")
                // Existing products get pricePending = 0.
                db.execSQL("ALTER TABLE `products` ADD COLUMN `pricePending` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `products` ADD COLUMN `sourceSystem` TEXT")
                db.execSQL("ALTER TABLE `products` ADD COLUMN `importBatchId` TEXT")

                db.execSQL("ALTER TABLE `orders` ADD COLUMN `sourceSystem` TEXT")
                db.execSQL("ALTER TABLE `orders` ADD COLUMN `externalOrderNumber` TEXT")
                db.execSQL("ALTER TABLE `orders` ADD COLUMN `importBatchId` TEXT")
                db.execSQL("ALTER TABLE `orders` ADD COLUMN `financialVerificationStatus` TEXT")
                // Existing orders get affectsInventory = 1. The same default is used for
                // purchase_batches below.
                db.execSQL("ALTER TABLE `orders` ADD COLUMN `affectsInventory` INTEGER NOT NULL DEFAULT 1")
                // Existing orders get legacyEmptyDocument = 0.
                db.execSQL("ALTER TABLE `orders` ADD COLUMN `legacyEmptyDocument` INTEGER NOT NULL DEFAULT 0")

                // All four new order item columns are nullable, so lines written before version 6
                // hold null in them.
                db.execSQL("ALTER TABLE `order_items` ADD COLUMN `specification` TEXT")
                db.execSQL("ALTER TABLE `order_items` ADD COLUMN `manufacturer` TEXT")
                db.execSQL("ALTER TABLE `order_items` ADD COLUMN `applicationScope` TEXT")
                db.execSQL("ALTER TABLE `order_items` ADD COLUMN `sourceRowNumber` INTEGER")

                db.execSQL("ALTER TABLE `purchase_batches` ADD COLUMN `supplierPhone` TEXT")
                db.execSQL("ALTER TABLE `purchase_batches` ADD COLUMN `externalOrderNumber` TEXT")
                db.execSQL("ALTER TABLE `purchase_batches` ADD COLUMN `manufacturer` TEXT")
                db.execSQL("ALTER TABLE `purchase_batches` ADD COLUMN `productionLicenseNumber` TEXT")
                db.execSQL("ALTER TABLE `purchase_batches` ADD COLUMN `specification` TEXT")
                db.execSQL("ALTER TABLE `purchase_batches` ADD COLUMN `sourceSystem` TEXT")
                db.execSQL("ALTER TABLE `purchase_batches` ADD COLUMN `importBatchId` TEXT")
                db.execSQL("ALTER TABLE `purchase_batches` ADD COLUMN `affectsInventory` INTEGER NOT NULL DEFAULT 1")
            }
        }

        /**
         * Adds three nullable columns to purchase_batches; batches created before version 7 hold
         * null in all three.
         */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `purchase_batches` ADD COLUMN `productionDateOrLot` TEXT")
                db.execSQL("ALTER TABLE `purchase_batches` ADD COLUMN `warehouseId` TEXT")
                db.execSQL("ALTER TABLE `purchase_batches` ADD COLUMN `warehouseName` TEXT")
            }
        }

        /**
         * Adds the order operation log as a NOT NULL text column.
         */
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The default '[]' gives every order that existed before version 8 an empty JSON
                // array rather than null, so existing rows hold valid JSON.
                db.execSQL("ALTER TABLE `orders` ADD COLUMN `operationLogsJson` TEXT NOT NULL DEFAULT '[]'")
            }
        }

        /**
         * A single NOT NULL column; every existing customer gets the default value. It also
         * creates the outbox, snapshot and migration-marker tables that LocalDataDao uses, so a
         * database from any earlier version has them at version 9.
         */
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `customers` ADD COLUMN `idCardNumber` TEXT NOT NULL DEFAULT ''")
                // The key (scopeKey, entityType, entityId) allows one row per entity within a
                // scope, so a later write for the same entity addresses the existing row instead
                // of adding a second one. attempts, lastError and lastAttemptAt live on that row,
                // and entityUpdatedAt is NOT NULL.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `sync_outbox` (
                        `scopeKey` TEXT NOT NULL, `entityType` TEXT NOT NULL,
                        `entityId` TEXT NOT NULL, `entityName` TEXT NOT NULL,
                        `shopId` TEXT, `userId` TEXT,
                        `entityUpdatedAt` INTEGER NOT NULL, `attempts` INTEGER NOT NULL,
                        `lastError` TEXT, `lastAttemptAt` INTEGER,
                        PRIMARY KEY(`scopeKey`, `entityType`, `entityId`)
                    )
                    """.trimIndent()
                )
                // The key is scopeKey alone, so each scope holds at most one snapshot row, with
                // its payload, checksum and update time.
                db.execSQL("CREATE TABLE IF NOT EXISTS `business_snapshots` (`scopeKey` TEXT NOT NULL, `payload` TEXT NOT NULL, `checksum` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`scopeKey`))")
                // This table is keyed by id alone, with no scopeKey, so one row per id covers the
                // whole file whatever the scope.
                db.execSQL("CREATE TABLE IF NOT EXISTS `local_migration_state` (`id` TEXT NOT NULL, `completedAt` INTEGER NOT NULL, `sourceCount` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            }
        }

        /**
         * Uses double-checked locking. The first read skips the lock once a database exists.
         * Inside the lock, the second read stops a thread that waited from building a second
         * instance after another thread has finished. Only the first caller's context is used;
         * once instance is set, later context arguments are ignored.
         */
        fun get(context: Context): LocalDatabase =
            instance ?: synchronized(this) {
                // applicationContext keeps the singleton from holding on to an Activity. build()
                // does not open the file; on first access Room opens it and runs the needed
                // migrations in ascending order from the file's stored version. A file at version
                // 5 runs only 5_6, 6_7, 7_8 and 8_9. SQLiteOpenHelper wraps the upgrade in a
                // transaction, so a failing statement rolls it back and the open fails.
                // heji_local.db is the file name on disk; changing it makes the app start on a new
                // empty file instead of upgrading the old one.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    LocalDatabase::class.java,
                    "heji_local.db"
                ).addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5,
                    MIGRATION_5_6,
                    MIGRATION_6_7,
                    MIGRATION_7_8,
                    MIGRATION_8_9
                ).build().also { instance = it }
            }
    }
}
