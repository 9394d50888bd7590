/*
 * Builds the operation history of an order from two sources and combines them for display. When an
 * order is saved locally, recordLocalChange compares the previous and incoming order through diff
 * and appends the new entries to the order's stored logs. At display time, visibleLogs adds
 * entries that derive rebuilds from the order's current data. Both paths build ids the same way
 * (for example "payment:<recordId>" or "create:<orderId>"), so merge can drop derived duplicates
 * of stored entries. Because the first occurrence of an id wins, group order in every merge call
 * decides which copy survives.
 */
package com.caldaria.merchant.data.model

/**
 * 订单操作手册：合并多来源操作日志，店员可见规则由 [OrderOperationLog.isShopMemberOperation] 控制。
 */
object OrderOperationLogbook {

    /**
     * Each of these three accessors reads ShopOperatorIdentity.current() again, so the values
     * reflect whoever is signed in at the moment of the call.
     */
    fun currentOperatorId(): String? = ShopOperatorIdentity.current().id

    fun currentOperatorName(): String = ShopOperatorIdentity.current().name

    fun currentOperatorRole(): String? = ShopOperatorIdentity.current().role?.name

    /** 合并多来源日志，按业务 id 去重，时间倒序（最新在前）。 */
    fun merge(vararg groups: List<OrderOperationLog>): List<OrderOperationLog> {
        // Maps id to log and keeps only the first log seen for each id; the final sort replaces
        // the insertion order.
        val byId = LinkedHashMap<String, OrderOperationLog>()
        for (group in groups) {
            for (log in group) {
                // An id already present is skipped, so earlier groups take precedence over later
                // ones; example: merge([a@5], [a@9, b@7]) keeps a@5 and returns [b@7, a@5].
                if (log.id.isNotBlank() && byId.containsKey(log.id)) continue
                // Logs with blank ids are dropped entirely and never appear in the result.
                if (log.id.isBlank()) continue
                byId[log.id] = log
            }
        }
        // sortedByDescending is stable, so logs with equal occurredAt keep their first-seen order,
        // which follows the argument order of the groups.
        return byId.values.sortedByDescending { it.occurredAt }
    }

    /**
     * 生成本地操作日志并合并写入 incoming.operationLogs。
     * previous 为 null 时记录一条「创建订单」。
     */
    fun recordLocalChange(previous: Order?, incoming: Order): Order {
        val operator = ShopOperatorIdentity.current()
        val operatorId = operator.id
        val operatorName = operator.name
        // Used as the timestamp of status, remark, edit and batch-status entries and inside remark
        // and edit ids, so saving twice with the same updatedAt produces the same ids, which merge
        // collapses.
        val now = incoming.updatedAt ?: System.currentTimeMillis()

        // A new order gets only the create entry here; its payments, returns and batches are not
        // diffed, and derive supplies them when the order is displayed.
        val newLogs = if (previous == null) {
            listOf(
                createLog(
                    order = incoming,
                    operatorId = operatorId,
                    operatorName = operatorName,
                    occurredAt = incoming.createdAt,
                    operatorRole = operator.role?.name
                )
            )
        } else {
            diff(
                previous = previous,
                incoming = incoming,
                operatorId = operatorId,
                operatorName = operatorName,
                now = now,
                operatorRole = operator.role?.name
            )
        }

        // Previously stored logs come first, then incoming's own logs, then the newly generated
        // ones, so an entry already stored is never overwritten by a regenerated one with the same
        // id.
        val merged = merge(
            previous?.operationLogs ?: emptyList(),
            incoming.operationLogs,
            newLogs
        )
        // Only returns an updated copy; the caller must persist it for the logs to be kept.
        return incoming.copy(operationLogs = merged)
    }

    /** 展示用：仅店铺成员可见日志。 */
    fun visibleLogs(order: Order): List<OrderOperationLog> {
        // Stored logs precede derived ones, so a stored entry (for example a create entry that
        // carries operatorRole) beats the derived one with the same id; filtering runs after
        // resolved(), so isShopMemberOperation sees the resolved name and role.
        return merge(order.operationLogs, derive(order))
            .map { it.resolved() }
            .filter { it.isShopMemberOperation() }
    }

