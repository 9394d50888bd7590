/*
 * Turns merchant data into Apache POI XLSX workbooks and reads such workbooks back into model
 * objects, working through Android content URIs or plain files. Each export builds an XSSFWorkbook
 * in memory, creates sheets with styles from createHeaderStyle and createContentStyle, writes a
 * header at row 0 and data from row 1, then writes to a stream and closes the workbook. Each
 * import opens the URI, finds sheets by name or position, reads rows through getCellStringValue
 * and getCellNumericValue or direct cell getters, and returns what it parsed. Imports and most
 * exports report progress and errors with Toast messages; the customer report only returns a
 * Boolean. Sheet names and column positions shared by exportOrdersToExcel and
 * importOrdersFromExcel must stay aligned for a round trip to work.
 */
package com.caldaria.merchant.utils

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.ProductRepository
import com.caldaria.merchant.data.model.PaymentStatus
import com.caldaria.merchant.data.model.calculateProfit
import com.caldaria.merchant.data.model.effectivePaidAmount
import com.caldaria.merchant.data.model.effectiveReceivableAmount
import com.caldaria.merchant.data.model.outstandingAmount
import com.caldaria.merchant.data.model.refundedAmount
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.VerticalAlignment
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.XSSFCellStyle
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Stateless singleton: every method builds its own workbook, styles and formatters, so calls share
 * no state; callers must run it where Toast may be shown.
 */
object ExcelUtils {

