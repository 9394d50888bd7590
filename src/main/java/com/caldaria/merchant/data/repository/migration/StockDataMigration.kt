/*
 * Moves legacy stock records into a bill-based model of heads plus items, then checks the result
 * against the stock stored on each product. migrate first needs a default depot. It then turns
 * each purchase batch into an approved inbound bill and each stock-out record into an approved
 * outbound bill. After that it calls rebuildFromFlows on the current-stock repository and compares
 * each product's old stock with the new total. One error list is created in migrate, passed into
 * both helpers and extended by validation, and success means that list stayed empty.
 * generateReport reads the same repositories to count bills, flows and stock rows and repeats the
 * consistency check, while rollback only writes log lines.
 */
package com.caldaria.merchant.data.repository.migration

import android.util.Log
import com.caldaria.merchant.data.model.enums.BillSubType
import com.caldaria.merchant.data.model.enums.BillType
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import com.caldaria.merchant.data.repository.StockOutRepository
import com.caldaria.merchant.data.repository.erp.DepotHeadRepository
import com.caldaria.merchant.data.repository.erp.DepotItemRepository
import com.caldaria.merchant.data.repository.erp.DepotRepository
import com.caldaria.merchant.data.repository.erp.MaterialCurrentStockRepository
import com.caldaria.merchant.data.repository.erp.StockFlowRepository

/**
 * 库存系统数据迁移工具
 *
 * 将旧代码的数据（PurchaseBatchRepository 和 StockOutRepository）
 * 迁移到新的 DepotHead + DepotItem 体系。
 */
object StockDataMigration {

    /**
     * Tag used by every log call in this object.
     */
    private const val TAG = "StockDataMigration"

    /**
     * 执行完整的数据迁移
     */
    fun migrate(): MigrationResult {
        Log.i(TAG, "========== 开始数据迁移 ==========")
        // Collects depot, per-record, validation and exception messages; both migration helpers
        // append to this same list.
        val errors = mutableListOf<String>()

        try {
            // 1. 检查默认仓库是否存在
            val defaultDepot = DepotRepository.getDefaultDepot()
            // Without a default depot the method returns before any bill is created, and the
            // counts keep their default of 0.
            if (defaultDepot == null) {
                errors.add("默认仓库不存在")
                return MigrationResult(success = false, errors = errors)
            }
            Log.i(TAG, "默认仓库: ${defaultDepot.name} (${defaultDepot.id})")

            // 2. 迁移入库批次
            Log.i(TAG, "开始迁移入库批次...")
            // Counts only batches whose head, item and approval calls all returned; for example,
            // 10 batches with 2 throwing give 8 and add two messages.
            val inboundCount = migratePurchaseBatches(defaultDepot.id, errors)
            Log.i(TAG, "入库批次迁移完成: $inboundCount 条")

            // 3. 迁移出库记录
            Log.i(TAG, "开始迁移出库记录...")
            // Uses the same depot id as the inbound step, so every migrated item points at the
            // default depot.
            val outboundCount = migrateStockOutRecords(defaultDepot.id, errors)
            Log.i(TAG, "出库记录迁移完成: $outboundCount 条")

            // 4. 重建当前库存表
            Log.i(TAG, "开始重建当前库存表...")
            // Runs after both loops, so the rebuilt table reflects whatever they created;
            // stockCount is the number of stock rows afterwards, not the number of products.
            MaterialCurrentStockRepository.rebuildFromFlows()
            val stockCount = MaterialCurrentStockRepository.getAllStocks().size
            Log.i(TAG, "当前库存表重建完成: $stockCount 条")

            // 5. 验证数据一致性
            Log.i(TAG, "开始验证数据一致性...")
            // Validation mismatches are added to errors, so one product with differing stock makes
            // success false even when every record migrated.
            val validationErrors = validateMigration()
            errors.addAll(validationErrors)

            Log.i(TAG, "========== 数据迁移完成 ==========")
            Log.i(TAG, "入库单: $inboundCount, 出库单: $outboundCount, 库存记录: $stockCount")

            if (errors.isNotEmpty()) {
                Log.w(TAG, "迁移过程中出现 ${errors.size} 个错误")
                errors.forEach { Log.w(TAG, "  - $it") }
            }

            // success is derived from errors alone, so partial failures still return the counts
            // reached.
            return MigrationResult(
                success = errors.isEmpty(),
                inboundCount = inboundCount,
                outboundCount = outboundCount,
                stockCount = stockCount,
                errors = errors
            )
        } catch (e: Exception) {
            // Reached only by exceptions outside the per-record try blocks, such as from the
            // rebuild or validation; the counts from earlier steps are dropped and only the errors
            // are returned.
            Log.e(TAG, "数据迁移异常", e)
            errors.add("迁移异常: ${e.message}")
            return MigrationResult(success = false, errors = errors)
        }
    }

