/*
 * Exports a pesticide purchase and sales ledger as an .xlsx workbook written to a caller-supplied
 * Uri. export loads products, purchase batches and orders, then buildLedgerData keeps only
 * pesticide products and turns in-period batches, sales, add-on purchases and returns into ledger
 * rows. It also runs a field-completeness check over those rows and the product records.
 * createWorkbook then lays the result out as five sheets (instructions, purchases, sales,
 * inventory, issues) with one shared set of cell styles. The data and the layout are separate
 * internal steps, so either can be called on its own.
 */
package com.caldaria.merchant.utils

import android.content.Context
import android.net.Uri

import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import com.caldaria.merchant.data.repository.ShopRepository

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.usermodel.VerticalAlignment
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.XSSFCellStyle
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/**
 * Stateless apart from the two shared date formatters; each export builds its own data and
 * workbook.
 */
object PesticideLedgerExporter {

    /**
     * Both formatters use the device's default time zone, so a timestamp near midnight can print
     * on a different day than in another zone.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    private val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)

    /**
     * Runs on Dispatchers.IO because it reads the repositories and writes the file; it returns
     * counts that the caller can show.
     */
    suspend fun export(
        context: Context,
        uri: Uri,
        period: PesticideLedgerPeriod
    ): Result<PesticideLedgerExportResult> = withContext(Dispatchers.IO) {
        // Every failure, including a destination that cannot be opened, comes back as a failed
        // Result instead of being thrown.
        runCatching {
            val range = period.range()
            // A null or blank current shop id keeps every product; the batch and order lists are
            // not filtered by shop and are matched only by product id later.
            val shopId = MerchantApplication.getCurrentShopId()
            // Keep products of the current shop and products without a shop id
            val products = ProductRepository.getAllProductsUnfiltered()
                .filter { shopId.isNullOrBlank() || it.shopId.isNullOrBlank() || it.shopId == shopId }
            // Batches and orders are not filtered by shop here; buildLedgerData drops any whose
            // product is not in the filtered pesticide product map.
            val batches = PurchaseBatchRepository.getAllBatchesUnfiltered()
            val orders = OrderRepository.getAllOrders()
            val data = buildLedgerData(products, batches, orders, range)
            // With no shop id, or a failed lookup, shop is null and the shop fields fall back to
            // empty strings, which the instructions sheet shows as unset.
            val shop = shopId?.let { ShopRepository().getShopById(it).getOrNull() }
            // The address prefers the shop's full address and uses the plain address field only
            // when the full address is null or blank.
            val workbook = createWorkbook(
                data = data,
                shopName = shop?.name.orEmpty(),
                shopPhone = shop?.phone.orEmpty(),
                shopAddress = shop?.getFullAddress().takeIf { !it.isNullOrBlank() } ?: shop?.address.orEmpty(),
                range = range
            )

            // A file: Uri with a non-blank path is written straight through FileOutputStream; any
            // other scheme goes through the ContentResolver.
            val outputStream = uri.path
                ?.takeIf { uri.scheme == "file" && !it.isNullOrBlank() }
                ?.let { FileOutputStream(File(it)) }
                ?: context.contentResolver.openOutputStream(uri)
                ?: error("Unable to open pesticide ledger export destination")

            // use closes the stream after writing, and the workbook is closed afterwards to
            // release its in-memory resources.
            outputStream.use { workbook.write(it) }
            workbook.close()

            // The counts match what was written: inventoryRows counts non-deleted pesticide
            // products, and issueRows counts the rows on the completeness sheet.
            PesticideLedgerExportResult(
                purchaseRows = data.purchases.size,
                salesRows = data.sales.size,
                inventoryRows = data.products.size,
                issueRows = data.issues.size
            )
        }
    }