    /**
     * Writes four sheets (summary, orders, order items, delivery batches) for one customer's
     * filtered orders and returns true only after the workbook reaches the stream; failures are
     * printed and yield false with no Toast.
     */
    fun exportCustomerReportToExcel(
        context: Context,
        customer: Customer,
        orders: List<Order>,
        filterDescription: String,
        uri: Uri
    ): Boolean {
        // Throwable is caught, not just Exception, so errors such as running out of memory while
        // building a large workbook also end as false.
        return try {
            val workbook = XSSFWorkbook()
            val headerStyle = createHeaderStyle(workbook)
            val contentStyle = createContentStyle(workbook)
            // One formatter serves all date cells; it is created here and not shared because
            // SimpleDateFormat keeps mutable state.
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

            val summarySheet = workbook.createSheet("报表摘要")
            // POI column widths are in 1/256 of a character, so 5500 is about 21 characters and
            // 10000 about 39.
            summarySheet.setColumnWidth(0, 5500)
            summarySheet.setColumnWidth(1, 10000)

            val summaryHeaders = listOf("项目", "内容")
            writeHeader(summarySheet, headerStyle, summaryHeaders)

            // The summary totals sum the same per-order extension values that the order sheet
            // shows row by row, so each total equals its column sum before rounding.
            val totalReceivable = orders.sumOf { it.effectiveReceivableAmount() }
            val totalPaid = orders.sumOf { it.effectivePaidAmount() }
            val totalRefund = orders.sumOf { it.refundedAmount() }
            val totalOutstanding = orders.sumOf { it.outstandingAmount() }

            // Totals here always show two decimals, e.g. 100.0 becomes "100.00", while the order
            // rows use formatReportNumber and would show "100".
            val summaryRows = listOf(
                "客户名称" to customer.name,
                "联系电话" to customer.phone,
                "客户地址" to customer.address,
                "日期范围" to filterDescription,
                "订单数量" to orders.size.toString(),
                "订单总额" to String.format(Locale.getDefault(), "%.2f", totalReceivable),
                "已付金额" to String.format(Locale.getDefault(), "%.2f", totalPaid),
                "退款金额" to String.format(Locale.getDefault(), "%.2f", totalRefund),
                "欠款金额" to String.format(Locale.getDefault(), "%.2f", totalOutstanding),
                "导出时间" to formatter.format(Date())
            )
            // Data starts at row 1 because writeHeader has already taken row 0; each label and
            // value is written as text.
            summaryRows.forEachIndexed { index, (label, value) ->
                val row = summarySheet.createRow(index + 1)
                row.createCell(0).apply {
                    setCellValue(label)
                    cellStyle = contentStyle
                }
                row.createCell(1).apply {
                    setCellValue(value)
                    cellStyle = contentStyle
                }
            }

            // Column order in orderHeaders, orderColumnWidths and the values array below must
            // match index for index, since cells are placed by position.
            val orderSheet = workbook.createSheet("订单明细")
            val orderHeaders = listOf(
                "订单号", "开单时间", "订单状态", "支付方式", "应收金额", "已付金额",
                "退款金额", "欠款金额", "客户名称", "联系电话", "地址", "备注", "原始单号"
            )
            writeHeader(orderSheet, headerStyle, orderHeaders)
            val orderColumnWidths = listOf(
                5500, 5500, 4000, 4000, 4000, 4000, 4000, 4000,
                5500, 4500, 9000, 8000, 5500
            )
            orderColumnWidths.forEachIndexed { index, width -> orderSheet.setColumnWidth(index, width) }

            var orderRowIndex = 1
            // A running index is used because order rows are written one per order with no gaps,
            // starting under the header.
            orders.forEach { order ->
                val row = orderSheet.createRow(orderRowIndex++)
                // Money and amounts are written as strings, so the spreadsheet treats them as
                // text, not as numbers it can sum.
                val values = arrayOf(
                    order.orderNumber,
                    formatter.format(Date(order.createdAt)),
                    order.status.displayName,
                    order.paymentMethod.displayName,
                    formatReportNumber(order.effectiveReceivableAmount()),
                    formatReportNumber(order.effectivePaidAmount()),
                    formatReportNumber(order.refundedAmount()),
                    formatReportNumber(order.outstandingAmount()),
                    order.customerName,
                    order.customerPhone,
                    order.address,
                    order.remarks,
                    order.externalOrderNumber ?: ""
                )
                values.forEachIndexed { cellIndex, value ->
                    row.createCell(cellIndex).apply {
                        setCellValue(value)
                        cellStyle = contentStyle
                    }
                }
            }

            // One row is written for each item of each order, so the order number and time repeat
            // on every item row of the same order.
            val itemSheet = workbook.createSheet("商品明细")
            val itemHeaders = listOf(
                "订单号", "开单时间", "商品名称", "包装规格", "生产企业", "数量", "单位",
                "单价", "小计", "施用范围"
            )
            writeHeader(itemSheet, headerStyle, itemHeaders)
            val itemColumnWidths = listOf(5500, 5500, 8000, 5500, 9000, 3500, 3000, 4000, 4000, 10000)
            itemColumnWidths.forEachIndexed { index, width -> itemSheet.setColumnWidth(index, width) }

            var itemRowIndex = 1
            orders.forEach { order ->
                order.items.forEach { item ->
                    val row = itemSheet.createRow(itemRowIndex++)
                    // The subtotal is computed here as price times quantity, e.g. 2.5 × 4 = 10.0,
                    // shown as "10"; a stored subtotal on the item is not used.
                    val values = arrayOf(
                        order.orderNumber,
                        formatter.format(Date(order.createdAt)),
                        item.productName,
                        item.specification ?: "",
                        item.manufacturer ?: "",
                        formatReportNumber(item.quantity),
                        item.unit,
                        formatReportNumber(item.price),
                        formatReportNumber(item.price * item.quantity),
                        item.applicationScope ?: ""
                    )
                    values.forEachIndexed { cellIndex, value ->
                        row.createCell(cellIndex).apply {
                            setCellValue(value)
                            cellStyle = contentStyle
                        }
                    }
                }
            }

            // One row per delivery batch across all orders; orders without batches add no rows.
            val deliverySheet = workbook.createSheet("配送记录")
            val deliveryHeaders = listOf(
                "订单号", "批次", "配送状态", "配送人员", "车辆/车号", "出库库房",
                "计划时间", "完成时间", "配送备注", "批次备注"
            )
            writeHeader(deliverySheet, headerStyle, deliveryHeaders)
            val deliveryColumnWidths = listOf(5500, 3000, 4000, 4500, 4500, 5000, 5500, 5500, 9000, 9000)
            deliveryColumnWidths.forEachIndexed { index, width -> deliverySheet.setColumnWidth(index, width) }

            var deliveryRowIndex = 1
            orders.forEach { order ->
                order.deliveryBatches.forEach { batch ->
                    val row = deliverySheet.createRow(deliveryRowIndex++)
                    // Instant values are turned into Date so the shared SimpleDateFormat can
                    // render them in the device time zone; a null time becomes an empty cell.
                    val values = arrayOf(
                        order.orderNumber,
                        batch.batchNumber.toString(),
                        batch.deliveryStatus.displayName,
                        batch.deliveryPerson ?: "",
                        batch.vehicleNumber,
                        batch.warehouseName ?: "",
                        batch.deliveryTime?.let { formatter.format(Date.from(it)) } ?: "",
                        batch.actualDeliveryTime?.let { formatter.format(Date.from(it)) } ?: "",
                        batch.deliveryRemarks,
                        batch.remarks
                    )
                    values.forEachIndexed { cellIndex, value ->
                        row.createCell(cellIndex).apply {
                            setCellValue(value)
                            cellStyle = contentStyle
                        }
                    }
                }
            }

            // The stream is closed by use after writing; a null stream turns into an exception so
            // the outer catch returns false.
            openWritableStream(context, uri)?.use(workbook::write)
                ?: throw IllegalStateException("Unable to create customer report export")
            // close runs only on the success path; on failure the workbook is left to garbage
            // collection.
            workbook.close()
            true
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Writes the header row into row 0, then freezes it and adds filter buttons over exactly the
     * header columns.
     */
    private fun writeHeader(sheet: XSSFSheet, headerStyle: XSSFCellStyle, headers: List<String>) {
        val headerRow = sheet.createRow(0)
        headers.forEachIndexed { index, header ->
            headerRow.createCell(index).apply {
                setCellValue(header)
                cellStyle = headerStyle
            }
        }
        // Freeze pane with no frozen columns and one frozen row keeps the header visible while
        // scrolling.
        sheet.createFreezePane(0, 1)
        // The filter range spans row 0 from column 0 to headers.lastIndex, e.g. 13 headers give
        // columns 0..12.
        sheet.setAutoFilter(CellRangeAddress(0, 0, 0, headers.lastIndex))
    }

    fun exportCustomerReportToExcelFile(
        context: Context,
        customer: Customer,
        orders: List<Order>,
        filterDescription: String,
        file: File
    ): Boolean {
        // mkdirs result is ignored; if the folder can't be made, opening the stream fails and the
        // report returns false.
        file.parentFile?.mkdirs()
        return exportCustomerReportToExcel(
            context = context,
            customer = customer,
            orders = orders,
            filterDescription = filterDescription,
            uri = Uri.fromFile(file)
        )
    }

    /**
     * 格式化客户报表导出的数字，保留必要的两位小数。
     */
    private fun formatReportNumber(value: Double): String {
        // Whole numbers print with no decimals, e.g. 12.0 becomes "12"; other values are rounded
        // to two decimals and trailing zeros are stripped.
        return if (value % 1.0 == 0.0) {
            value.toLong().toString()
        } else {
            // Example: 3.5 formats as "3.50" then trims to "3.5"; 2.999 formats as "3.00", trims
            // zeros to "3." and then the separator to "3". The comma case covers locales whose
            // decimal separator is a comma.
            String.format(Locale.getDefault(), "%.2f", value).trimEnd('0').trimEnd('.', ',')
        }
    }

    // 导出客户数据到Excel文件
    fun exportCustomersToExcel(
        context: Context,
        customers: List<Customer>,
        uri: Uri
    ): Boolean {
        // Writes one "客户数据" sheet with id, name, phone and address, the same layout
        // importCustomersFromExcel reads back.
        return try {
            val workbook = XSSFWorkbook()
            val sheet = workbook.createSheet("客户数据")

            // 创建标题行样式
            val headerStyle = createHeaderStyle(workbook)
            val contentStyle = createContentStyle(workbook)

            // 设置列宽
            sheet.setColumnWidth(0, 5000) // 客户ID
            sheet.setColumnWidth(1, 5000) // 客户名称
            sheet.setColumnWidth(2, 5000) // 联系电话
            sheet.setColumnWidth(3, 10000) // 地址

            // 创建标题行
            val headerRow = sheet.createRow(0)
            val headers = arrayOf("客户ID", "客户名称", "联系电话", "地址")
            headers.forEachIndexed { index, header ->
                headerRow.createCell(index).apply {
                    setCellValue(header)
                    cellStyle = headerStyle
                }
            }

            // 填充客户数据
            customers.forEachIndexed { index, customer ->
                val row = sheet.createRow(index + 1)
                row.createCell(0).apply {
                    // All four fields go in as text cells, so a numeric-looking id or phone keeps
                    // its exact characters in the file.
                    setCellValue(customer.id)
                    cellStyle = contentStyle
                }
                row.createCell(1).apply {
                    setCellValue(customer.name)
                    cellStyle = contentStyle
                }
                row.createCell(2).apply {
                    setCellValue(customer.phone)
                    cellStyle = contentStyle
                }
                row.createCell(3).apply {
                    setCellValue(customer.address)
                    cellStyle = contentStyle
                }
            }

            // 保存Excel文件
            context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                workbook.write(outputStream)
            }
            // Closing the workbook after the stream has been closed by use releases its in-memory
            // parts.
            workbook.close()

            // Success is reported with a Toast as well as the true result, so this must run on a
            // thread that may show Toasts.
            Toast.makeText(context, appString(R.string.auto_l10n_39f308a7cbde), Toast.LENGTH_SHORT).show()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, appString(R.string.auto_l10n_adbab020fdaf, e.message), Toast.LENGTH_SHORT).show()
            false
        }
    }

