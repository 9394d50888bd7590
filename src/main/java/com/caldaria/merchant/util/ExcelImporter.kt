/*
 * Reads product rows from the first sheet of an Excel workbook stream and turns each valid row
 * into a Product. Each data row is read column by column through the string and numeric cell
 * helpers, checked for name, price and stock, and given a category from its category text. It is
 * then either added to the product list or reported as a numbered error message. Errors never stop
 * the import: both lists come back together in ImportResult, so a caller can keep the good rows
 * and show the rest.
 */
package com.caldaria.merchant.util

import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import java.io.InputStream
import java.util.UUID
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.WorkbookFactory

/**
 * Excel导入工具类
 */
object ExcelImporter {

    /**
     * 从Excel文件导入商品数据
     * Excel列格式：商品ID | 商品名称 | 简介 | 单位 | 分类 | 价格 | 适用作物 | 库存 | 加购资格 | 备注
     *
     * 注意：第一行为表头，从第二行开始为数据
     */
    fun importProductsFromExcel(inputStream: InputStream): ImportResult {
        val products = mutableListOf<Product>()
        val errors = mutableListOf<String>()

        try {
            // Any failure opening or reading the workbook lands in the outer catch, which adds one
            // error message and keeps whatever products were already collected.
            val workbook = WorkbookFactory.create(inputStream)
            val sheet = workbook.getSheetAt(0)

            // 跳过表头（第一行）
            val rowIterator = sheet.rowIterator()
            // Only the first row the iterator yields is discarded as the header; an empty sheet
            // simply gives an empty result.
            if (rowIterator.hasNext()) {
                rowIterator.next() // 跳过表头
            }

            // Row number as a user sees it: the header is row 1, so the first data row is 2.
            var rowNumber = 2

            while (rowIterator.hasNext()) {
                val row = rowIterator.next()

                try {
                    // A blank ID cell gets a fresh random UUID, so re-importing the same ID-less
                    // row produces a different ID each time.
                    val productId = getCellStringValue(row, 0).ifBlank { UUID.randomUUID().toString() }
                    val name = getCellStringValue(row, 1)
                    val description = getCellStringValue(row, 2)
                    val unitStr = getCellStringValue(row, 3).let { if (it.isNotBlank()) it else null }
                    val categoryStr = getCellStringValue(row, 4)
                    val price = getCellNumericValue(row, 5)
                    val suitableCrops = getCellStringValue(row, 6)
                    // Truncated toward zero, so 3.9 becomes 3; a missing or unreadable stock cell
                    // reads as 0 and passes the stock check below.
                    val stock = getCellNumericValue(row, 7).toInt()
                    val purchaseRequiredStr = getCellStringValue(row, 8)
                    val purchaseRequired = purchaseRequiredStr == ""
                    val remark = getCellStringValue(row, 9).let { if (it.isNotBlank()) it else null }

                    // 验证数据
                    if (name.isBlank()) {
                        // Each rejection advances rowNumber itself because continue skips the
                        // increment at the end of the loop.
                        errors.add("${rowNumber}行：商品名称不能为空")
                        rowNumber++
                        continue
                    }
                    // Also catches missing or non-numeric prices, which the numeric helper reads
                    // as 0.0.
                    if (price <= 0) {
                        errors.add("${rowNumber}行：商品价格必须大于0")
                        rowNumber++
                        continue
                    }
                    if (stock < 0) {
                        errors.add("${rowNumber}行：商品库存不能为负数")
                        rowNumber++
                        continue
                    }

                    // 根据分类名称确定商品分类
                    val finalCategory = determineProductCategory(categoryStr)

                    val product = Product(
                        id = productId,
                        name = name,
                        description = description,
                        price = price,
                        applicationScope = suitableCrops.ifBlank { null },
                        category = finalCategory,
                        stock = stock,
                        unit = unitStr ?: "袋"
                    )

                    products.add(product)
                } catch (e: Exception) {
                    // An unexpected exception only skips this row; rowNumber still advances after
                    // the catch.
                    errors.add("${rowNumber}行：数据格式错误 - ${e.message}")
                    e.printStackTrace()
                }

                rowNumber++
            }

            workbook.close()
        } catch (e: Exception) {
            errors.add("Excel文件读取失败：${e.message}")
            e.printStackTrace()
        }

        return ImportResult(products, errors)
    }

    /**
     * 获取单元格的字符串值
     */
    private fun getCellStringValue(row: Row, columnIndex: Int): String {
        // Missing cells read as an empty string; formula, blank and error cells fall to the else
        // branch and also read as empty.
        val cell = row.getCell(columnIndex) ?: return ""

        return when (cell.cellType) {
            CellType.STRING -> cell.stringCellValue.trim()
            // Numeric cells are rendered from their Double, so an ID typed as 1001 comes back as
            // "1001.0".
            CellType.NUMERIC -> cell.numericCellValue.toString().trim()
            CellType.BOOLEAN -> cell.booleanCellValue.toString().trim()
            else -> ""
        }
    }

    /**
     * 获取单元格的数值
     */
    private fun getCellNumericValue(row: Row, columnIndex: Int): Double {
        val cell = row.getCell(columnIndex) ?: return 0.0

        return when (cell.cellType) {
            CellType.NUMERIC -> cell.numericCellValue
            // Text that does not parse as a number yields 0.0 rather than an exception.
            CellType.STRING -> cell.stringCellValue.toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
    }

    /**
     * 根据 Excel 中的分类名称确定商品分类
     * @param categoryName Excel 中填写的分类名称（如：农具、农药、化肥、种子、饲料、其他）
     * @return 对应的 ProductCategory
     */
    private fun determineProductCategory(categoryName: String): ProductCategory {
        // Exact match on the trimmed text; blank or unknown names fall back to OTHER, the same as
        // "其他".
        return when (categoryName.trim()) {
            "农具" -> ProductCategory.TOOL
            "农药" -> ProductCategory.PESTICIDE
            "化肥" -> ProductCategory.FERTILIZER
            "种子" -> ProductCategory.SEED
            "饲料" -> ProductCategory.FEED
            "其他" -> ProductCategory.OTHER
            else -> ProductCategory.OTHER  // 默认为 OTHER
        }
    }

    /**
     * 导入结果数据类
     */
    data class ImportResult(
        val products: List<Product>,
        val errors: List<String>
    )
}