    /**
     * Pure transformation with no I/O; range is treated as inclusive epoch milliseconds on both
     * ends, so an event at exactly range.last is included.
     */
    internal fun buildLedgerData(
        products: List<Product>,
        batches: List<PurchaseBatch>,
        orders: List<Order>,
        range: LongRange
    ): PesticideLedgerData {
        // Only products in the PESTICIDE category take part; the lookup map still includes deleted
        // products, so their historical purchases and sales still appear.
        val pesticideProducts = products.filter { it.category == ProductCategory.PESTICIDE }
        val productsById = pesticideProducts.associateBy { it.id }

        // Skips deleted batches, batches outside the period, and batches whose product is not a
        // pesticide in this shop, then orders the rest by purchase date.
        val purchases = batches
            .asSequence()
            .filter { !it.isDeleted && it.purchaseDate in range }
            .mapNotNull { batch ->
                val product = productsById[batch.productId] ?: return@mapNotNull null
                // Batch fields take priority, with product fields as the fallback: for example, a
                // blank external order number falls back to the batch number. Manufacturer falls
                // back first to the product's manufacturer and then to its registrant.
                PesticidePurchaseLedgerRow(
                    purchaseDate = batch.purchaseDate,
                    documentNumber = batch.externalOrderNumber?.takeIf { it.isNotBlank() } ?: batch.batchNumber,
                    supplierName = batch.supplierName.orEmpty(),
                    supplierPhone = batch.supplierPhone.orEmpty(),
                    productName = batch.productName.ifBlank { product.name },
                    brand = product.brand.orEmpty(),
                    registrationNumber = product.registrationNumber.orEmpty(),
                    productionLicenseNumber = batch.productionLicenseNumber?.takeIf { it.isNotBlank() }
                        ?: product.productionLicenseNumber.orEmpty(),
                    specification = batch.specification?.takeIf { it.isNotBlank() } ?: product.specification.orEmpty(),
                    unit = batch.unit,
                    quantity = batch.quantity,
                    manufacturer = batch.manufacturer?.takeIf { it.isNotBlank() }
                        ?: product.manufacturer?.takeIf { it.isNotBlank() }
                        ?: product.registrant.orEmpty(),
                    productionDateOrLot = batch.productionDateOrLot.orEmpty(),
                    expiryDate = batch.expiryDate,
                    traceCode = "",
                    warehouseName = batch.warehouseName.orEmpty(),
                    operatorName = batch.operatedBy,
                    note = batch.note.orEmpty(),
                    productId = product.id
                )
            }
            .sortedBy { it.purchaseDate }
            .toList()

        // Sales rows are gathered from three event kinds per order and re-sorted by event time at
        // the end.
        val sales = mutableListOf<PesticideSalesLedgerRow>()
        // Cancelled and deleted orders are excluded entirely, including any restocks or returns
        // they carry.
        orders
            .filter { !it.isDeleted && it.status != OrderStatus.CANCELLED }
            .sortedBy { it.createdAt }
            .forEach { order ->
                if (order.createdAt in range) {
                    order.items.forEach { item ->
                        val product = productsById[item.productId] ?: return@forEach
                        sales += salesRow(
                            order = order,
                            item = item,
                            product = product,
                            eventTime = order.createdAt,
                            businessType = "销售",
                            quantity = item.quantity,
                            note = order.remarks
                        )
                    }
                }
                // A restock line is matched back to its order item by id; restock lines with no
                // matching item, or whose item is not a pesticide, are skipped.
                order.restockRecords.forEach { record ->
                    if (record.createdAt in range) {
                        record.items.forEach { restockItem ->
                            val item = order.items.find { it.id == restockItem.orderItemId } ?: return@forEach
                            val product = productsById[item.productId] ?: return@forEach
                            sales += salesRow(
                                order = order,
                                item = item,
                                product = product,
                                eventTime = record.createdAt,
                                businessType = "加购",
                                quantity = restockItem.quantity,
                                note = ""
                            )
                        }
                    }
                }
                // Returns are written with a negated quantity. For example, returning 2 of an item
                // gives a row with quantity -2.0 and type 销售退货, so summing the column gives net
                // sales.
                order.returnRecords.forEach { record ->
                    if (record.createdAt in range) {
                        record.items.forEach { returnItem ->
                            val item = order.items.find { it.id == returnItem.orderItemId } ?: return@forEach
                            val product = productsById[item.productId] ?: return@forEach
                            sales += salesRow(
                                order = order,
                                item = item,
                                product = product,
                                eventTime = record.createdAt,
                                businessType = "销售退货",
                                quantity = -returnItem.quantity,
                                note = record.remark
                            )
                        }
                    }
                }
            }

        // sortedBy is stable, so rows with the same timestamp keep the order-then-event order in
        // which they were added.
        val sortedSales = sales.sortedBy { it.saleDate }
        // The inventory list leaves out deleted products even though their history stays in the
        // purchase and sales rows; it is ordered by name, then by specification.
        val inventory = productsById.values
            .filterNot { it.isDeleted }
            .sortedWith(compareBy<Product> { it.name }.thenBy { it.specification.orEmpty() })

        // Issues are computed from the already sorted rows, so the completeness sheet follows the
        // same order as the ledger sheets.
        return PesticideLedgerData(
            purchases = purchases,
            sales = sortedSales,
            products = inventory,
            issues = buildIssues(purchases, sortedSales, inventory)
        )
    }