    // 导入订单数据从Excel文件
    fun importOrdersFromExcel(
        context: Context,
        uri: Uri
    ): List<Order> {
        // Reads an order workbook in the layout exportOrdersToExcel writes and returns the parsed
        // orders; on any error it shows a Toast and returns whatever was collected, which is empty
        // because orders are added in one step.
        val orders = mutableListOf<Order>()
        try {
            // If the resolver returns no stream, the block is skipped and an empty list is
            // returned with no Toast.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                val workbook = XSSFWorkbook(inputStream)
                val ordersSheet = workbook.getSheet("订单信息")
                val deliveryBatchesSheet = workbook.getSheet("配送批次")
                val orderItemsSheet = workbook.getSheet("订单明细")

                // Both the orders and items sheets are required; the batches sheet may be missing.
                // A customer report file has a "订单明细" sheet but no "订单信息" sheet, so importing it
                // yields no orders.
                if (ordersSheet != null && orderItemsSheet != null) {
                    // 处理订单数据
                    val orderList = try {
                        // The workbook is closed before rethrowing so a parse failure does not
                        // leave it open; the outer catch then shows the error.
                        processOrdersFromExcel(ordersSheet, orderItemsSheet, deliveryBatchesSheet)
                    } catch (e: Exception) {
                        workbook.close()
                        throw e
                    }
                    orders.addAll(orderList)
                }

                workbook.close()
                // The stream would be closed by use anyway; closing it here first is harmless
                // because a second close on it has no further effect.
                inputStream.close()

                Toast.makeText(context, appString(R.string.auto_l10n_85a8f672dcb0, orders.size), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, appString(R.string.auto_l10n_5c5b1812161e, e.message), Toast.LENGTH_SHORT).show()
        }
        return orders
    }