    /**
     * 迁移入库批次
     * 将 PurchaseBatch 转换为 DepotHead + DepotItem
     */
    private fun migratePurchaseBatches(depotId: String, errors: MutableList<String>): Int {
        var count = 0
        val batches = PurchaseBatchRepository.getAllBatches()

        // Each batch becomes one inbound head with exactly one item; a throw is caught per batch
        // so the remaining batches still run.
        for (batch in batches) {
            try {
                // 创建入库主单
                val head = DepotHeadRepository.createHead(
                    type = BillType.INBOUND,
                    subType = BillSubType.PURCHASE_INBOUND,
                    operPersonName = batch.operatedBy,
                    organName = batch.supplierName,
                    remark = batch.note,
                    voucherImages = batch.voucherImages
                )

                // 创建入库明细
                val item = DepotItemRepository.addItem(
                    headerId = head.id,
                    materialId = batch.productId,
                    materialName = batch.productName,
                    materialCode = batch.productCode,
                    materialUnit = batch.unit,
                    operNumber = batch.quantity,
                    unitPrice = batch.unitCost,
                    depotId = depotId,
                    remark = "从旧系统迁移: ${batch.batchNumber}"
                )

                // 审核入库单
                DepotHeadRepository.approve(head.id, listOf(item))

                // Incremented only after approve returns, so a batch that fails at any of the
                // three calls is not counted.
                count++
            } catch (e: Exception) {
                // Includes the batch number so a failed batch can be matched to its legacy record.
                errors.add("迁移入库批次失败: ${batch.batchNumber}, ${e.message}")
                Log.e(TAG, "迁移入库批次失败: ${batch.batchNumber}", e)
            }
        }

        return count
    }

    /**
     * 迁移出库记录
     * 将 StockOutRecord 转换为 DepotHead + DepotItem
     */
    private fun migrateStockOutRecords(depotId: String, errors: MutableList<String>): Int {
        var count = 0
        val records = StockOutRepository.getAllRecords()

        // A record with a non-empty items list gets one item per entry, priced at 0.0 when
        // unitPrice is null; otherwise the record's own product fields form a single item.
        for (record in records) {
            try {
                // 创建出库主单
                val head = DepotHeadRepository.createHead(
                    type = BillType.OUTBOUND,
                    subType = BillSubType.SALES_OUTBOUND,
                    operPersonName = record.operatedBy,
                    remark = record.reason,
                    linkNumber = record.relatedOrderNumber,
                    linkId = record.relatedOrderId
                )

                // 创建出库明细
                val items = if (record.items.isNotEmpty()) {
                    // 多商品出库
                    record.items.map { item ->
                        DepotItemRepository.addItem(
                            headerId = head.id,
                            materialId = item.productId,
                            materialName = item.productName,
                            materialCode = item.productCode,
                            materialUnit = item.unit,
                            operNumber = item.quantity,
                            unitPrice = item.unitPrice ?: 0.0,
                            depotId = depotId,
                            remark = "从旧系统迁移: ${record.outboundNumber}"
                        )
                    }
                } else {
                    // 单商品出库
                    listOf(DepotItemRepository.addItem(
                        headerId = head.id,
                        materialId = record.productId,
                        materialName = record.productName,
                        materialCode = record.productCode,
                        materialUnit = record.unit,
                        operNumber = record.quantity,
                        unitPrice = record.unitCost,
                        depotId = depotId,
                        remark = "从旧系统迁移: ${record.outboundNumber}"
                    ))
                }

                // 审核出库单
                DepotHeadRepository.approve(head.id, items)

                // Counts records, not items: a record with three items adds 1.
                count++
            } catch (e: Exception) {
                // Uses outboundNumber as the identifier, matching the remark written on each
                // migrated item.
                errors.add("迁移出库记录失败: ${record.outboundNumber}, ${e.message}")
                Log.e(TAG, "迁移出库记录失败: ${record.outboundNumber}", e)
            }
        }

        return count
    }