    /**
     * Shared by all three sales event kinds; only the time, type label, signed quantity and note
     * differ between them.
     */
    private fun salesRow(
        order: Order,
        item: OrderItem,
        product: Product,
        eventTime: Long,
        businessType: String,
        quantity: Double,
        note: String
    ): PesticideSalesLedgerRow {
        // Product name and unit come from the order item as sold, not from the current product
        // record. Purchase purpose, identity number and trace code are always written empty
        // because they are not recorded on orders.
        return PesticideSalesLedgerRow(
            saleDate = eventTime,
            orderNumber = order.orderNumber,
            businessType = businessType,
            buyerName = order.customerName,
            buyerPhone = order.customerPhone,
            buyerAddress = order.address,
            purchasePurpose = "",
            identityOrLicenseNumber = "",
            productName = item.productName,
            brand = product.brand.orEmpty(),
            registrationNumber = product.registrationNumber.orEmpty(),
            productionLicenseNumber = product.productionLicenseNumber.orEmpty(),
            specification = item.specification?.takeIf { it.isNotBlank() } ?: product.specification.orEmpty(),
            unit = item.unit,
            quantity = quantity,
            manufacturer = item.manufacturer?.takeIf { it.isNotBlank() }
                ?: product.manufacturer?.takeIf { it.isNotBlank() }
                ?: product.registrant.orEmpty(),
            applicationScope = item.applicationScope?.takeIf { it.isNotBlank() }
                ?: product.applicationScope.orEmpty(),
            formulation = product.formulation.orEmpty(),
            toxicity = product.toxicity.orEmpty(),
            traceCode = "",
            note = note,
            productId = product.id
        )
    }

