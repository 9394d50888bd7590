/*
 * Exports products, orders, a customer report and customers with ExcelUtils, and checks the cells
 * by reading the workbooks back with Apache POI. It also imports customers and orders back through
 * content Uris and builds the pesticide ledger from a purchase, a sale and a return. The app is
 * started by TestApp around each test, with a stub server as backend. Every file lives in the
 * app's cache directory.
 */
package com.caldaria.merchant.utils

import android.net.Uri
import com.caldaria.merchant.TestApp
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.PaymentMethod
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.data.model.ReturnItem
import com.caldaria.merchant.data.model.ReturnRecord
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import com.caldaria.merchant.stubserver.StubServer
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.runBlocking
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExcelJobsTest {
    /**
     * Each test instance starts its own stub server on a free port, and stopServer stops it.
     */
    private val server = StubServer().start(0)
    private val app get() = TestApp.app

    @Before
    fun startApp() {
        TestApp.start()
    }

    @After
    fun stopServer() {
        server.stop()
        TestApp.stop()
    }

    @Test
    fun productsOrdersAndACustomerReportExportAndCustomersReadBackWithoutTheNamelessRow() {
        val customer = Customer(id = "x-c1", name = "张三", phone = "13800138000", address = "东村")
        // Two bags at 120.0 give the order total of 240.0.
        val order = Order(
            id = "x-o1", orderNumber = "NO-X1", customerId = "x-c1", customerName = "张三", customerPhone = "13800138000",
            address = "东村", items = listOf(OrderItem("x-i1", "x-p1", "复合肥", 120.0, 2.0, "袋")),
            totalAmount = 240.0, status = OrderStatus.PENDING, createdAt = System.currentTimeMillis()
        )
        val product = Product(id = "x-p1", name = "复合肥", description = "", price = 120.0, unit = "袋", category = ProductCategory.FERTILIZER, stock = 8)
        val products = file("products.xlsx")
        val orders = file("orders.xlsx")
        val report = file("report.xlsx")
        assertTrue(ExcelUtils.exportProductsToExcel(app, listOf(product), Uri.fromFile(products)))
        assertTrue(ExcelUtils.exportOrdersToExcel(app, listOf(order), Uri.fromFile(orders)))
        assertTrue(ExcelUtils.exportCustomerReportToExcelFile(app, customer, listOf(order), "全部订单", report))
        // Each workbook is checked by sheet name. The orders workbook keeps orders and their lines
        // on separate sheets.
        assertTrue("复合肥" in texts(products, "商品库存"))
        assertTrue("NO-X1" in texts(orders, "订单信息") && "复合肥" in texts(orders, "订单明细"))
        assertTrue("张三" in texts(report, "报表摘要"))

        // Customers go out and come back; a row without a name is skipped on the way in.
        val customers = file("customers.xlsx")
        assertTrue(ExcelUtils.exportCustomersToExcel(app, listOf(customer, customer.copy(id = "x-c2", name = "李四")), Uri.fromFile(customers)))
        XSSFWorkbook(FileInputStream(customers)).use { book ->
            val sheet = book.getSheet("客户数据")
            // A row is added after the last one, with only the third cell (index 2) set to a phone
            // number. It has no name.
            sheet.createRow(sheet.lastRowNum + 1).createCell(2).setCellValue("13900000000")
            // The edited workbook is written back over the exported file.
            customers.outputStream().use(book::write)
        }
        val picked = Uri.parse("content://com.android.externalstorage.documents/document/customers.xlsx")
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { FileInputStream(customers) }
        // Only the two named customers come back, in export order. The nameless row is skipped.
        assertEquals(listOf("张三", "李四"), ExcelUtils.importCustomersFromExcel(app, picked).map { it.name })
    }

    @Test
    fun exportedOrdersImportBackWithTheirItemsAddressStatusAndRemarks() {
        // A fractional quantity: 2.5 bags at 120.0 give 300.0.
        val order = Order(
            id = "x-o2", orderNumber = "NO-X2", customerName = "张三", customerPhone = "13800138000", address = "东村",
            items = listOf(OrderItem("x-i2", "x-p1", "复合肥", 120.0, 2.5, "袋")), totalAmount = 300.0,
            status = OrderStatus.COMPLETED, createdAt = 1_700_000_000_000L, remarks = "放门口"
        )
        val orders = file("orders-back.xlsx")
        assertTrue(ExcelUtils.exportOrdersToExcel(app, listOf(order), Uri.fromFile(orders)))
        val picked = Uri.parse("content://com.android.externalstorage.documents/document/orders-back.xlsx")
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { FileInputStream(orders) }

        val imported = ExcelUtils.importOrdersFromExcel(app, picked).single()
        assertEquals(listOf("NO-X2", "东村", "放门口"), listOf(imported.orderNumber, imported.address, imported.remarks))
        // Status and creation time come back as exported.
        assertEquals(OrderStatus.COMPLETED to 1_700_000_000_000L, imported.status to imported.createdAt)
        // The quantity 2.5 survives the round trip without being rounded.
        assertEquals(listOf(Triple("复合肥", 2.5, 120.0)), imported.items.map { Triple(it.productName, it.quantity, it.price) })
    }

    @Test
    fun thePesticideLedgerListsThePurchaseTheSaleAndTheReturn() = runBlocking {
        // This test signs in at the stub server before it writes any records.
        TestApp.signIn(server, "13800000051")
        val product = ProductRepository.createProduct("吡虫啉", 18.0, "瓶", ProductCategory.PESTICIDE, 0.0)
        ProductRepository.updateProduct(
            product.copy(registrationNumber = "PD20990001", updatedAt = System.currentTimeMillis().coerceAtLeast(product.updatedAt + 1))
        )
        // The purchase of 10 bottles from a named supplier becomes the ledger's purchase row.
        PurchaseBatchRepository.addBatch(
            PurchaseBatch(
                id = "", batchNumber = PurchaseBatchRepository.generateBatchNumber(), productId = product.id, productName = product.name,
                quantity = 10, unitCost = 12.0, totalCost = 120.0, remainingQuantity = 10, unit = "瓶", supplierName = "丰收农资公司",
                purchaseDate = System.currentTimeMillis(), operatedBy = "店主"
            )
        )
        // 3 bottles at 18.0 give the order total of 54.0.
        val order = OrderRepository.createOrder(
            "l-o1", "NO-L1", "张三", "13800138000", "东村", listOf(OrderItem("l-i1", product.id, "吡虫啉", 18.0, 3.0, "瓶")),
            54.0, PaymentMethod.CASH
        )
        // One of the three bottles is returned. The return is stored on the order without a cloud
        // sync.
        OrderRepository.updateOrder(
            order.copy(returnRecords = listOf(ReturnRecord(orderId = order.id, items = listOf(ReturnItem("l-i1", "吡虫啉", 1.0, "瓶"))))),
            syncToCloud = false
        )

        val ledger = file("ledger.xlsx")
        // Everything was recorded just now, so it falls inside THIS_MONTH. getOrThrow turns a
        // failed export into a thrown exception.
        val result = PesticideLedgerExporter.export(app, Uri.fromFile(ledger), PesticideLedgerPeriod.THIS_MONTH).getOrThrow()

        // There is one purchase row, two sales rows (the sale and its return) and one inventory
        // row.
        assertEquals(listOf(1, 2, 1), listOf(result.purchaseRows, result.salesRows, result.inventoryRows))
        // The workbook is opened here only for its sheet names. texts reopens the file for each
        // sheet.
        val all = XSSFWorkbook(FileInputStream(ledger)).use { book -> (0 until book.numberOfSheets).flatMap { texts(ledger, book.getSheetName(it)) } }
        assertTrue("丰收农资公司" in all && "销售退货" in all && "PD20990001" in all)
    }

    private fun file(name: String) = File(app.cacheDir, name)

    /**
     * Returns every cell of the named sheet, row by row, as DataFormatter shows it.
     */
    private fun texts(file: File, sheet: String): List<String> = XSSFWorkbook(FileInputStream(file)).use { book ->
        book.getSheet(sheet).flatMap { row -> row.map { DataFormatter().formatCellValue(it) } }
    }
}