    /** 最后一次店铺成员操作。 */
    fun lastShopOperator(order: Order): OrderOperationLog? =
        visibleLogs(order).maxByOrNull { it.occurredAt }

    /**
     * Returns entries in section order, unsorted. Status, remark, edit and batch-status entries
     * use now as their time, while record-based entries use the record's own timestamp.
     */
    internal fun diff(
        previous: Order,
        incoming: Order,
        operatorId: String?,
        operatorName: String,
        now: Long,
        operatorRole: String? = null
    ): List<OrderOperationLog> {
        val logs = mutableListOf<OrderOperationLog>()

        // The id is keyed by the target status and not by time, so a later change back to a status
        // already logged for this order yields the same id, and merge keeps the earlier entry.
        if (previous.status != incoming.status) {
            logs.add(
                log(
                    id = "status:${incoming.id}:${incoming.status.name}",
                    type = "STATUS",
                    summary = "将订单状态改为${incoming.status.displayName}",
                    operatorId = operatorId,
                    operatorName = operatorName,
                    occurredAt = now,
                    operatorRole = operatorRole
                )
            )
        }

        // Compared after trimming, so whitespace-only edits produce no entry; a remark trimmed to
        // blank is reported with the cleared text.
        if (previous.remarks.trim() != incoming.remarks.trim()) {
            val detail = incoming.remarks.trim().ifBlank { "已清空" }
            logs.add(
                log(
                    id = "remark:${incoming.id}:$now",
                    type = "REMARK",
                    summary = "更新订单备注：$detail",
                    operatorId = operatorId,
                    operatorName = operatorName,
                    occurredAt = now,
                    operatorRole = operatorRole
                )
            )
        }

        // A single EDIT entry covers every customer, address, total or item change found by
        // customerOrItemsChanged.
        if (customerOrItemsChanged(previous, incoming)) {
            logs.add(
                log(
                    id = "edit:${incoming.id}:$now",
                    type = "EDIT",
                    summary = "编辑订单商品或客户资料",
                    operatorId = operatorId,
                    operatorName = operatorName,
                    occurredAt = now,
                    operatorRole = operatorRole
                )
            )
        }

        // A payment counts as new when its id is absent from previous; the record's own operator
        // overrides the current operator, and no role is passed.
        incoming.paymentRecords
            .filter { newRecord -> previous.paymentRecords.none { it.id == newRecord.id } }
            .forEach { record ->
                val type =
                    if (record.type == OrderPaymentType.REFUND) "REFUND" else "PAYMENT"
                val prefix = if (record.type == OrderPaymentType.REFUND) "退款" else "收款"
                logs.add(
                    log(
                        id = "payment:${record.id}",
                        type = type,
                        summary = "$prefix ¥${money(record.amount)}",
                        operatorId = record.operatorId ?: operatorId,
                        operatorName = record.operatorName.ifBlank { operatorName },
                        occurredAt = record.occurredAt
                    )
                )
            }

        // Logs records that are deleted now but were not deleted (or did not exist) before; a
        // record that is both new and deleted in one save therefore gets both a payment entry and
        // a deletion entry.
        incoming.paymentRecords
            .filter { it.isDeleted }
            .filterNot { record ->
                previous.paymentRecords.find { it.id == record.id }?.isDeleted == true
            }
            .forEach { record ->
                logs.add(
                    log(
                        id = "payment-del:${record.id}",
                        type = "PAYMENT",
                        summary = "删除收款记录 ¥${money(record.amount)}",
                        operatorId = record.operatorId ?: operatorId,
                        operatorName = record.operatorName.ifBlank { operatorName },
                        occurredAt = record.updatedAt
                    )
                )
            }

        // Quantities are summed across the return's items; for example, 1.5 and 2.0 give 3.5,
        // shown as "3.50".
        incoming.returnRecords
            .filter { new -> previous.returnRecords.none { it.id == new.id } }
            .forEach { record ->
                val qty = record.items.sumOf { it.quantity }
                logs.add(
                    log(
                        id = "return:${record.id}",
                        type = "RETURN",
                        summary = "退货 ${trimQty(qty)} 件",
                        operatorId = operatorId,
                        operatorName = operatorName,
                        occurredAt = record.createdAt
                    )
                )
            }

        // Restock additions follow the same new-id rule and quantity formatting as returns.
        incoming.restockRecords
            .filter { new -> previous.restockRecords.none { it.id == new.id } }
            .forEach { record ->
                val qty = record.items.sumOf { it.quantity }
                logs.add(
                    log(
                        id = "restock:${record.id}",
                        type = "RESTOCK",
                        summary = "加购 ${trimQty(qty)} 件",
                        operatorId = operatorId,
                        operatorName = operatorName,
                        occurredAt = record.createdAt
                    )
                )
            }

        // Receipts are new when their id is absent from previous and are dated by their
        // uploadDate.
        incoming.paperReceipts
            .filter { new -> previous.paperReceipts.none { it.id == new.id } }
            .forEach { receipt ->
                logs.add(
                    log(
                        id = "receipt:${receipt.id}",
                        type = "PAPER_RECEIPT",
                        summary = "添加纸质票据",
                        operatorId = operatorId,
                        operatorName = operatorName,
                        occurredAt = receipt.uploadDate
                    )
                )
            }

        // 配送批次：新建 / 状态变更 / 备注 / 新增凭证
        incoming.deliveryBatches
            .filter { new -> previous.deliveryBatches.none { it.id == new.id } }
            .forEach { batch ->
                val creationTimeMillis = batch.creationTime.toEpochMilli()
                // A creation time at or before the epoch (millis ≤ 0) falls back to now, so the
                // entry never sorts to 1970.
                logs.add(
                    log(
                        id = "batch:${batch.id}",
                        type = "DELIVERY_BATCH",
                        summary = "创建配送批次 #${batch.batchNumber}",
                        operatorId = operatorId,
                        operatorName = operatorName,
                        occurredAt = creationTimeMillis.takeIf { it > 0L } ?: now
                    )
                )
            }
        // Only batches that already existed are inspected here; new batches return early because
        // the loop above has already logged them.
        incoming.deliveryBatches.forEach { batch ->
            val oldBatch = previous.deliveryBatches.find { it.id == batch.id } ?: return@forEach
            // The id includes the new status name, matching the id that derive builds, so a stored
            // entry replaces the derived one.
            if (oldBatch.deliveryStatus != batch.deliveryStatus) {
                logs.add(
                    log(
                        id = "batch-status:${batch.id}:${batch.deliveryStatus.name}",
                        type = "BATCH_STATUS",
                        summary = "将配送批次 #${batch.batchNumber} 状态改为${batch.deliveryStatus.displayName}",
                        operatorId = operatorId,
                        operatorName = operatorName,
                        occurredAt = now
                    )
                )
            }
            // A change to either remark field triggers one entry.
            if (oldBatch.remarks.trim() != batch.remarks.trim() ||
                oldBatch.deliveryRemarks.trim() != batch.deliveryRemarks.trim()
            ) {
                // Shows the first non-blank of remarks, then deliveryRemarks; for example, remarks
                // "" and deliveryRemarks "back door" give "back door", and both blank give the
                // cleared text.
                val detail = listOf(batch.remarks, batch.deliveryRemarks)
                    .map { it.trim() }
                    .firstOrNull { it.isNotBlank() } ?: "已清空"
                logs.add(
                    log(
                        id = "batch-remark:${batch.id}:$now",
                        type = "BATCH_REMARK",
                        summary = "更新配送批次 #${batch.batchNumber} 备注：$detail",
                        operatorId = operatorId,
                        operatorName = operatorName,
                        occurredAt = now
                    )
                )
            }
            // Proofs are new when absent from the old version of the same batch and are dated by
            // their upload time.
            batch.deliveryProofs
                .filter { new -> oldBatch.deliveryProofs.none { it.id == new.id } }
                .forEach { proof ->
                    logs.add(
                        log(
                            id = "proof:${proof.id}",
                            type = "DELIVERY_PROOF",
                            summary = "添加配送凭证（批次 #${batch.batchNumber}）",
                            operatorId = operatorId,
                            operatorName = operatorName,
                            occurredAt = proof.uploadTime
                        )
                    )
                }
        }

        // New snapshots are logged only if their reason passes the keyword filter below; others
        // leave no entry.
        incoming.snapshots
            .filter { new -> previous.snapshots.none { it.id == new.id } }
            // 仅记录原因中含「快照」或 snapshot 的快照
            .filter { snapshot -> snapshot.reason.contains("快照") || snapshot.reason.contains("snapshot", ignoreCase = true) }
            .forEach { snapshot ->
                logs.add(
                    log(
                        id = "snapshot:${snapshot.id}",
                        type = "SNAPSHOT",
                        summary = "保存电子订单快照",
                        operatorId = operatorId,
                        operatorName = snapshot.operatorName.ifBlank { operatorName },
                        occurredAt = snapshot.createdAt
                    )
                )
            }

        // Unsorted at this point; merge in recordLocalChange orders the combined list.
        return logs
    }