    // 处理从Excel导入的订单数据
    private fun processOrdersFromExcel(
        ordersSheet: XSSFSheet,
        orderItemsSheet: XSSFSheet,
        deliveryBatchesSheet: XSSFSheet?
    ): List<Order> {
        // Reads items first, then delivery batches, then orders, because each order looks up its
        // items and batches by order id in the maps filled by the earlier passes.
        val orderMap = mutableMapOf<String, Order>()
        val orderItemsMap = mutableMapOf<String, MutableList<OrderItem>>()
        val deliveryBatchesMap = mutableMapOf<String, MutableList<DeliveryBatch>>()

        // 读取订单明细
        for (rowIndex in 1..orderItemsSheet.lastRowNum) {
            // Rows that are missing from the sheet return null and are skipped; the loop starts at
            // 1 to skip the header.
            val row = orderItemsSheet.getRow(rowIndex) ?: continue
            // stringCellValue throws on a numeric cell, so a numeric order id here aborts the
            // whole import rather than just this row.
            val orderId = row.getCell(0)?.stringCellValue ?: continue
            // Item ids are always new, so importing the same file twice produces items with
            // different ids.
            val itemId = UUID.randomUUID().toString()
            val productId = row.getCell(1)?.stringCellValue ?: UUID.randomUUID().toString()
            val productName = row.getCell(2)?.stringCellValue ?: continue
            // Columns follow the export layout: 3 quantity, 4 unit, 5 price; a missing cell gives
            // 0.0 or the default unit.
            val quantity = row.getCell(3)?.numericCellValue ?: 0.0
            val price = row.getCell(5)?.numericCellValue ?: 0.0
            val unit = row.getCell(4)?.stringCellValue ?: "个"
            // The export does not write column 7, so the subtotal usually falls back to quantity
            // times price, e.g. 3 × 2.5 = 7.5.
            val subTotal = row.getCell(7)?.numericCellValue ?: quantity * price

            val orderItem = OrderItem(
                itemId,
                productId,
                productName,
                price,
                quantity,
                unit,
                subTotal
            )

            // Items are grouped per order id in sheet order; getOrPut would do the same in one
            // call.
            if (!orderItemsMap.containsKey(orderId)) {
                orderItemsMap[orderId] = mutableListOf()
            }
            orderItemsMap[orderId]?.add(orderItem)
        }

        // 读取配送批次（可选表）
        if (deliveryBatchesSheet != null) {
            // The batches pass runs only when the sheet exists; otherwise every order gets an
            // empty batch list.
            for (rowIndex in 1..deliveryBatchesSheet.lastRowNum) {
                val row = deliveryBatchesSheet.getRow(rowIndex) ?: continue
                // A missing batch id gets a random UUID, which then can't match an earlier row, so
                // such a row is always added as a new batch.
                val batchId = row.getCell(0)?.stringCellValue ?: UUID.randomUUID().toString()
                // Read through getCellStringValue so both forms work: the exported text "2" and a
                // numeric 2.0 (read as "2.0") both parse to 2; unparsable text gives 1.
                val batchNumber = getCellStringValue(row, 2).toDoubleOrNull()?.toInt() ?: 1
                val orderId = row.getCell(1)?.stringCellValue ?: continue
                val deliveryStatusName = row.getCell(3)?.stringCellValue ?: "PENDING"
                val deliveryPerson = row.getCell(4)?.stringCellValue
                val deliveryTimeStr = row.getCell(5)?.stringCellValue
                val actualDeliveryTimeStr = row.getCell(6)?.stringCellValue
                // Proof URLs are one comma-separated cell, trimmed piece by piece; the export
                // never writes this column, so round-tripped batches get no proofs.
                val deliveryProofsStr = row.getCell(7)?.stringCellValue?.split(",")?.map { it.trim() } ?: emptyList<String>()

                // Times must be in the ISO-8601 instant form Instant.toString writes; anything
                // else becomes null.
                val deliveryTime = deliveryTimeStr?.let { it -> parseInstant(it) }
                val actualDeliveryTime = actualDeliveryTimeStr?.let { it -> parseInstant(it) }
                // The status text must be an exact enum constant name; other text falls back to
                // PENDING.
                val deliveryStatus = try {
                    DeliveryStatus.valueOf(deliveryStatusName)
                } catch (e: Exception) {
                    DeliveryStatus.PENDING
                }

                // 创建DeliveryProof对象
                val deliveryProofsList = mutableListOf<DeliveryProof>()
                // Each proof gets a fresh id, the batch id, the URL and the import time as its
                // timestamp, with empty strings for the last two fields.
                for (proofUrl in deliveryProofsStr) {
                    val proofId = UUID.randomUUID().toString()
                    deliveryProofsList.add(
                        DeliveryProof(
                            proofId,
                            batchId,
                            proofUrl,
                            System.currentTimeMillis(),
                            "",
                            ""
                        )
                    )
                }

                // Batches are grouped per order id; the order id column must be present or the row
                // is skipped.
                val batches = deliveryBatchesMap.getOrPut(orderId) { mutableListOf() }

                // 检查是否已有相同ID的批次，如果有则更新，否则添加
                val existingIndex = batches.indexOfFirst { it.id == batchId }
                // A repeated batch id within the same order replaces the earlier row in place, so
                // the last row wins but keeps the first row's position.
                if (existingIndex >= 0) {
                    // 更新现有批次
                    batches[existingIndex] = DeliveryBatch(
                        batchId,
                        batchNumber,
                        orderId,
                        emptyList(),
                        deliveryStatus,
                        deliveryPerson,
                        deliveryTime,
                        actualDeliveryTime,
                        deliveryProofsList
                    )
                } else {
                    // 添加新批次
                    batches.add(
                        DeliveryBatch(
                            batchId,
                            batchNumber,
                            orderId,
                            emptyList(),
                            deliveryStatus,
                            deliveryPerson,
                            deliveryTime,
                            actualDeliveryTime,
                            deliveryProofsList
                        )
                    )
                }
            }
        }

        // 读取订单信息
        for (rowIndex in 1..ordersSheet.lastRowNum) {
            // Order rows are read last so the item and batch maps are complete when each order is
            // built.
            val row = ordersSheet.getRow(rowIndex) ?: continue
            // A missing id gets a random UUID, which matches no items or batches, so such an order
            // imports with empty lists.
            val orderId = row.getCell(0)?.stringCellValue ?: UUID.randomUUID().toString()
            // A missing order number is replaced with "ORD-" plus the current millisecond time.
            val orderNumber = row.getCell(1)?.stringCellValue ?: "ORD-${System.currentTimeMillis()}"
            // The customer name is the only field that is required; rows without it are skipped.
            val customerName = row.getCell(2)?.stringCellValue ?: continue
            val customerPhone = row.getCell(3)?.stringCellValue ?: ""
            val remarks = row.getCell(9)?.stringCellValue ?: ""
            val customerAddress = row.getCell(4)?.stringCellValue ?: ""

            // 处理可能的数字格式
            val totalAmount = row.getCell(6)?.let { cell ->
                when (cell.cellType) {
                    // A numeric cell is used as is and a text cell is parsed; a present but blank
                    // or formula cell gives 0.0 and does not fall back to the item sum.
                    CellType.NUMERIC -> cell.numericCellValue
                    CellType.STRING -> cell.stringCellValue.toDoubleOrNull() ?: 0.0
                    else -> 0.0
                }
            } ?: run {
                // 计算总金额
                val items = orderItemsMap[orderId] ?: emptyList()
                // Only when the total cell is absent is the total rebuilt from item subtotals,
                // e.g. subtotals 7.5 and 2.5 give 10.0.
                items.sumOf { it.subTotal }
            }
            // The paid flag is a boolean cell, or a paid amount that covers the total.
            val paidField = row.getCell(7)?.let { cell ->
                if (cell.cellType == CellType.BOOLEAN) cell.booleanCellValue
                else getCellNumericValue(row, 7).let { it > 0.0 && it >= totalAmount }
            } ?: false
            // Status is read as text; the export writes it with toString in column 5.
            val statusName = row.getCell(5)?.stringCellValue ?: "PENDING"
            val createdAtStr = row.getCell(8)?.stringCellValue

            // 安全地解析OrderStatus，如果格式不正确则使用默认值
            val status = try {
                // An unknown status name falls back to PENDING instead of failing the row.
                OrderStatus.valueOf(statusName)
            } catch (e: Exception) {
                OrderStatus.PENDING
            }

            // createdAt falls back to the current time when the cell is missing or not an ISO
            // instant, so such orders look newly created.
            val createdAt = try {
                createdAtStr?.let {
                    parseInstant(it)?.toEpochMilli() ?: System.currentTimeMillis()
                } ?: System.currentTimeMillis()
            } catch (e: Exception) {
                System.currentTimeMillis()
            }

            // Items and batches attach by exact order id match; ids in the other sheets that match
            // no order row are dropped.
            val orderItems = orderItemsMap[orderId] ?: emptyList()
            val deliveryBatches = deliveryBatchesMap[orderId] ?: emptyList()

            val order = Order(
                id = orderId,
                orderNumber = orderNumber,
                customerName = customerName,
                customerPhone = customerPhone,
                address = customerAddress,
                items = orderItems,
                totalAmount = totalAmount,
                status = status,
                createdAt = createdAt,
                remarks = remarks,
                paymentStatus = if (paidField) PaymentStatus.PAID else PaymentStatus.UNPAID,
                deliveryBatches = deliveryBatches
            )

            // A repeated order id overwrites the earlier order, keeping the first position in the
            // map's insertion order.
            orderMap[orderId] = order
        }

        // Orders come back in the order their ids first appeared in the sheet.
        return orderMap.values.toList()
    }

