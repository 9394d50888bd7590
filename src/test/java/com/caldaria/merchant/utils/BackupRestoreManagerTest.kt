/*
 * Runs a full backup to a zip file through a content Uri, deletes the records through the app, and
 * restores them from the same document. The test then checks that products, customers, orders and
 * notes come back, and that product fields left unset come back null. There is no application
 * override, so the real MerchantApplication is used. Each test brings up WorkManager and the app's
 * post-consent initialisation itself before writing any records.
 */
package com.caldaria.merchant.utils

import android.net.Uri
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.NoteRepository
import com.caldaria.merchant.data.repository.ProductRepository
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackupRestoreManagerTest {
    @Test
    fun aFullBackupRestoresProductsCustomersOrdersAndNotesIntoAnEmptiedApp() = runBlocking {
        // ApplicationProvider returns the app's own MerchantApplication here, because the test
        // sets no application in a Config.
        val app = ApplicationProvider.getApplicationContext<MerchantApplication>()
        // Robolectric starts no manifest provider; WorkManager comes up through its own.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        // Consent is recorded first, so the initialisation call that follows finds it accepted.
        PrivacyConsentManager.acceptCurrentVersion(app)
        app.initializeAfterPrivacyConsentIfNeeded()
        // queueForSync = false keeps the product local, with no sync work queued.
        ProductRepository.addProduct(
            Product(id = "p1", name = "复合肥", description = "", price = 120.0, unit = "袋", category = ProductCategory.FERTILIZER, stock = 8),
            queueForSync = false
        )
        // syncToCloud = false keeps the customer local.
        CustomerRepository.addCustomer(Customer(id = "c1", name = "张三", phone = "13800138000", address = "东村"), syncToCloud = false)
        // Two bags at 120.0 give the order total of 240.0.
        OrderRepository.addOrder(
            Order(
                id = "o1", orderNumber = "NO-1", customerId = "c1", customerName = "张三", customerPhone = "13800138000",
                address = "东村", items = listOf(OrderItem("i1", "p1", "复合肥", 120.0, 2.0, "袋")),
                totalAmount = 240.0, status = OrderStatus.PENDING, createdAt = System.currentTimeMillis()
            )
        )
        NoteRepository.createNote("进货", "下周进尿素")

        // No one is signed in, so the backup holds the records that belong to no shop or user.
        // The user picks a document for the backup; the test supplies that document's streams.
        val file = File(app.cacheDir, "full.zip")
        val document = Uri.parse("content://com.android.externalstorage.documents/document/full.zip")
        val resolver = shadowOf(app.contentResolver)
        // Each supplier opens a fresh stream on the same file. The backup writes the zip into it,
        // and the restore later reads that zip back.
        resolver.registerOutputStreamSupplier(document) { FileOutputStream(file) }
        resolver.registerInputStreamSupplier(document) { FileInputStream(file) }
        // The result carries a success flag and a message. The message is used as the assertion
        // text if the backup fails.
        val backup = BackupRestoreManager(app).createFullBackup(document)
        assertTrue(backup.message, backup.success)
        val entries = ZipFile(file).use { zip -> zip.entries().toList().map { it.name } }
        // There is one JSON entry per record type, plus the metadata.
        assertTrue(entries.containsAll(listOf("metadata.json", "products.json", "customers.json", "orders.json", "notes.json")))

        // Everything is deleted through the app before the restore.
        ProductRepository.deleteProduct("p1")
        CustomerRepository.deleteCustomer("c1")
        OrderRepository.deleteOrder("o1")
        NoteRepository.getAllNotes().forEach { NoteRepository.deleteNote(it.id) }
        // Deleted products and notes disappear from their lists altogether.
        assertTrue(ProductRepository.getAllProducts().none { it.id == "p1" } && NoteRepository.getAllNotes().none { it.title == "进货" })
        // Deleted customers and orders stay in the unfiltered lists, marked isDeleted. Note that
        // all() on an empty list is true, so a record removed outright also passes.
        assertTrue(CustomerRepository.getAllCustomersUnfiltered().filter { it.id == "c1" }.all { it.isDeleted })
        assertTrue(OrderRepository.getAllOrdersUnfiltered().filter { it.id == "o1" }.all { it.isDeleted })

        // A fresh manager reads the same document back through the registered input stream.
        val restore = BackupRestoreManager(app).restoreFromBackup(document)
        assertTrue(restore.message, restore.success)
        assertTrue(ProductRepository.getAllProducts().any { it.id == "p1" && it.name == "复合肥" })
        // The restore clears the deletion mark, so the customer and the order are live again.
        assertTrue(CustomerRepository.getAllCustomersUnfiltered().any { it.id == "c1" && !it.isDeleted })
        assertTrue(OrderRepository.getAllOrdersUnfiltered().any { it.orderNumber == "NO-1" && !it.isDeleted })
        assertTrue(NoteRepository.getAllNotes().any { it.title == "进货" })
    }

    @Test
    fun aProductWithoutSpecificationOrBrandComesBackWithoutThem() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<MerchantApplication>()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        PrivacyConsentManager.acceptCurrentVersion(app)
        app.initializeAfterPrivacyConsentIfNeeded()
        ProductRepository.addProduct(
            Product(id = "p2", name = "尿素", description = "", price = 90.0, unit = "袋", category = ProductCategory.FERTILIZER, stock = 5),
            queueForSync = false
        )
        // This test has its own zip file and document Uri, apart from the first test's.
        val file = File(app.cacheDir, "product.zip")
        val document = Uri.parse("content://com.android.externalstorage.documents/document/product.zip")
        shadowOf(app.contentResolver).registerOutputStreamSupplier(document) { FileOutputStream(file) }
        shadowOf(app.contentResolver).registerInputStreamSupplier(document) { FileInputStream(file) }
        assertTrue(BackupRestoreManager(app).createFullBackup(document).success)
        ProductRepository.deleteProduct("p2")

        assertTrue(BackupRestoreManager(app).restoreFromBackup(document).success)
        val restored = ProductRepository.getAllProducts().first { it.id == "p2" }
        // A product saved with no specification or brand must come back with both null.
        assertEquals(listOf(null, null), listOf(restored.specification, restored.brand))
    }
}
