package com.caldaria.merchant.data.local

import android.content.Context
import androidx.room.Room
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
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
    private val migrations = with(LocalDatabase) {
        listOf(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9)
    }

    // Room refuses queries on the main thread, and the DAO is blocking.
    private fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    @Test
    fun aFreshInstallOpensAtVersion9AndKeepsWhatTheDaoWrites() = offMain {
        val db = LocalDatabase.get(context)
        val dao = db.localDataDao()
        dao.upsertOutbox(SyncOutboxEntity("shop1", "ORDER", "o1", "DD1", "shop1", "u1", 5L, 0, null, null))
        dao.upsertSnapshot(BusinessSnapshotEntity("products_data", "[]", "c", 1L))
        dao.upsertMigrationState(LocalMigrationStateEntity("orders_shared_preferences_v1", 2L, 3))
        dao.acknowledgeOutbox("shop1", "ORDER", "o1", 4L)

        assertEquals(9, db.openHelper.readableDatabase.version)
        assertEquals(listOf("o1"), dao.allOutboxEntries().map { it.entityId })
        assertEquals("[]", dao.snapshot("products_data")?.payload)
        assertEquals(3, dao.migrationState("orders_shared_preferences_v1")?.sourceCount)
    }

    @Test
    fun aDatabaseFromEachEarlierVersionUpgradesTo9WithItsRows() {
        for (start in 1..8) offMain {
            val name = "upgrade_from_$start.db"
            createAtVersion(name, start)
            val db = Room.databaseBuilder(context, LocalDatabase::class.java, name)
                .addMigrations(*migrations.toTypedArray())
                .build()
            val dao = db.localDataDao()
            val sql = db.openHelper.readableDatabase
            assertEquals(9, sql.version)
            sql.query("SELECT value FROM local_data WHERE `key` = ?", arrayOf("k")).use {
                it.moveToFirst()
                assertEquals("from $start", it.getString(0))
            }
            if (start >= 2) assertEquals(listOf("r1"), dao.allPendingStockDeletes().map { it.recordId })
            if (start >= 3) assertEquals(listOf("o1"), dao.allDeletedOrderIds().map { it.orderId })
            if (start >= 4) {
                val customer = dao.allCustomers().single()
                assertEquals("c1" to "", customer.customerId to customer.idCardNumber)
            }
            if (start >= 5) assertEquals(listOf("n1"), dao.allNotes().map { it.noteId })
            db.close()
        }
    }

    /** Builds version [version] as an installed app would have it: version 1, then the migrations. */
    private fun createAtVersion(name: String, version: Int) {
        val callback = object : SupportSQLiteOpenHelper.Callback(version) {
            override fun onCreate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `local_data` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
                migrations.take(version - 1).forEach { it.migrate(db) }
                db.execSQL("INSERT INTO local_data VALUES (?, ?)", arrayOf("k", "from $version"))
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

            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        val config = SupportSQLiteOpenHelper.Configuration.builder(context).name(name).callback(callback).build()
        FrameworkSQLiteOpenHelperFactory().create(config).apply { writableDatabase; close() }
    }
}