    /**
     * Produces up to two issue rows per ledger row, one for required fields and one for
     * recommended fields, plus one row per product with missing master data.
     */
    private fun buildIssues(
        purchaseRows: List<PesticidePurchaseLedgerRow>,
        salesRows: List<PesticideSalesLedgerRow>,
        products: List<Product>
    ): List<PesticideLedgerIssue> {
        val issues = mutableListOf<PesticideLedgerIssue>()

        // Missing field names are joined with 、 into a single cell per row.
        purchaseRows.forEach { row ->
            val missing = buildList {
                if (row.productName.isBlank()) add("农药名称")
                // The licence-document check passes if either the registration number or the
                // production licence number is present; it fails only when both are blank.
                if (row.registrationNumber.isNullOrBlank() && row.productionLicenseNumber.isNullOrBlank()) {
                    add("许可证明文件编号")
                }
                if (row.specification.isNullOrBlank()) add("规格")
                // Purchases must have a positive quantity, so zero or negative batch quantities
                // are flagged.
                if (row.quantity <= 0) add("数量")
                if (row.manufacturer.isNullOrBlank()) add("生产企业")
                if (row.supplierName.isBlank()) add("供货人名称")
                if (row.supplierPhone.isBlank()) add("供货人联系方式")
            }
            if (missing.isNotEmpty()) {
                issues += PesticideLedgerIssue(
                    level = "法定必填",
                    source = "采购台账",
                    documentNumber = row.documentNumber,
                    productName = row.productName,
                    missingFields = missing.joinToString("、"),
                    suggestion = "补充商品或入库批次资料后重新导出"
                )
            }

            // Recommended fields are reported at a lower level than the required ones above.
            val advice = buildList {
                if (row.productionDateOrLot.isNullOrBlank()) add("生产日期/批号")
                // traceCode is always empty in rows built by buildLedgerData, so every purchase
                // row from that path receives this advisory issue.
                if (row.traceCode.isNullOrBlank()) add("追溯码")
                if (row.expiryDate == null) add("有效期")
            }
            if (advice.isNotEmpty()) {
                issues += PesticideLedgerIssue(
                    level = "监管建议",
                    source = "采购台账",
                    documentNumber = row.documentNumber,
                    productName = row.productName,
                    missingFields = advice.joinToString("、"),
                    suggestion = "建议按包装标签或进货凭证补录"
                )
            }
        }

        // Sales rows use their own required set; supplier fields do not apply here.
        salesRows.forEach { row ->
            val missing = buildList {
                if (row.productName.isBlank()) add("农药名称")
                if (row.specification.isNullOrBlank()) add("规格")
                // Only exactly zero is flagged, because return rows legitimately carry negative
                // quantities.
                if (row.quantity == 0.0) add("数量")
                if (row.manufacturer.isNullOrBlank()) add("生产企业")
                if (row.buyerName.isBlank()) add("购买人")
            }
            if (missing.isNotEmpty()) {
                issues += PesticideLedgerIssue(
                    level = "法定必填",
                    source = "销售台账",
                    documentNumber = row.orderNumber,
                    productName = row.productName,
                    missingFields = missing.joinToString("、"),
                    suggestion = "补充订单或商品资料后重新导出"
                )
            }

            // Since purchasePurpose is always empty in built sales rows, every sales row gets an
            // advisory issue.
            val advice = buildList {
                if (row.registrationNumber.isNullOrBlank()) add("登记证号")
                if (row.buyerPhone.isBlank()) add("购买人联系方式")
                if (row.purchasePurpose.isBlank()) add("购买用途/作物")
                if (row.traceCode.isNullOrBlank()) add("追溯码")
                // Buyer identity is requested only when the toxicity text contains 高毒 or 剧毒. For
                // example, toxicity "低毒" with no identity number adds nothing here.
                if ((row.toxicity.contains("高毒") || row.toxicity.contains("剧毒")) &&
                    row.identityOrLicenseNumber.isBlank()
                ) {
                    add("限用农药购买人身份信息")
                }
            }
            if (advice.isNotEmpty()) {
                issues += PesticideLedgerIssue(
                    level = "监管建议",
                    source = "销售台账",
                    documentNumber = row.orderNumber,
                    productName = row.productName,
                    missingFields = advice.joinToString("、"),
                    suggestion = "按销售凭证和实际用途补录，不得推测填写"
                )
            }
        }

        // Checks the product records in the inventory list, that is the non-deleted pesticide
        // products, regardless of whether they had any activity in the period.
        products.forEach { product ->
            val missing = buildList {
                if (product.registrationNumber.isNullOrBlank()) add("登记证号")
                if (product.productionLicenseNumber.isNullOrBlank()) add("生产许可证号")
                // Manufacturer counts as present if either the manufacturer or the registrant is
                // set, matching the fallback used when building the rows.
                if (product.manufacturer.isNullOrBlank() && product.registrant.isNullOrBlank()) add("生产企业")
                if (product.specification.isNullOrBlank()) add("规格")
            }
            if (missing.isNotEmpty()) {
                issues += PesticideLedgerIssue(
                    level = "基础资料",
                    source = "商品档案",
                    documentNumber = product.productCode.orEmpty(),
                    productName = product.name,
                    missingFields = missing.joinToString("、"),
                    suggestion = "进入商品编辑补齐标签信息"
                )
            }
        }

        return issues
    }