    /**
     * 从订单数据推导日志（创建、支付记录、退货、加购、票据、配送批次/凭证），
     * 与 [Order.operationLogs] 合并展示。
     */
    internal fun derive(order: Order): List<OrderOperationLog> {
        // Derived entries rebuild history purely from the order's current content, so items
        // removed from the order also vanish from this part of the history.
        val logs = mutableListOf<OrderOperationLog>()
        // Every derived entry except payments is attributed to the order's userId under this
        // resolved name.
        val createOp = shopOperatorName(null, order.userId)

        // Uses the same "create:<orderId>" id as recordLocalChange, so a stored create entry wins
        // in visibleLogs.
        logs.add(createLog(order, order.userId, createOp, order.createdAt))

        // Deleted payments are skipped, and no deletion entry is derived; those appear only if
        // diff stored them.
        order.paymentRecords
            .filter { !it.isDeleted }
            .forEach { record ->
                val type =
                    if (record.type == OrderPaymentType.REFUND) "REFUND" else "PAYMENT"
                val prefix = if (record.type == OrderPaymentType.REFUND) "退款" else "收款"
                logs.add(
                    log(
                        id = "payment:${record.id}",
                        type = type,
                        summary = "$prefix ¥${money(record.amount)}",
                        operatorId = record.operatorId,
                        operatorName = shopOperatorName(record.operatorName, record.operatorId),
                        occurredAt = record.occurredAt
                    )
                )
            }

        // Returns are attributed to the order owner, because the record supplies no operator here.
        order.returnRecords.forEach { record ->
            val qty = record.items.sumOf { it.quantity }
            logs.add(
                log(
                    id = "return:${record.id}",
                    type = "RETURN",
                    summary = "退货 ${trimQty(qty)} 件",
                    operatorId = order.userId,
                    operatorName = createOp,
                    occurredAt = record.createdAt
                )
            )
        }

        // Restocks are attributed to the order owner in the same way.
        order.restockRecords.forEach { record ->
            val qty = record.items.sumOf { it.quantity }
            logs.add(
                log(
                    id = "restock:${record.id}",
                    type = "RESTOCK",
                    summary = "加购 ${trimQty(qty)} 件",
                    operatorId = order.userId,
                    operatorName = createOp,
                    occurredAt = record.createdAt
                )
            )
        }

        // Receipts are attributed to the order owner and dated by their uploadDate.
        order.paperReceipts.forEach { receipt ->
            logs.add(
                log(
                    id = "receipt:${receipt.id}",
                    type = "PAPER_RECEIPT",
                    summary = "添加纸质票据",
                    operatorId = order.userId,
                    operatorName = createOp,
                    occurredAt = receipt.uploadDate
                )
            )
        }

        // For each batch, the loop derives a creation entry, a status entry if the batch is no
        // longer PENDING, and one entry per proof.
        order.deliveryBatches.forEach { batch ->
            val creationTimeMillis = batch.creationTime.toEpochMilli()
            logs.add(
                log(
                    id = "batch:${batch.id}",
                    type = "DELIVERY_BATCH",
                    summary = "创建配送批次 #${batch.batchNumber}",
                    operatorId = order.userId,
                    operatorName = createOp,
                    occurredAt = creationTimeMillis.takeIf { it > 0L } ?: order.createdAt
                )
            )
            // A PENDING batch gets no status entry; otherwise the time falls back from the actual
            // delivery time to the scheduled delivery time to the creation time.
            if (batch.deliveryStatus != DeliveryStatus.PENDING) {
                logs.add(
                    log(
                        id = "batch-status:${batch.id}:${batch.deliveryStatus.name}",
                        type = "BATCH_STATUS",
                        summary = "将配送批次 #${batch.batchNumber} 状态改为${batch.deliveryStatus.displayName}",
                        operatorId = order.userId,
                        operatorName = createOp,
                        occurredAt = batch.actualDeliveryTime?.toEpochMilli()
                            ?: batch.deliveryTime?.toEpochMilli()
                            ?: batch.creationTime.toEpochMilli()
                    )
                )
            }
            // Proof ids match those from diff, so stored proof entries take precedence.
            batch.deliveryProofs.forEach { proof ->
                logs.add(
                    log(
                        id = "proof:${proof.id}",
                        type = "DELIVERY_PROOF",
                        summary = "添加配送凭证（批次 #${batch.batchNumber}）",
                        operatorId = order.userId,
                        operatorName = createOp,
                        occurredAt = proof.uploadTime
                    )
                )
            }
        }

        return logs
    }

