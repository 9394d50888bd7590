/*
 * Builds and parses bill numbers made of a two-letter type prefix, the current date as yyyyMMdd
 * and a zero-padded sequence. The named helpers all call generate with a fixed BillType. Parsing
 * reads fixed character positions, so it relies on that two-letter prefix. Callers supply and
 * track the sequence, and nothing here keeps state.
 */
package com.caldaria.merchant.data.repository.erp

import com.caldaria.merchant.data.model.enums.BillType
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * 单据编号生成器
 *
 * 规则: {单据类型前缀}{日期yyyyMMdd}{序号4位}
 * - RK: 入库
 * - CK: 出库
 * - DB: 调拨
 * - ZZ: 组装
 * - CX: 拆卸
 * - TZ: 调整
 *
 * 示例: RK202401150001
 */
object BillNumberGenerator {

    /**
     * 生成单据编号
     * @param billType 单据类型
     * @param sequence 序号
     */
    fun generate(billType: BillType, sequence: Int): String {
        // The when is used as an expression, so it must cover every BillType, and a new type needs
        // a prefix here.
        val prefix = when (billType) {
            BillType.INBOUND -> "RK"
            BillType.OUTBOUND -> "CK"
            BillType.TRANSFER -> "DB"
            BillType.ASSEMBLY -> "ZZ"
            BillType.DISASSEMBLY -> "CX"
            BillType.ADJUSTMENT -> "TZ"
        }

        // The date comes from the system clock and default zone at call time.
        val date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))
        // Padding gives at least four digits, e.g. 7 becomes "0007", while 12345 stays five digits
        // and lengthens the number.
        val seqStr = String.format("%04d", sequence)

        return "$prefix$date$seqStr"
    }

    /**
     * 生成采购入库单号
     */
    fun generatePurchaseInbound(sequence: Int): String {
        return generate(BillType.INBOUND, sequence)
    }

    /**
     * 生成销售出库单号
     */
    fun generateSalesOutbound(sequence: Int): String {
        return generate(BillType.OUTBOUND, sequence)
    }

    /**
     * 生成退货入库单号
     */
    fun generateReturnInbound(sequence: Int): String {
        // Shares the RK prefix with purchase inbound, so the number alone cannot tell the two
        // apart.
        return generate(BillType.INBOUND, sequence)
    }

    /**
     * 生成库存调整单号
     */
    fun generateStockAdjustment(sequence: Int): String {
        return generate(BillType.ADJUSTMENT, sequence)
    }

    /**
     * 解析单据编号获取日期
     */
    fun parseDateFromBillNumber(billNumber: String): LocalDate? {
        return try {
            // 格式: XX + yyyyMMdd + 序号
            val dateStr = billNumber.substring(2, 10)
            // RK202401150001 yields 2024-01-15; short strings and invalid dates land in the catch
            // and return null.
            LocalDate.parse(dateStr, DateTimeFormatter.ofPattern("yyyyMMdd"))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 从单据编号解析序号
     */
    fun parseSequenceFromBillNumber(billNumber: String): Int? {
        return try {
            // Reads everything after the date, so "0001" gives 1; non-digits give null, and inputs
            // shorter than 10 characters throw and also return null.
            billNumber.substring(10).toIntOrNull()
        } catch (e: Exception) {
            null
        }
    }
}
