/*
 * Writes product and order lists as .xlsx workbooks to a caller-supplied stream, using Apache POI.
 * Each export builds an in-memory XSSFWorkbook and puts a bold grey header row at row 0. It then
 * fills one row per record from row 1, sizes the columns to their content and writes the workbook.
 * The private helpers turn enum values into Chinese labels and epoch-millisecond timestamps into
 * text. Failures are printed and reported only as a false return, so callers must check the
 * Boolean.
 */
package com.caldaria.merchant.util

import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/**
 * Excel导出工具类
 * 用于将商品和订单数据导出为Excel文件
 */
object ExcelExporter {

    /**
     * 导出商品列表到Excel
     * @param products 商品列表
     * @param outputStream 输出流
     */
    fun exportProductsToExcel(
        products: List<Product>,
        outputStream: OutputStream
    ): Boolean {
        // Any exception from building or writing the workbook ends in false. This method never
        // closes outputStream, so closing it is up to the caller.
        return try {
            // use closes the workbook even when a step throws, which releases POI's in-memory
            // structures.
            XSSFWorkbook().use { workbook ->
            val sheet = workbook.createSheet("商品列表")

            // 创建标题行样式
            val headerStyle = workbook.createCellStyle()
            val headerFont = workbook.createFont()
            headerFont.bold = true
            headerStyle.setFont(headerFont)
            // The grey colour only appears because the SOLID_FOREGROUND fill pattern is also set;
            // without a fill pattern the fill colour is ignored.
            headerStyle.fillForegroundColor = IndexedColors.GREY_25_PERCENT.index
            headerStyle.fillPattern = FillPatternType.SOLID_FOREGROUND

            // 创建标题行
            val headerRow = sheet.createRow(0)
            // The position of each title fixes the column index 0–9 used by the product rows
            // below, so adding or moving a header means changing the matching createCell index
            // too.
            val headers = listOf(
                "商品ID",
                "商品名称",
                "商品描述",
                "规格",
                "类别",
                "价格",
                "单位",
                "库存",
                "是否热门",
                "商品编码"
            )

            headers.forEachIndexed { index, title ->
                val cell = headerRow.createCell(index)
                cell.setCellValue(title)
                cell.cellStyle = headerStyle
            }

            // 填充数据行
            products.forEachIndexed { rowIndex, product ->
                val dataRow = sheet.createRow(rowIndex + 1)

                // Data rows start at row 1 because row 0 holds the headers. For example, the third
                // product (rowIndex 2) goes to zero-based row 3, which Excel shows as row 4.
                dataRow.createCell(0).setCellValue(product.id)
                dataRow.createCell(1).setCellValue(product.name)
                // A null description, specification or product code becomes empty text, so every
                // row still gets all ten cells.
                dataRow.createCell(2).setCellValue(product.description ?: "")
                dataRow.createCell(3).setCellValue(product.specification ?: "")
                dataRow.createCell(4).setCellValue(
                    getCategoryName(product.category)
                )
                dataRow.createCell(5).setCellValue(product.price)
                dataRow.createCell(6).setCellValue(product.unit)
                // Stock is converted to Double because POI numeric cells hold doubles; a stock of
                // 12 is stored as 12.0 but displays as 12.
                dataRow.createCell(7).setCellValue(product.stock.toDouble())
                // The popular flag is written as the text 是 (yes) or 否 (no), not as a boolean
                // cell.
                dataRow.createCell(8).setCellValue(if (product.isPopular) "是" else "否")
                dataRow.createCell(9).setCellValue(product.productCode ?: "")
            }

            // 自动调整列宽
            for (i in headers.indices) {
                // autoSizeColumn measures every cell in the column, so it runs after all rows
                // exist, and its cost grows with the row count.
                sheet.autoSizeColumn(i)
            }

            workbook.write(outputStream)
            workbook.close()
            true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 获取商品类别名称
     */
    private fun getCategoryName(category: ProductCategory): String {
        return when (category) {
            ProductCategory.FERTILIZER -> "化肥"
            ProductCategory.PESTICIDE -> "农药"
            ProductCategory.SEED -> "种子"
            ProductCategory.TOOL -> "农具"
            ProductCategory.FEED -> "饲料"
            ProductCategory.OTHER -> "其他"
        }
    }

    /**
     * 格式化时间戳为日期字符串
     */
    private fun formatTimestamp(timestamp: Long): String {
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads. The time is shown in the device's default time zone. If formatting
        // fails, the raw millisecond value is returned as text.
        return try {
            val date = Date(timestamp)
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date)
        } catch (e: Exception) {
            timestamp.toString()
        }
    }

    /**
     * 导出订单列表到Excel
     * @param orders 订单列表
     * @param outputStream 输出流
     */
    fun exportOrdersToExcel(
        orders: List<Order>,
        outputStream: OutputStream
    ): Boolean {
        return try {
            // A single workbook gets two sheets: one summary row per order, then one row per line
            // item, linked back to its order by order number.
            XSSFWorkbook().use { workbook ->

            // 创建订单列表工作表
            val sheet = workbook.createSheet("订单列表")

            // 创建标题行样式
            val headerStyle = workbook.createCellStyle()
            val headerFont = workbook.createFont()
            headerFont.bold = true
            headerStyle.setFont(headerFont)
            headerStyle.fillForegroundColor = IndexedColors.GREY_25_PERCENT.index
            headerStyle.fillPattern = FillPatternType.SOLID_FOREGROUND

            // 创建标题行
            val headerRow = sheet.createRow(0)
            val headers = listOf(
                "订单编号",
                "客户名称",
                "客户电话",
                "收货地址",
                "订单状态",
                "总金额",
                "已付金额",
                "未付金额",
                "创建时间",
                "更新时间",
                "备注"
            )

            headers.forEachIndexed { index, title ->
                val cell = headerRow.createCell(index)
                cell.setCellValue(title)
                cell.cellStyle = headerStyle
            }

            // 填充订单数据
            orders.forEachIndexed { rowIndex, order ->
                val dataRow = sheet.createRow(rowIndex + 1)

                dataRow.createCell(0).setCellValue(order.orderNumber)
                dataRow.createCell(1).setCellValue(order.customerName)
                dataRow.createCell(2).setCellValue(order.customerPhone)
                dataRow.createCell(3).setCellValue(order.address)
                // status.name passes the enum constant's name, which getOrderStatusName maps to a
                // display label.
                dataRow.createCell(4).setCellValue(
                    getOrderStatusName(order.status.name)
                )
                dataRow.createCell(5).setCellValue(order.totalAmount)
                dataRow.createCell(6).setCellValue(order.paidAmount ?: 0.0)
                // A null paidAmount counts as 0.0 here as well as in the paid column. For example,
                // total 150.0 with paid 100.0 gives 50.0 unpaid, and with paid null it gives
                // 150.0.
                dataRow.createCell(7).setCellValue(order.totalAmount - (order.paidAmount ?: 0.0))
                dataRow.createCell(8).setCellValue(formatTimestamp(order.createdAt))
                // A null updatedAt leaves empty text instead of a formatted time.
                dataRow.createCell(9).setCellValue(order.updatedAt?.let { formatTimestamp(it) } ?: "")
                dataRow.createCell(10).setCellValue("")
            }

            // 自动调整列宽
            for (i in headers.indices) {
                sheet.autoSizeColumn(i)
            }

            // 创建订单商品明细工作表
            val detailSheet = workbook.createSheet("订单商品明细")
            val detailHeaderRow = detailSheet.createRow(0)
            val detailHeaders = listOf(
                "订单编号",
                "商品名称",
                "单价",
                "数量",
                "单位",
                "小计金额"
            )

            detailHeaders.forEachIndexed { index, title ->
                val cell = detailHeaderRow.createCell(index)
                cell.setCellValue(title)
                // headerStyle is reused on the second sheet; this works because cell styles belong
                // to the workbook, not to a sheet.
                cell.cellStyle = headerStyle
            }

            // 填充订单商品明细
            var detailRowIndex = 1
            for (order in orders) {
                for (item in order.items) {
                    val detailRow = detailSheet.createRow(detailRowIndex)
                    detailRow.createCell(0).setCellValue(order.orderNumber)
                    detailRow.createCell(1).setCellValue(item.productName)
                    detailRow.createCell(2).setCellValue(item.price)
                    detailRow.createCell(3).setCellValue(item.quantity)
                    detailRow.createCell(4).setCellValue(item.unit)
                    detailRow.createCell(5).setCellValue(item.subTotal)
                    detailRowIndex++
                }
            }

            // 自动调整明细列宽
            for (i in detailHeaders.indices) {
                detailSheet.autoSizeColumn(i)
            }

            workbook.write(outputStream)
            workbook.close()
            true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 获取订单状态名称
     */
    private fun getOrderStatusName(status: String): String {
        // Matching on the name string allows an else branch, so a status not listed here is shown
        // by its raw constant name instead of failing.
        return when (status) {
            "PENDING" -> "待处理"
            "PROCESSING" -> "处理中"
            "DELIVERED" -> "已发货"
            "COMPLETED" -> "已完成"
            "CANCELLED" -> "已取消"
            else -> status
        }
    }
}