    /**
     * Passes a null raw name when only an id is known, leaving the lookup to ShopOperatorIdentity.
     */
    private fun shopOperatorName(raw: String?, operatorId: String?): String =
        ShopOperatorIdentity.displayName(operatorId, raw)

    /**
     * The id depends only on the order id, so each order has at most one create entry after
     * merging.
     */
    private fun createLog(
        order: Order,
        operatorId: String?,
        operatorName: String,
        occurredAt: Long,
        operatorRole: String? = null
    ) = log(
        id = "create:${order.id}",
        type = "CREATE",
        summary = "创建订单",
        operatorId = operatorId,
        operatorName = operatorName,
        occurredAt = occurredAt,
        operatorRole = operatorRole
    )

    /**
     * Converts a null operator name to an empty string; the role defaults to null unless the
     * caller passes one.
     */
    private fun log(
        id: String,
        type: String,
        summary: String,
        operatorId: String?,
        operatorName: String?,
        occurredAt: Long,
        operatorRole: String? = null
    ): OrderOperationLog = OrderOperationLog(
        id = id,
        type = type,
        summary = summary,
        operatorId = operatorId,
        operatorName = operatorName.orEmpty(),
        operatorRole = operatorRole,
        occurredAt = occurredAt
    )

    /**
     * Replaces the stored name with ShopOperatorIdentity.displayName, and uses the identity's role
     * when one is found, otherwise keeping the stored role.
     */
    private fun OrderOperationLog.resolved(): OrderOperationLog {
        val resolvedName = ShopOperatorIdentity.displayName(operatorId, operatorName)
        val resolvedRole = ShopOperatorIdentity.displayRole(operatorId, operatorRole)?.name
            ?: operatorRole
        return copy(operatorName = resolvedName, operatorRole = resolvedRole)
    }