    /**
     * Sheet order is fixed: instructions first, then purchases, sales, inventory and issues.
     */
    internal fun createWorkbook(
        data: PesticideLedgerData,
        shopName: String,
        shopPhone: String,
        shopAddress: String,
        range: LongRange
    ): XSSFWorkbook {
        // The caller owns the returned workbook and must close it after writing.
        val workbook = XSSFWorkbook()
        val styles = LedgerStyles(workbook)

        createInstructionsSheet(workbook, styles, data, shopName, shopPhone, shopAddress, range)
        createPurchaseSheet(workbook, styles, data.purchases)
        createSalesSheet(workbook, styles, data.sales)
        createInventorySheet(workbook, styles, data.products)
        createIssuesSheet(workbook, styles, data.issues)
        // Makes the instructions sheet, at index 0, the one shown when the file is opened.
        workbook.setActiveSheet(0)
        return workbook
    }

    /**
     * Two-column label/value layout; column widths are in 1/256 of a character, so 7000 is about
     * 27 characters.
     */
    private fun createInstructionsSheet(
        workbook: XSSFWorkbook,
        styles: LedgerStyles,
        data: PesticideLedgerData,
        shopName: String,
        shopPhone: String,
        shopAddress: String,
        range: LongRange
    ) {
        val sheet = workbook.createSheet("导出说明")
        sheet.setColumnWidth(0, 7000)
        sheet.setColumnWidth(1, 20000)

        // Passing 1 as the last column merges the title across both columns.
        writeHeading(sheet, styles, "农药经营购销电子台账", 1)
        val rows = listOf(
            "经营单位" to shopName.ifBlank { "未设置" },
            "联系电话" to shopPhone.ifBlank { "未设置" },
            "经营地址" to shopAddress.ifBlank { "未设置" },
            "台账期间" to "${dateFormat.format(Date(range.first))} 至 ${dateFormat.format(Date(range.last))}",
            "导出时间" to dateTimeFormat.format(Date()),
            "采购记录" to "${data.purchases.size} 条",
            "销售记录" to "${data.sales.size} 条（含加购和销售退货）",
            "农药库存商品" to "${data.products.size} 个",
            "待完善项" to "${data.issues.size} 条，详见字段完整性工作表",
            "国家依据" to "《农药管理条例》第二十六条、第二十七条：建立采购和销售台账并保存2年以上。",
            "国家法规来源" to "https://fgs.moa.gov.cn/flfg/202312/t20231205_6442161.htm",
            "新疆口径" to "农业投入品购销台账还应记录生产日期（批号）、产品登记证号、进销货时间、销售对象和销售数量。",
            "新疆法规来源" to "https://nynct.xinjiang.gov.cn/xjnynct/c113576/202511/8e83b12abece42569140d5c946b0e497.shtml",
            "真实性声明" to "本文件仅导出系统中真实保存的数据。未录入字段保持空白并列入完整性检查，不自动推测或伪造。",
            "使用提示" to "监管部门如有本地统一模板，可将本工作簿字段对应复制；导出后应核对、签字或盖章并妥善留存。"
        )
        // Data starts at row index 2, leaving row 1 blank under the title.
        rows.forEachIndexed { index, (label, value) ->
            val row = sheet.createRow(index + 2)
            row.createCell(0).apply {
                setCellValue(label)
                cellStyle = styles.label
            }
            row.createCell(1).apply {
                setCellValue(value)
                cellStyle = styles.wrap
            }
            row.heightInPoints = 30f
        }
    }