    // 导出订单数据到Excel文件
    fun exportOrdersToExcel(
        context: Context,
        orders: List<Order>,
        uri: Uri
    ): Boolean {
        // Writes the three-sheet order layout ("订单信息", "订单明细", "配送批次") that importOrdersFromExcel
        // reads, then reports the result with a Toast.
        return try {
            val workbook = XSSFWorkbook()
            val ordersSheet = workbook.createSheet("订单信息")
            val orderItemsSheet = workbook.createSheet("订单明细")
            val deliveryBatchesSheet = workbook.createSheet("配送批次")

            // 创建标题行样式
            val headerStyle = createHeaderStyle(workbook)
            val contentStyle = createContentStyle(workbook)

            // 试算表1：订单信息
            ordersSheet.setColumnWidth(0, 5000) // 订单ID
            // Column indexes here fix the import layout: 0 id, 1 number, 2 name, 3 phone, 4
            // address, 5 status, 6 total, 7 paid, 8 created time, 9 remarks.
            ordersSheet.setColumnWidth(1, 5000) // 订单编号
            ordersSheet.setColumnWidth(2, 5000) // 客户名称
            ordersSheet.setColumnWidth(3, 5000) // 客户电话
            ordersSheet.setColumnWidth(4, 10000) // 客户地址
            ordersSheet.setColumnWidth(5, 5000) // 订单状态
            ordersSheet.setColumnWidth(6, 5000) // 总金额
            ordersSheet.setColumnWidth(7, 5000) // 已付金额
            ordersSheet.setColumnWidth(8, 10000) // 创建时间
            ordersSheet.setColumnWidth(9, 5000) // 备注

            val orderHeaderRow = ordersSheet.createRow(0)
            val orderHeaders = arrayOf("订单ID", "订单编号", "客户名称", "客户电话", "地址", "订单状态", "总金额", "已付金额", "创建时间", "备注")
            orderHeaders.forEachIndexed { index, header ->
                orderHeaderRow.createCell(index).apply {
                    setCellValue(header)
                    cellStyle = headerStyle
                }
            }

            // 试算表2：订单明细
            orderItemsSheet.setColumnWidth(0, 5000) // 订单ID
            orderItemsSheet.setColumnWidth(1, 5000) // 商品ID
            orderItemsSheet.setColumnWidth(2, 8000) // 商品名称
            orderItemsSheet.setColumnWidth(3, 5000) // 数量
            orderItemsSheet.setColumnWidth(4, 5000) // 单位
            orderItemsSheet.setColumnWidth(5, 5000) // 单价

            val itemsHeaderRow = orderItemsSheet.createRow(0)
            val containerItemHeaders = arrayOf("订单ID", "商品ID", "商品名称", "数量", "单位", "单价")
            containerItemHeaders.forEachIndexed { index, header ->
                itemsHeaderRow.createCell(index).apply {
                    setCellValue(header)
                    cellStyle = headerStyle
                }
            }

            // 试算表3：配送批次
            deliveryBatchesSheet.setColumnWidth(0, 5000) // 批次ID
            deliveryBatchesSheet.setColumnWidth(1, 5000) // 订单ID
            deliveryBatchesSheet.setColumnWidth(2, 5000) // 批次编号
            deliveryBatchesSheet.setColumnWidth(3, 5000) // 配送状态
            deliveryBatchesSheet.setColumnWidth(4, 5000) // 配送人员
            deliveryBatchesSheet.setColumnWidth(5, 8000) // 配送时间

            val batchesHeaderRow = deliveryBatchesSheet.createRow(0)
            val deliveryBatchHeaders = arrayOf("批次ID", "订单ID", "批次编号", "配送状态", "配送人员", "配送时间")
            deliveryBatchHeaders.forEachIndexed { index, header ->
                batchesHeaderRow.createCell(index).apply {
                    setCellValue(header)
                    cellStyle = headerStyle
                }
            }

            // 填充数据
            var orderItemsRow = 1
            // Each sheet keeps its own next-row counter, since one order adds one order row but
            // any number of item and batch rows.
            var deliveryBatchesRow = 1
            var ordersRow = 1

            // All three sheets are filled in a single pass over the orders, so item and batch rows
            // appear grouped by order.
            orders.forEach { order ->
                // 订单信息
                val orderRow = ordersSheet.createRow(ordersRow++)
                orderRow.createCell(0).apply { setCellValue(order.id); cellStyle = contentStyle }
                orderRow.createCell(1).apply { setCellValue(order.orderNumber); cellStyle = contentStyle }
                orderRow.createCell(2).apply { setCellValue(order.customerName); cellStyle = contentStyle }
                orderRow.createCell(3).apply { setCellValue(order.customerPhone); cellStyle = contentStyle }
                orderRow.createCell(4).apply { setCellValue(order.address); cellStyle = contentStyle }
                // Status is stored as its toString text, which the import turns back with valueOf.
                orderRow.createCell(5).apply { setCellValue(order.status.toString()); cellStyle = contentStyle }
                orderRow.createCell(6).apply { setCellValue(order.totalAmount); cellStyle = contentStyle }
                // The paid amount is written as a number; on import it only decides PAID or
                // UNPAID, e.g. paid 100 with total 100 is PAID, paid 60 is UNPAID.
                orderRow.createCell(7).apply { setCellValue(order.paidAmount ?: 0.0); cellStyle = contentStyle }
                // Instant.toString gives the ISO form parseInstant accepts, so creation times
                // survive a round trip.
                orderRow.createCell(8).apply { setCellValue(Instant.ofEpochMilli(order.createdAt).toString()); cellStyle = contentStyle }
                orderRow.createCell(9).apply { setCellValue(order.remarks ?: ""); cellStyle = contentStyle }

                // 订单明细
                order.items.forEach { item ->
                    val itemRow = orderItemsSheet.createRow(orderItemsRow++)
                    // Items are tied to their order by writing the order id in column 0, the key
                    // the import groups by.
                    itemRow.createCell(0).apply { setCellValue(order.id); cellStyle = contentStyle }
                    itemRow.createCell(1).apply { setCellValue(item.productId); cellStyle = contentStyle }
                    itemRow.createCell(2).apply { setCellValue(item.productName); cellStyle = contentStyle }
                    itemRow.createCell(3).apply { setCellValue(item.quantity); cellStyle = contentStyle }
                    itemRow.createCell(4).apply { setCellValue(item.unit); cellStyle = contentStyle }
                    itemRow.createCell(5).apply { setCellValue(item.price); cellStyle = contentStyle }
                }

                // 配送批次
                order.deliveryBatches.forEach { batch ->
                    val batchRow = deliveryBatchesSheet.createRow(deliveryBatchesRow++)
                    batchRow.createCell(0).apply { setCellValue(batch.id); cellStyle = contentStyle }
                    batchRow.createCell(1).apply { setCellValue(batch.orderId); cellStyle = contentStyle }
                    batchRow.createCell(2).apply { setCellValue(batch.batchNumber.toString()); cellStyle = contentStyle }
                    batchRow.createCell(3).apply { setCellValue(batch.deliveryStatus.toString()); cellStyle = contentStyle }
                    batchRow.createCell(4).apply { setCellValue(batch.deliveryPerson ?: ""); cellStyle = contentStyle }
                    // Only the planned delivery time is written; the import's actual-time and
                    // proof columns stay empty.
                    batchRow.createCell(5).apply { setCellValue(batch.deliveryTime?.toString() ?: ""); cellStyle = contentStyle }
                }
            }

            // 保存文件：直接使用传入的Uri
            openWritableStream(context, uri)?.use(workbook::write) ?: return false
            // The "?: return false" on the write returns false without a Toast when no stream can
            // be opened; this line runs only after a successful write.
            workbook.close()

            Toast.makeText(context, appString(R.string.auto_l10n_bcc1bb988af6), Toast.LENGTH_SHORT).show()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, appString(R.string.auto_l10n_adbab020fdaf, e.message), Toast.LENGTH_SHORT).show()
            false
        }
    }

    fun exportOrdersToExcelFile(context: Context, orders: List<Order>, file: File): Boolean {
        file.parentFile?.mkdirs()
        return exportOrdersToExcel(context, orders, Uri.fromFile(file))
    }

    private fun openWritableStream(context: Context, uri: Uri): OutputStream? {
        return if (uri.scheme == "file") {
            // A file URI with a null or blank path falls back to the resolver; FileOutputStream
            // itself throws if the file can't be opened.
            uri.path?.takeIf { it.isNotBlank() }?.let { FileOutputStream(File(it)) }
                ?: context.contentResolver.openOutputStream(uri)
        } else {
            context.contentResolver.openOutputStream(uri)
        }
    }

    // 创建标题行样式
    private fun createHeaderStyle(workbook: XSSFWorkbook): XSSFCellStyle {
        // Every call adds a new style and font to the workbook, so each export calls it once and
        // reuses the result for all header cells.
        return workbook.createCellStyle().apply {
            val font = workbook.createFont().apply {
                bold = true
                fontHeightInPoints = 12
            }
            setFont(font)
            // The light blue fill only shows because the fill pattern is set to SOLID_FOREGROUND.
            fillForegroundColor = IndexedColors.LIGHT_BLUE.index
            fillPattern = FillPatternType.SOLID_FOREGROUND
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            borderTop = BorderStyle.THIN
            borderBottom = BorderStyle.THIN
            borderLeft = BorderStyle.THIN
            borderRight = BorderStyle.THIN
        }
    }

    // 创建内容样式
    private fun createContentStyle(workbook: XSSFWorkbook): XSSFCellStyle {
        // Left-aligned, vertically centered text with no borders; shared by all data cells of a
        // workbook.
        return workbook.createCellStyle().apply {
            alignment = HorizontalAlignment.LEFT
            verticalAlignment = VerticalAlignment.CENTER
        }
    }

    // 格式化时间戳
    private fun formatTimestamp(timestamp: Long): String {
        // Formats epoch milliseconds with seconds in the device locale and time zone, and falls
        // back to the raw number if formatting throws.
        return try {
            val date = Date(timestamp)
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date)
        } catch (e: Exception) {
            timestamp.toString()
        }
    }

    private fun formatInstant(instant: Instant): String {
        // ISO_INSTANT gives the same UTC form that parseInstant accepts.
        return DateTimeFormatter.ISO_INSTANT.format(instant)
    }

    private fun parseInstant(text: String): Instant? {
        // Returns null instead of throwing for any text that is not an ISO-8601 instant, so
        // callers can treat bad or empty times as absent.
        return try { Instant.parse(text) } catch (e: Exception) { null }
    }

    /**
     * 导出商品数据到Excel
     */
    fun exportProductsToExcel(context: Context, products: List<Product>, uri: Uri): Boolean {
        // Writes one "商品库存" sheet with ten product columns in the order importProductsFromExcel
        // reads them.
        return try {
            val workbook = XSSFWorkbook()
            val sheet = workbook.createSheet("商品库存")

            // 创建标题行样式
            val headerStyle = createHeaderStyle(workbook)
            val contentStyle = createContentStyle(workbook)

            // 设置列宽
            sheet.setColumnWidth(0, 5000) // 商品ID
            sheet.setColumnWidth(1, 6000) // 商品名称
            sheet.setColumnWidth(2, 8000) // 商品描述
            sheet.setColumnWidth(3, 3000) // 分类
            sheet.setColumnWidth(4, 3000) // 价格
            sheet.setColumnWidth(5, 2000) // 单位
            sheet.setColumnWidth(6, 3000) // 库存
            sheet.setColumnWidth(7, 3000) // 规格
            sheet.setColumnWidth(8, 3000) // 商品编码
            sheet.setColumnWidth(9, 3000) // 商品质量

            // 创建标题行
            val headerRow = sheet.createRow(0)
            val headers = arrayOf("商品ID", "名称", "描述", "分类", "价格", "单位", "库存", "规格", "商品编码", "商品质量")
            headers.forEachIndexed { index, header ->
                headerRow.createCell(index).apply {
                    setCellValue(header)
                    cellStyle = headerStyle
                }
            }

            // 填充商品数据
            products.forEachIndexed { index, product ->
                val row = sheet.createRow(index + 1)
                row.createCell(0).apply { setCellValue(product.id); cellStyle = contentStyle }
                row.createCell(1).apply { setCellValue(product.name); cellStyle = contentStyle }
                row.createCell(2).apply { setCellValue(product.description); cellStyle = contentStyle }
                // The category is written as its display name; on import only the fixed labels in
                // determineProductCategory map back, anything else becomes OTHER.
                row.createCell(3).apply { setCellValue(product.category.displayName); cellStyle = contentStyle }
                row.createCell(4).apply { setCellValue(product.price); cellStyle = contentStyle }
                row.createCell(5).apply { setCellValue(product.unit); cellStyle = contentStyle }
                // Stock is written as a numeric cell, and the import truncates it back with toInt.
                row.createCell(6).apply { setCellValue(product.stock.toDouble()); cellStyle = contentStyle }
                row.createCell(7).apply { setCellValue(product.specification ?: ""); cellStyle = contentStyle }
                row.createCell(8).apply { setCellValue(product.productCode ?: ""); cellStyle = contentStyle }
                row.createCell(9).apply { setCellValue(product.weight?.toString() ?: ""); cellStyle = contentStyle }
            }

            // 保存Excel文件
            context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                workbook.write(outputStream)
            }
            // The workbook is closed after the stream; a null stream from the resolver skips the
            // write.
            workbook.close()

            Toast.makeText(context, appString(R.string.auto_l10n_c6e1ae905dc6), Toast.LENGTH_SHORT).show()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, appString(R.string.auto_l10n_adbab020fdaf, e.message), Toast.LENGTH_SHORT).show()
            false
        }
    }

    /**
     * 从Excel导入商品数据
     */
    fun importProductsFromExcel(context: Context, uri: Uri): List<Product> {
        // Reads products from the first sheet whatever its name, skipping the first row, and
        // returns the valid rows; bad rows are reported with a Toast and skipped.
        val products = mutableListOf<Product>()
        try {
            // No stream means an empty list with no Toast.
            val stream = context.contentResolver.openInputStream(uri) ?: return products
            // If the file is not a valid XLSX, the stream is closed before the error goes to the
            // outer catch.
            val workbook = try { XSSFWorkbook(stream) } catch (e: Exception) { stream.close(); throw e }
            // The sheet is taken by position, so a file with another sheet first imports that
            // sheet.
            val sheet = workbook.getSheetAt(0)
            val lastRowNum = sheet.lastRowNum
            Toast.makeText(context, appString(R.string.auto_l10n_48324f4b8e17, lastRowNum), Toast.LENGTH_SHORT).show()

            // 使用iterator方式遍历所有行
            var importedRows = 0
            // Starts at 1 and is raised before each data row, so the first data row is reported as
            // row 2; it counts rows the iterator returns, which leaves out rows absent from the
            // sheet.
            var rowNumInSheet = 1 // 从第2行开始（索引1），跳过标题行

            val rowIterator = sheet.rowIterator()

            // 跳过标题行
            if (rowIterator.hasNext()) {
                // The first row the iterator yields is treated as the header, even when that row
                // is not row 0.
                rowIterator.next()

                // 处理所有数据行
                while (rowIterator.hasNext()) {
                    val row = rowIterator.next()
                    // Row number used only in the per-row messages.
                    rowNumInSheet++

                    try {
                        // 读取单元格数据
                        val idStr = getCellStringValue(row, 0)
                        val nameStr = getCellStringValue(row, 1)
                        val descriptionStr = getCellStringValue(row, 2)
                        val categoryStr = getCellStringValue(row, 3)
                        val priceDouble = getCellNumericValue(row, 4)
                        val unitStr = getCellStringValue(row, 5)
                        // Stock is truncated toward zero, e.g. 12.7 becomes 12; a text or empty
                        // cell gives 0.
                        val stock = getCellNumericValue(row, 6).toInt()
                        val specificationStr = getCellStringValue(row, 7)
                        val productCodeStr = getCellStringValue(row, 8)
                        // Weight is read as text and parsed; blank or unparsable text gives null.
                        val weightStr = getCellStringValue(row, 9)
                            .takeIf { s -> s.isNotBlank() }
                            ?.toDoubleOrNull()

                        // 验证必要字段
                        if (nameStr.isBlank()) {
                            // A blank name skips the row after a Toast naming the row number.
                            Toast.makeText(context, appString(R.string.auto_l10n_90b0e5d6841e, rowNumInSheet), Toast.LENGTH_SHORT).show()
                            continue
                        }

                        // Zero or negative price skips the row, and so does an empty or
                        // non-numeric price cell because it reads as 0.0.
                        if (priceDouble <= 0) {
                            Toast.makeText(context, appString(R.string.auto_l10n_61c13b0d692d, rowNumInSheet), Toast.LENGTH_SHORT).show()
                            continue
                        }

                        // 输出读取到的商品信息
                        println("读取到商品: $nameStr, 分类: $categoryStr, 价格: $priceDouble, 库存: $stock, 质量: $weightStr")

                        // 创建产品对象
                        val product = Product(
                            id = idStr.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(),
                            name = nameStr,
                            description = descriptionStr,
                            price = priceDouble,
                            unit = unitStr,
                            category = determineProductCategory(categoryStr),
                            stock = stock,
                            specification = specificationStr.takeIf { it.isNotBlank() },
                            productCode = productCodeStr.takeIf { it.isNotBlank() },
                            weight = weightStr
                        )

                        // importedRows and products.size move together here, so the final message
                        // shows the same count twice next to lastRowNum.
                        products.add(product)
                        importedRows++
                    } catch (e: Exception) {
                        // A failure in one row is shown and printed, and the loop carries on with
                        // the next row.
                        Toast.makeText(context, appString(R.string.auto_l10n_1707d38c4074, rowNumInSheet, e.message), Toast.LENGTH_SHORT).show()
                        e.printStackTrace()
                    }
                }
            }
            // Both are closed only on the normal path; the final Toast reports imported rows
            // against the sheet's last row index.
            workbook.close()
            stream.close()
            Toast.makeText(
                context,
                appString(R.string.auto_l10n_3e9a496a56f6, importedRows, lastRowNum, products.size),
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            Toast.makeText(context, appString(R.string.auto_l10n_3b1e2ed75ae4, e.message), Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
        return products
    }

    // 判断分类
    private fun determineProductCategory(category: String): ProductCategory {
        // Maps the fixed Chinese category labels after trimming; any other text, including an
        // empty string, becomes OTHER.
        return when (category.trim()) { // 去除首尾空格
            "农具" -> ProductCategory.TOOL
            "农药" -> ProductCategory.PESTICIDE
            "化肥" -> ProductCategory.FERTILIZER
            "种子" -> ProductCategory.SEED
            "饲料" -> ProductCategory.FEED
            else -> ProductCategory.OTHER
        }
    }

    // 获取单元格字符串值
    private fun getCellStringValue(row: Row, columnIndex: Int): String {
        // A missing cell reads as an empty string.
        val cell = row.getCell(columnIndex) ?: return ""
        return when (cell.cellType) {
            // Numeric cells come back in Double.toString form, e.g. 5 becomes "5.0" and
            // 12345678901 becomes "1.2345678901E10"; formula, blank and error cells give "".
            CellType.NUMERIC -> cell.numericCellValue.toString().trim()
            CellType.STRING -> cell.stringCellValue.trim()
            CellType.BOOLEAN -> cell.booleanCellValue.toString().trim()
            else -> ""
        }
    }


    private fun getCellNumericValue(row: Row, columnIndex: Int): Double {
        // A missing cell reads as 0.0.
        val cell = row.getCell(columnIndex) ?: return 0.0
        return when (cell.cellType) {
            CellType.NUMERIC -> cell.numericCellValue
            // Text cells are parsed, e.g. "12.5" gives 12.5; text that doesn't parse, and any
            // other cell type, gives 0.0.
            CellType.STRING -> cell.stringCellValue.toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
    }

    /**
     * 导入客户数据从Excel文件，仅读取客户数据页签
     * 默认导入至普通用户（格式为：客户ID, 名称, 电话, 地址）
     */
    fun importCustomersFromExcel(
        context: Context,
        uri: Uri
    ): List<Customer> {
        // Reads only the "客户数据" sheet, the same name exportCustomersToExcel writes; a file without
        // it returns an empty list after the count Toast.
        val customers = mutableListOf<Customer>()
        try {
            // A null stream skips the whole block, so no Toast is shown and the list is empty.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                val workbook = XSSFWorkbook(inputStream)

                // 从"客户数据"页签导入
                val customersSheet = workbook.getSheet("客户数据")
                if (customersSheet != null) {
                    // Starts at 1 to skip the header; rows missing from the sheet are skipped.
                    for (rowIndex in 1..customersSheet.lastRowNum) {
                        val row = customersSheet.getRow(rowIndex) ?: continue
                        try {
                            // A blank id cell gets a random UUID; numeric ids come back as text
                            // like "1001.0" through getCellStringValue.
                            val id = getCellStringValue(row, 0).takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
                            val name = getCellStringValue(row, 1)
                            val phone = getCellStringValue(row, 2)
                            val address = getCellStringValue(row, 3)

                            // Rows with an empty name are dropped without a message.
                            if (name.isNotEmpty()) {
                                customers.add(
                                    Customer(
                                        id = id,
                                        name = name,
                                        phone = phone,
                                        address = address
                                    )
                                )
                            }
                        } catch (e: Exception) {
                            // Row errors are printed with a 1-based row number and the loop
                            // continues.
                            println(appString(R.string.auto_l10n_f813ac17197e, rowIndex + 1, e.message))
                        }
                    }
                }

                workbook.close()
                inputStream.close()

                // The Toast reports how many customers were read, not how many rows the sheet had.
                Toast.makeText(context, appString(R.string.auto_l10n_30225136724b, customers.size), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, appString(R.string.auto_l10n_5c5b1812161e, e.message), Toast.LENGTH_SHORT).show()
        }
        return customers
    }

    /**
     * 导出利润统计数据到Excel文件（第一工作表明细，第二工作表趋势）
     */
    fun exportProfitStatsToExcel(
        context: Context,
        orders: List<Order>,
        trendLabels: List<String>,
        trendProfits: List<Double>,
        uri: Uri
    ): Boolean {
        // Writes a "利润明细" sheet with one row per order item and a "利润趋势" sheet pairing each label
        // with a profit.
        return try {
            val workbook = XSSFWorkbook()
            val detailSheet = workbook.createSheet("利润明细")
            val headerStyle = createHeaderStyle(workbook)
            val contentStyle = createContentStyle(workbook)

            // 写入明细表头
            val headers = arrayOf("订单号", "客户", "商品", "数量", "单位", "售价", "成本价", "单项利润", "订单总利润")
            // All nine detail columns get the same width, about 15 characters.
            headers.forEachIndexed { idx, text ->
                detailSheet.setColumnWidth(idx, 4000)
            }
            val headerRow = detailSheet.createRow(0)
            headers.forEachIndexed { idx, text ->
                headerRow.createCell(idx).apply {
                    setCellValue(text)
                    cellStyle = headerStyle
                }
            }

            // Row index runs across all orders, so items of consecutive orders follow each other
            // with no blank rows.
            var rowIndex = 1
            orders.forEach { order ->
                val orderProfit = order.calculateProfit()
                // The order's total profit from calculateProfit is repeated on every item row of
                // that order, so summing that column counts each order once per item.
                order.items.forEach { item ->
                    // 优先使用采购批次平均成本，无效时回退到商品成本价
                    var costPrice = PurchaseBatchRepository.getAverageCostByProductId(item.productId)
                    // The negated comparison also catches NaN, so only a positive average cost is
                    // kept; otherwise the product's cost price is used, and 0.0 if the product
                    // isn't found.
                    if (!(costPrice > 0.0)) {
                        costPrice = ProductRepository.getProduct(item.productId)?.costPrice ?: 0.0
                    }
                    // Item profit is (price − cost) × quantity, e.g. (12 − 9) × 5 = 15.
                    val rowData = arrayOf<Any>(
                        order.orderNumber,
                        order.customerName,
                        item.productName,
                        item.quantity,
                        item.unit,
                        item.price,
                        costPrice,
                        (item.price - costPrice) * item.quantity,
                        orderProfit
                    )
                    val row = detailSheet.createRow(rowIndex++)
                    rowData.forEachIndexed { idx, value ->
                        row.createCell(idx).apply {
                            // Numbers become numeric cells and everything else text, so the
                            // spreadsheet can sum the money columns.
                            when (value) {
                                is Number -> setCellValue(value.toDouble())
                                else -> setCellValue(value.toString())
                            }
                            cellStyle = contentStyle
                        }
                    }
                }
            }

            // 趋势工作表
            val trendSheet = workbook.createSheet("利润趋势")
            // The trend sheet has no freeze pane or filter, only two equally wide columns.
            trendSheet.setColumnWidth(0, 4000)
            trendSheet.setColumnWidth(1, 4000)
            val trendHeader = trendSheet.createRow(0)
            trendHeader.createCell(0).apply { setCellValue("时间"); cellStyle = headerStyle }
            trendHeader.createCell(1).apply { setCellValue(appString(R.string.auto_l10n_27c77a7e74c1)); cellStyle = headerStyle }

            // zip stops at the shorter list, e.g. 5 labels with 4 profits give 4 rows.
            trendLabels.zip(trendProfits).forEachIndexed { idx, (label, profit) ->
                val row = trendSheet.createRow(idx + 1)
                // Cells are created first and styled afterward through getCell on the same row.
                row.createCell(0).setCellValue(label)
                row.createCell(1).setCellValue(profit)
                row.getCell(0).cellStyle = contentStyle
                row.getCell(1).cellStyle = contentStyle
            }

            // 保存文件
            context.contentResolver.openOutputStream(uri)?.use { stream ->
                workbook.write(stream)
            }
            // A null stream from the resolver skips the write; the workbook is still closed and
            // success is reported.
            workbook.close()

            Toast.makeText(context, appString(R.string.auto_l10n_cef3f2b522dc), Toast.LENGTH_SHORT).show()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, appString(R.string.auto_l10n_adbab020fdaf, e.message), Toast.LENGTH_SHORT).show()
            false
        }
    }
}
