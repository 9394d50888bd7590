/*
 * Checks the Room database LocalDatabase and the LocalPersistence layer over it. A fresh database
 * opens at version 9 and reads back what its DAO writes. For each earlier version, 1 to 8, a
 * database is built on raw SQLite by replaying the same migration objects, seeded with one row per
 * table, and then opened by Room with the migrations, which must keep every row. A full order with
 * all its nested lists must round-trip through LocalPersistence together with its deleted-order
 * ids. offMain runs each database body on a worker thread.
 */
package com.caldaria.merchant.data.local

import android.content.Context
import androidx.room.Room
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import androidx.test.core.app.ApplicationProvider
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderOperationLog
import com.caldaria.merchant.data.model.OrderPaymentRecord
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.PaperReceipt
import com.caldaria.merchant.data.model.RestockItem
import com.caldaria.merchant.data.model.RestockRecord
import com.caldaria.merchant.data.model.ReturnItem
import com.caldaria.merchant.data.model.ReturnProof
import com.caldaria.merchant.data.model.ReturnRecord
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.concurrent.thread

// MerchantApplication joins the build with the start chain; until then the plain Application hosts this.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocalDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The order matters: createAtVersion applies a prefix of this list, so entry i upgrades
     * version i+1 to i+2. For example, version 4 applies MIGRATION_1_2, MIGRATION_2_3 and
     * MIGRATION_3_4.
     */
    private val migrations = with(LocalDatabase) {
        listOf(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9)
    }

    // Room refuses queries on the main thread, and the DAO is blocking.
    private fun <T> offMain(block: () -> T): T {
        // runCatching stores any failure from the worker, and getOrThrow rethrows it on the test
        // thread, so assertion errors still fail the test.
        var result: Result<T>? = null
        // join waits for the worker to finish. Because runCatching catches every Throwable, result
        // is always set, and the !! below cannot fail.
        thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    @Test
    fun aFreshInstallOpensAtVersion9AndKeepsWhatTheDaoWrites() = offMain {
        val db = LocalDatabase.get(context)
        val dao = db.localDataDao()
        // The acknowledgement below uses the same scope, type and id as this entry.
        dao.upsertOutbox(SyncOutboxEntity("shop1", "ORDER", "o1", "DD1", "shop1", "u1", 5L, 0, null, null))
        dao.upsertSnapshot(BusinessSnapshotEntity("products_data", "[]", "c", 1L))
        dao.upsertMigrationState(LocalMigrationStateEntity("notes_shared_preferences_v1", 2L, 3))
        dao.acknowledgeOutbox("shop1", "ORDER", "o1", 4L)

        assertEquals(9, db.openHelper.readableDatabase.version)
        // The acknowledged entry is still listed, so acknowledging does not remove it from
        // allOutboxEntries.
        assertEquals(listOf("o1"), dao.allOutboxEntries().map { it.entityId })
        assertEquals("[]", dao.snapshot("products_data")?.payload)
        assertEquals(3, dao.migrationState("notes_shared_preferences_v1")?.sourceCount)
    }

    @Test
    fun aDatabaseFromEachEarlierVersionUpgradesTo9WithItsRows() {
        // Each start version uses its own file and worker thread, so no run reuses another run's
        // database.
        for (start in 1..8) offMain {
            val name = "upgrade_from_$start.db"
            createAtVersion(name, start)
            // Room finds the file at version start and runs the migrations from there up to 9. For
            // example, start 6 runs MIGRATION_6_7, MIGRATION_7_8 and MIGRATION_8_9.
            val db = Room.databaseBuilder(context, LocalDatabase::class.java, name)
                .addMigrations(*migrations.toTypedArray())
                .build()
            val dao = db.localDataDao()
            val sql = db.openHelper.readableDatabase
            assertEquals(9, sql.version)
            // The local_data row was written at every start version, so it shows that each upgrade
            // path keeps the original table.
            sql.query("SELECT value FROM local_data WHERE `key` = ?", arrayOf("k")).use {
                it.moveToFirst()
                assertEquals("from $start", it.getString(0))
            }
            // Each later table is checked only from the version at which createAtVersion seeds it:
            // 2 for pending stock deletes, 3 for deleted order ids, 4 for customers and 5 for
            // notes.
            if (start >= 2) assertEquals(listOf("r1"), dao.allPendingStockDeletes().map { it.recordId })
            if (start >= 3) assertEquals(listOf("o1"), dao.allDeletedOrderIds().map { it.orderId })
            if (start >= 4) {
                val customer = dao.allCustomers().single()
                // The seeded customer row supplies no idCardNumber, yet it reads back as "", so
                // the upgrade fills that field with an empty string.
                assertEquals("c1" to "", customer.customerId to customer.idCardNumber)
            }
            if (start >= 5) assertEquals(listOf("n1"), dao.allNotes().map { it.noteId })
            db.close()
        }
    }

    @Test
    fun anOrderWrittenThroughLocalPersistenceReadsBackWholeAndKeepsTheDeletedIds() {
        val item = OrderItem("i1", "p1", "高效复合肥", price = 150.0, quantity = 3.0, unit = "袋")
        // Every nested list on the order is filled, so the whole-object equality below covers each
        // part of the stored form.
        val order = Order(
            id = "o1", orderNumber = "DD1", customerName = "王大田", customerPhone = "13876543210", address = "前进牧场",
            items = listOf(item), totalAmount = 450.0, status = OrderStatus.PROCESSING, createdAt = 1_000L, updatedAt = 2_000L,
            deliveryBatches = listOf(
                DeliveryBatch(
                    id = "b1", batchNumber = 1, orderId = "o1", items = listOf(item.copy(quantity = 2.0)),
                    deliveryStatus = DeliveryStatus.DELIVERED, deliveryPerson = "张师傅", deliveryTime = null,
                    actualDeliveryTime = Instant.ofEpochMilli(1_500L), creationTime = Instant.ofEpochMilli(1_200L),
                    deliveryProofs = listOf(DeliveryProof("dp1", "b1", "https://img.example/1.jpg", 1_500L))
                )
            ),
            paidAmount = 100.0,
            paperReceipts = listOf(PaperReceipt("r1", "content://r1", 1_100L, orderId = "o1")),
            returnRecords = listOf(ReturnRecord("rt1", "o1", listOf(ReturnItem("i1", "高效复合肥", 1.0, "袋")), 1_300L, proofs = listOf(ReturnProof("rp1", "u", 1_300L)))),
            restockRecords = listOf(RestockRecord("rs1", "o1", listOf(RestockItem("i1", "高效复合肥", 1.0, "袋", 150.0)), 1_400L)),
            paymentRecords = listOf(OrderPaymentRecord("pay1", "o1", amount = 100.0, occurredAt = 1_100L, createdAt = 1_100L)),
            operationLogs = listOf(OrderOperationLog("log1", OrderOperationLog.CREATE, "创建订单", "u1", "李店员", occurredAt = 1_000L)),
            shopId = "shop1", userId = "u1"
        )
        // readOrderData reports not migrated both before and after initialize; only migrateOrders
        // changes that.
        assertFalse(LocalPersistence.readOrderData().migrated)
        LocalPersistence.initialize(context)
        assertFalse(LocalPersistence.readOrderData().migrated)

        LocalPersistence.migrateOrders(listOf(order), listOf(deletedOrderIdEntity("o0", "shop1", "u1", 900L)))
        // The order is replaced with a copy whose remarks differ, so the read below proves the
        // replacement was kept.
        LocalPersistence.replaceOrders(listOf(order.copy(remarks = "改")))

        val stored = LocalPersistence.readOrderData()
        assertEquals(listOf(order.copy(remarks = "改")), stored.orders)
        // replaceOrders leaves the deleted id "o0" recorded by migrateOrders in place.
        assertEquals(listOf("o0"), stored.deletedOrderIds.map { it.orderId })
    }

    /** Builds version [version] as an installed app would have it: version 1, then the migrations. */
    private fun createAtVersion(name: String, version: Int) {
        // Passing version to the callback makes the helper create the new file at that version,
        // and onCreate builds its whole schema.
        val callback = object : SupportSQLiteOpenHelper.Callback(version) {
            override fun onCreate(db: SupportSQLiteDatabase) {
                // The version-1 table is written out by hand; every later table comes from the
                // migrations.
                db.execSQL("CREATE TABLE IF NOT EXISTS `local_data` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
                // take(version - 1) applies no migrations for version 1 and seven migrations for
                // version 8.
                migrations.take(version - 1).forEach { it.migrate(db) }
                db.execSQL("INSERT INTO local_data VALUES (?, ?)", arrayOf("k", "from $version"))
                // Each seed insert runs only once the migrations applied above have created its
                // table.
                if (version >= 2) db.execSQL("INSERT INTO pending_stock_record_deletes VALUES (?, ?, ?)", arrayOf("s", "r1", 1L))
                if (version >= 3) db.execSQL("INSERT INTO deleted_order_ids VALUES (?, ?, ?, ?, ?)", arrayOf("s", "o1", "shop1", "u1", 1L))
                if (version >= 4) db.execSQL(
                    "INSERT INTO customers (scopeKey, customerId, name, phone, address, type, notes, hasDebt, orderIdsJson, avatarUrl, tagsJson, shopId, userId, updatedAt, isDeleted) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    arrayOf("s", "c1", "王大田", "13876543210", "", "零售户", "", 0, "[]", null, "[]", "shop1", "u1", 1L, 0)
                )
                if (version >= 5) db.execSQL(
                    "INSERT INTO notes VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    arrayOf("s", "n1", "t", "c", 0, "shop1", "u1", 1L, 1L, 0)
                )
            }

            // Each file is new, so only onCreate runs, and there is nothing to upgrade.
            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        val config = SupportSQLiteOpenHelper.Configuration.builder(context).name(name).callback(callback).build()
        // Reading writableDatabase forces the file to be created; closing it releases the file so
        // Room can open it.
        FrameworkSQLiteOpenHelperFactory().create(config).apply { writableDatabase; close() }
    }
}