    /**
     * The column order in headers must match the order of values passed to writeRow below.
     */
    private fun createPurchaseSheet(
        workbook: XSSFWorkbook,
        styles: LedgerStyles,
        rows: List<PesticidePurchaseLedgerRow>
    ) {
        val headers = listOf(
            "序号", "进货日期", "进货单号", "供货人名称", "供货人联系方式",
            "农药名称", "品牌/商品名", "农药登记证号", "生产许可证号",
            "规格", "单位", "进货数量", "生产企业", "生产日期/批号",
            "有效期", "可追溯电子信息码", "入库库房", "操作人", "备注"
        )
        // Each entry in widths is a width in characters for the column at the same index and has
        // to stay aligned with headers.
        val sheet = standardSheet(
            workbook = workbook,
            styles = styles,
            title = "农药采购台账",
            headers = headers,
            widths = listOf(8, 14, 18, 20, 18, 24, 18, 18, 22, 16, 10, 12, 28, 18, 14, 28, 16, 14, 28)
        )

        // Row index is offset by 2 for the title and header rows; the serial number starts at 1.
        rows.forEachIndexed { index, row ->
            writeRow(
                sheet,
                styles,
                index + 2,
                listOf(
                    index + 1,
                    formatDate(row.purchaseDate),
                    row.documentNumber,
                    row.supplierName,
                    row.supplierPhone,
                    row.productName,
                    row.brand,
                    row.registrationNumber,
                    row.productionLicenseNumber,
                    row.specification,
                    row.unit,
                    row.quantity,
                    row.manufacturer,
                    row.productionDateOrLot,
                    row.expiryDate?.let(::formatDate).orEmpty(),
                    row.traceCode,
                    row.warehouseName,
                    row.operatorName,
                    row.note
                )
            )
        }
    }

    /**
     * Same layout as the purchase sheet: 22 headers, 22 widths and 22 values per row, kept in
     * matching order.
     */
    private fun createSalesSheet(
        workbook: XSSFWorkbook,
        styles: LedgerStyles,
        rows: List<PesticideSalesLedgerRow>
    ) {
        val headers = listOf(
            "序号", "销售日期", "销售单号", "业务类型", "购买人", "联系电话", "地址",
            "购买用途/作物", "身份证/经营许可证号（限用农药）", "农药名称", "品牌/商品名",
            "农药登记证号", "生产许可证号", "规格", "单位", "销售数量", "生产企业",
            "登记施用范围", "剂型", "毒性", "可追溯电子信息码", "备注"
        )
        val sheet = standardSheet(
            workbook = workbook,
            styles = styles,
            title = "农药销售台账",
            headers = headers,
            widths = listOf(8, 14, 18, 12, 18, 16, 24, 20, 28, 24, 18, 18, 22, 16, 10, 12, 28, 28, 12, 12, 28, 28)
        )

        rows.forEachIndexed { index, row ->
            writeRow(
                sheet,
                styles,
                index + 2,
                listOf(
                    index + 1,
                    formatDate(row.saleDate),
                    row.orderNumber,
                    row.businessType,
                    row.buyerName,
                    row.buyerPhone,
                    row.buyerAddress,
                    row.purchasePurpose,
                    row.identityOrLicenseNumber,
                    row.productName,
                    row.brand,
                    row.registrationNumber,
                    row.productionLicenseNumber,
                    row.specification,
                    row.unit,
                    row.quantity,
                    row.manufacturer,
                    row.applicationScope,
                    row.formulation,
                    row.toxicity,
                    row.traceCode,
                    row.note
                )
            )
        }
    }