    /**
     * Item lists are compared position by position, so merely reordering identical items counts as
     * a change.
     */
    private fun customerOrItemsChanged(previous: Order, incoming: Order): Boolean {
        if (previous.customerId != incoming.customerId ||
            previous.customerName != incoming.customerName ||
            previous.address != incoming.address ||
            previous.totalAmount != incoming.totalAmount
        ) {
            return true
        }
        // The size check must come first, because zip stops at the shorter list and would miss
        // added or removed trailing items.
        if (previous.items.size != incoming.items.size) return true
        previous.items.zip(incoming.items).forEach { (a, b) ->
            if (a.productId != b.productId || a.quantity != b.quantity || a.price != b.price) {
                return true
            }
        }
        return false
    }

    /**
     * Rounds to cents with Math.rint before formatting; for example, 19.999 becomes 1999.9, rounds
     * to 2000, and gives "20.00".
     */
    private fun money(value: Double): String =
        String.format("%.2f", Math.rint(value * 100.0) / 100.0)

    /**
     * Whole quantities print without decimals, for example 2.0 gives "2", while fractional ones
     * get two decimals, for example 2.5 gives "2.50".
     */
    private fun trimQty(qty: Double): String =
        if (qty % 1.0 == 0.0) qty.toInt().toString() else String.format("%.2f", qty)
}