    /**
     * 验证迁移结果
     */
    private fun validateMigration(): List<String> {
        val errors = mutableListOf<String>()

        // 验证商品库存一致性
        val products = ProductRepository.getAllProducts()
        // Compares every product's stored stock with the rebuilt total for its id using exact
        // inequality; for example, old 50 and new 47 logs a difference of -3.
        for (product in products) {
            val oldStock = product.stock
            val newStock = MaterialCurrentStockRepository.getTotalStock(product.id)

            if (oldStock != newStock) {
                val msg = "商品库存不一致: ${product.name}, 旧=$oldStock, 新=$newStock, 差异=${newStock - oldStock}"
                errors.add(msg)
                Log.w(TAG, msg)
            }
        }

        return errors
    }

    /**
     * 回滚迁移（仅记录日志，不修改数据）
     */
    fun rollback() {
        // Only writes two log lines; no repository is called, so migrated bills and rebuilt stock
        // remain.
        Log.w(TAG, "开始回滚迁移...")
        Log.w(TAG, "回滚完成")
    }

    /**
     * 生成迁移报告
     */
    fun generateReport(): String {
        val report = StringBuilder()
        report.appendLine("========== 库存系统迁移报告 ==========")
        report.appendLine()

        // 单据统计
        val inboundHeads = DepotHeadRepository.getHeadsByType(BillType.INBOUND)
        val outboundHeads = DepotHeadRepository.getHeadsByType(BillType.OUTBOUND)
        report.appendLine("单据统计:")
        report.appendLine("  - 入库单: ${inboundHeads.size}")
        report.appendLine("  - 出库单: ${outboundHeads.size}")
        report.appendLine()

        // 库存流水统计
        val flows = StockFlowRepository.getAllFlows()
        // Number of flow records currently stored, whether or not they came from migration.
        report.appendLine("库存流水: ${flows.size} 条")
        report.appendLine()

        // 当前库存统计
        val allStocks = MaterialCurrentStockRepository.getAllStocks()
        // Low-stock and out-of-stock lists come straight from the repository, so their rules live
        // there, not here.
        val lowStock = MaterialCurrentStockRepository.getLowStockItems()
        val outOfStock = MaterialCurrentStockRepository.getOutOfStockItems()

        report.appendLine("当前库存:")
        report.appendLine("  - 总计: ${allStocks.size} 种商品")
        report.appendLine("  - 低库存: ${lowStock.size} 种")
        report.appendLine("  - 缺货: ${outOfStock.size} 种")
        report.appendLine()

        // 一致性检查
        report.appendLine("库存一致性检查:")
        // Same comparison as validateMigration, but mismatches become report lines instead of
        // errors; each product lands in exactly one of the two counters.
        var consistentCount = 0
        var inconsistentCount = 0
        val products = ProductRepository.getAllProducts()
        for (product in products) {
            val oldStock = product.stock
            val newStock = MaterialCurrentStockRepository.getTotalStock(product.id)
            if (oldStock == newStock) {
                consistentCount++
            } else {
                inconsistentCount++
                report.appendLine("  ⚠ ${product.name}: 旧=$oldStock, 新=$newStock")
            }
        }
        report.appendLine("  - 一致: $consistentCount 种")
        report.appendLine("  - 不一致: $inconsistentCount 种")
        report.appendLine()

        report.appendLine("========================================")

        // Read-only: building the report changes no repository data, so it can be called before or
        // after migrate.
        return report.toString()
    }

    /**
     * 迁移结果
     */
    data class MigrationResult(
        val success: Boolean,
        val inboundCount: Int = 0,
        val outboundCount: Int = 0,
        val stockCount: Int = 0,
        val errors: List<String> = emptyList()
    )
}