    /**
     * Shows current stock figures, not stock as of the end of the period.
     */
    private fun createInventorySheet(
        workbook: XSSFWorkbook,
        styles: LedgerStyles,
        products: List<Product>
    ) {
        val headers = listOf(
            "序号", "农药名称", "品牌/商品名", "农药登记证号", "生产许可证号", "规格",
            "单位", "生产企业", "有效成分", "总含量", "剂型", "毒性", "施用范围",
            "当前实存", "当前可开单库存", "商品状态"
        )
        val sheet = standardSheet(
            workbook = workbook,
            styles = styles,
            title = "农药当前库存",
            headers = headers,
            widths = listOf(8, 24, 18, 18, 22, 16, 10, 28, 28, 14, 12, 12, 30, 12, 16, 12)
        )

        products.forEachIndexed { index, product ->
            writeRow(
                sheet,
                styles,
                index + 2,
                listOf(
                    index + 1,
                    product.name,
                    product.brand.orEmpty(),
                    product.registrationNumber.orEmpty(),
                    product.productionLicenseNumber.orEmpty(),
                    product.specification.orEmpty(),
                    product.unit,
                    product.manufacturer?.takeIf { it.isNotBlank() } ?: product.registrant.orEmpty(),
                    product.activeIngredients.joinToString("、"),
                    product.totalContent.orEmpty(),
                    product.formulation.orEmpty(),
                    product.toxicity.orEmpty(),
                    product.applicationScope.orEmpty(),
                    product.stock,
                    // An order stock of -1 falls back to the physical stock
                    if (product.orderStock == -1) product.stock else product.orderStock,
                    product.salesStatus
                )
            )
        }
    }

    /**
     * One row per issue, carrying the document number or product code so the user can find the
     * record to complete.
     */
    private fun createIssuesSheet(
        workbook: XSSFWorkbook,
        styles: LedgerStyles,
        issues: List<PesticideLedgerIssue>
    ) {
        val headers = listOf("序号", "级别", "来源", "单号/商品编码", "农药名称", "缺失字段", "处理建议")
        val sheet = standardSheet(
            workbook = workbook,
            styles = styles,
            title = "字段完整性",
            headers = headers,
            widths = listOf(8, 14, 14, 22, 24, 34, 38)
        )

        issues.forEachIndexed { index, issue ->
            writeRow(
                sheet,
                styles,
                index + 2,
                listOf(
                    index + 1,
                    issue.level,
                    issue.source,
                    issue.documentNumber,
                    issue.productName,
                    issue.missingFields,
                    issue.suggestion
                )
            )
        }
    }

    /**
     * Shared layout for the four data sheets: row 0 is the merged title, row 1 holds the headers,
     * and data starts at row 2.
     */
    private fun standardSheet(
        workbook: XSSFWorkbook,
        styles: LedgerStyles,
        title: String,
        headers: List<String>,
        widths: List<Int>
    ): XSSFSheet {
        val sheet = workbook.createSheet(title)
        // Passing headers.lastIndex merges the title over exactly as many columns as there are
        // headers.
        writeHeading(sheet, styles, title, headers.lastIndex)

        var columnCount = 0
        sheet.createRow(1).apply {
            headers.forEach { headerText ->
                createCell(columnCount++).apply {
                    setCellValue(headerText)
                    cellStyle = styles.header
                }
            }
            heightInPoints = 34f
        }

        // Widths are given in characters and multiplied by 256 because POI measures column width
        // in 1/256 of a character.
        widths.forEachIndexed { index, width ->
            sheet.setColumnWidth(index, width * 256)
        }

        // Freezing at row 2 keeps the title and header rows visible while scrolling.
        sheet.createFreezePane(0, 2)
        // The autofilter covers only the header row's columns; the spreadsheet application extends
        // it over the data beneath.
        sheet.setAutoFilter(CellRangeAddress(1, 1, 0, headers.lastIndex))
        // Prints landscape, scaled to one page wide; this takes effect only because fitToPage is
        // also enabled below.
        sheet.printSetup.apply {
            landscape = true
            fitWidth = 1
        }
        sheet.fitToPage = true
        return sheet
    }

    /**
     * Always writes to row 0, so it must be called before any other row 0 is created on the sheet.
     */
    private fun writeHeading(
        sheet: XSSFSheet,
        styles: LedgerStyles,
        text: String,
        lastColumn: Int
    ) {
        sheet.createRow(0).apply {
            heightInPoints = 34f
            createCell(0).apply {
                setCellValue(text)
                cellStyle = styles.heading
            }
            // A merge needs at least two cells, so a single-column heading is left unmerged.
            if (lastColumn > 0) {
                sheet.addMergedRegion(CellRangeAddress(0, 0, 0, lastColumn))
            }
        }
    }

    /**
     * Writes one row with every cell using the body style; values must be non-null because of
     * List<Any>.
     */
    private fun writeRow(
        sheet: XSSFSheet,
        styles: LedgerStyles,
        rowIndex: Int,
        values: List<Any>
    ) {
        sheet.createRow(rowIndex).apply {
            heightInPoints = 28f
            values.forEachIndexed { columnIndex, value ->
                createCell(columnIndex).apply {
                    // Int, Long and Double become numeric cells so they can be summed and
                    // filtered; anything else, such as the sales status, is written as its string
                    // form.
                    when (value) {
                        is Int -> setCellValue(value.toDouble())
                        is Long -> setCellValue(value.toDouble())
                        is Double -> setCellValue(value)
                        else -> setCellValue(value.toString())
                    }
                    cellStyle = styles.body
                }
            }
        }
    }

    /**
     * Uses the shared yyyy-MM-dd formatter, so timestamps show the date only.
     */
    private fun formatDate(value: Long): String = dateFormat.format(Date(value))

    /**
     * Each style and font is created once per workbook and reused by every cell, instead of adding
     * a new style entry for each cell.
     */
    private class LedgerStyles(workbook: XSSFWorkbook) {
        val heading: XSSFCellStyle = workbook.createCellStyle().apply {
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            fillForegroundColor = IndexedColors.DARK_GREEN.index
            fillPattern = FillPatternType.SOLID_FOREGROUND
            setFont(workbook.createFont().apply {
                bold = true
                color = IndexedColors.WHITE.index
                fontHeightInPoints = 16
            })
        }

        val header: XSSFCellStyle = workbook.createCellStyle().apply {
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            wrapText = true
            fillForegroundColor = IndexedColors.SEA_GREEN.index
            fillPattern = FillPatternType.SOLID_FOREGROUND
            setFont(workbook.createFont().apply {
                bold = true
                color = IndexedColors.WHITE.index
                fontHeightInPoints = 10
            })
            borders()
        }

        val body: XSSFCellStyle = workbook.createCellStyle().apply {
            verticalAlignment = VerticalAlignment.CENTER
            wrapText = true
            setFont(workbook.createFont().apply {
                fontHeightInPoints = 10
            })
            // Numeric cells show at most two decimals, so 1.256 displays as 1.26; text cells are
            // unaffected.
            dataFormat = workbook.createDataFormat().getFormat("0.##")
            borders()
        }

        val label: XSSFCellStyle = workbook.createCellStyle().apply {
            verticalAlignment = VerticalAlignment.CENTER
            fillForegroundColor = IndexedColors.LIGHT_GREEN.index
            fillPattern = FillPatternType.SOLID_FOREGROUND
            setFont(workbook.createFont().apply {
                bold = true
                fontHeightInPoints = 10
            })
            borders()
        }

        val wrap: XSSFCellStyle = workbook.createCellStyle().apply {
            verticalAlignment = VerticalAlignment.CENTER
            wrapText = true
            setFont(workbook.createFont().apply {
                fontHeightInPoints = 10
            })
            borders()
        }

        // Thin grey lines on all four sides; applied to every style except the title heading.
        private fun XSSFCellStyle.borders() {
            borderTop = BorderStyle.THIN
            borderBottom = BorderStyle.THIN
            borderLeft = BorderStyle.THIN
            borderRight = BorderStyle.THIN
            topBorderColor = IndexedColors.GREY_25_PERCENT.index
            bottomBorderColor = IndexedColors.GREY_25_PERCENT.index
            leftBorderColor = IndexedColors.GREY_25_PERCENT.index
            rightBorderColor = IndexedColors.GREY_25_PERCENT.index
        }
    }
}
