package com.caldaria.merchant.data.model

import android.util.Log
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.repository.DeliveryRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object OrderRepository {
    private val _orders: MutableList<Order> = ArrayList()

    /**
     * Syncs one order object (usually from cloud) into local list.
     * - Supports insert when local order does not exist.
     * - Merges batches with deleted-batch tombstones.
     * - Keeps the newer base fields and merges payments, snapshots, logs and return records.
     */
    fun mergeOrderWithCloud(cloudOrder: Order) {
        // All reads and writes of _orders in the merge happen under this lock. The tombstone
        // upload runs later on the IO dispatcher, outside the lock.
        synchronized(_orders) {
            val index = _orders.indexOfFirst { it.id == cloudOrder.id }

            // 历史上已删除的订单：保留删除墓碑，不让云端数据复活
            if (!cloudOrder.isDeleted && isOrderDeleted(cloudOrder.id)) {
                val localOrder = if (index >= 0) _orders[index] else null
                val now = System.currentTimeMillis()
                // The tombstone's timestamp must be above the cloud copy's, so later timestamp
                // comparisons keep choosing it. Example: cloud 1000, local 900, now 950 gives
                // max(900, 1001) = 1001, then max(950, 1001) = 1001.
                val latestObservedUpdate = maxOf(
                    localOrder?.updatedAt ?: localOrder?.createdAt ?: 0L,
                    (cloudOrder.updatedAt ?: cloudOrder.createdAt) + 1
                )
                val resurrectionTimestamp = maxOf(
                    now,
                    latestObservedUpdate
                )
                // When a local copy exists, its other fields are kept. Only the timestamp,
                // batches, ids and the deleted flag change.
                val baseOrder = localOrder ?: cloudOrder
                val resurrectedOrder = baseOrder.copy(
                    updatedAt = resurrectionTimestamp,
                    deliveryBatches = emptyList(),
                    shopId = localOrder?.shopId?.takeIf { it.isNotBlank() }
                        ?: cloudOrder.shopId
                        ?: MerchantApplication.currentShopId,
                    userId = localOrder?.userId?.takeIf { it.isNotBlank() }
                        ?: cloudOrder.userId
                        ?: MerchantApplication.currentUserId,
                    isDeleted = true
                )
                if (index >= 0) {
                    _orders[index] = resurrectedOrder
                } else {
                    _orders.add(resurrectedOrder)
                }
                println("OrderRepository: 阻止历史删除订单复活 ${cloudOrder.orderNumber} (ID: ${cloudOrder.id})")
                syncRecoveredTombstone(resurrectedOrder)
                return
            }

            if (cloudOrder.isDeleted) {
                // The deletion is recorded before merging, so the tombstone check in later calls
                // sees it.
                markOrderAsDeleted(cloudOrder.id)
            }

            if (index != -1) {
                val local = _orders[index]

                // 权威性检查 - 选择updatedAt或createdAt更新的版本
                val localTimestamp = local.updatedAt ?: local.createdAt
                val cloudTimestamp = cloudOrder.updatedAt ?: cloudOrder.createdAt

                println("OrderRepository: ★★★ 合并订单 ${cloudOrder.orderNumber}")
                println("OrderRepository:   本地时间: $localTimestamp, 批次: ${local.deliveryBatches.size}个")
                println("OrderRepository:   云端时间: $cloudTimestamp, 批次: ${cloudOrder.deliveryBatches.size}个")

                // 任一侧处于删除状态时保持删除；双方都已删除时以较新的一侧为准。
                // 非删除场景下保持原有权威逻辑。
                val useMerge = !cloudOrder.isDeleted && !local.isDeleted

                if (useMerge) {
                    // 使用两者的基础字段，选用较新的一份
                    // 扩展：合并配送批次（按批次ID去重，不同设备都可追加）
                    val localBatchesById = local.deliveryBatches.associateBy { it.id }
                    val cloudBatchesById = cloudOrder.deliveryBatches.associateBy { it.id }

                    // 获取所有批次ID的并集，跳过已删除的批次
                    val unionBatches = mutableListOf<com.caldaria.merchant.data.model.DeliveryBatch>()
                    for ((id, cb) in cloudBatchesById) {
                        if (DeliveryRepository.isDeletedBatch(id)) {
                            println("OrderRepository:   批次 $id: 已删除，忽略云端恢复")
                            continue
                        }
                        val lb = localBatchesById[id]
                        if (lb != null) {
                            // 合并凭证（去重）
                            val mergedProofs = (lb.deliveryProofs + cb.deliveryProofs).distinctBy { it.id }
                            // A batch present on both sides takes every field from the cloud
                            // except the proofs. The proofs are the union of both sides,
                            // deduplicated by proof id, with local proofs listed first.
                            val mergedBatch = cb.copy(deliveryProofs = mergedProofs)
                            unionBatches.add(mergedBatch)
                            println("OrderRepository:   批次 $id: 合并(云端状态=${cb.deliveryStatus}, 凭证=${mergedProofs.size})")
                        } else {
                            unionBatches.add(cb)
                            println("OrderRepository:   批次 $id: 云端新增")
                        }
                    }
                    for ((id, lb) in localBatchesById) {
                        if (DeliveryRepository.isDeletedBatch(id)) {
                            println("OrderRepository:   批次 $id: 已删除，忽略本地恢复")
                            continue
                        }
                        if (!cloudBatchesById.containsKey(id)) {
                            // A batch that exists only locally is kept only when the local order
                            // is strictly newer. Otherwise, including on equal timestamps, it is
                            // taken to have been deleted on another device and is dropped.
                            if (localTimestamp > cloudTimestamp) {
                                unionBatches.add(lb)
                                println("OrderRepository:   批次 $id: 本地新建(未同步)")
                            } else {
                                println("OrderRepository:   批次 $id: 已在其他设备删除，移除")
                            }
                        }
                    }

                    // 合并退货和加购记录，以较新的一侧为权威
                    val mergedReturnRecords = if (localTimestamp > cloudTimestamp) {
                        mergeReturnRecordsWithAuthority(local.returnRecords, cloudOrder.returnRecords)
                    } else {
                        mergeReturnRecordsWithAuthority(cloudOrder.returnRecords, local.returnRecords)
                    }
                    val mergedRestockRecords = if (localTimestamp > cloudTimestamp) local.restockRecords else cloudOrder.restockRecords
                    val mergedPaperReceipts = if (localTimestamp > cloudTimestamp) local.paperReceipts else cloudOrder.paperReceipts

                    println("OrderRepository:   扩展数据：${if(localTimestamp > cloudTimestamp) "本地较新，以本地为准" else "云端较新，以云端为准"}。退货${mergedReturnRecords.size}条，加购${mergedRestockRecords.size}条，票据${mergedPaperReceipts.size}条")

                    val merged = run {
                        // On equal timestamps the cloud order becomes the base. Returns, restocks
                        // and receipts follow the same strict comparison.
                        val base = if (localTimestamp > cloudTimestamp) local else cloudOrder
                        base.copy(
                            deliveryBatches = unionBatches.distinctBy { it.id },
                            paymentRecords = mergePaymentRecords(local.paymentRecords, cloudOrder.paymentRecords),
                            returnRecords = mergedReturnRecords,
                            restockRecords = mergedRestockRecords,
                            paperReceipts = mergedPaperReceipts,
                            snapshots = mergeOrderSnapshots(local.snapshots, cloudOrder.snapshots),
                            operationLogs = OrderOperationLogbook.merge(local.operationLogs, cloudOrder.operationLogs),
                            shopId = local.shopId?.takeIf { it.isNotBlank() }
                                ?: cloudOrder.shopId
                                ?: MerchantApplication.currentShopId,
                            userId = local.userId?.takeIf { it.isNotBlank() }
                                ?: cloudOrder.userId
                                ?: MerchantApplication.currentUserId
                        ).withNormalizedPayments()
                    }

                    _orders[index] = merged
                    println("OrderRepository: ★★★ 合并完成 ${cloudOrder.orderNumber}，最终批次数: ${merged.deliveryBatches.size}")
                } else {
                    // 任一侧已删除：保留删除状态并清空配送批次
                    val shopIdToUse = local.shopId?.takeIf { it.isNotBlank() }
                        ?: cloudOrder.shopId
                        ?: MerchantApplication.currentShopId
                    val userIdToUse = local.userId?.takeIf { it.isNotBlank() }
                        ?: cloudOrder.userId
                        ?: MerchantApplication.currentUserId
                    val winner = when {
                        // When both sides are deleted, the cloud wins ties. Whichever wins is
                        // forced to isDeleted with no batches.
                        cloudOrder.isDeleted && local.isDeleted -> if (cloudTimestamp >= localTimestamp) cloudOrder else local
                        cloudOrder.isDeleted -> cloudOrder
                        else -> local
                    }
                    val fixed = winner.copy(
                        deliveryBatches = emptyList(),
                        shopId = shopIdToUse,
                        userId = userIdToUse,
                        isDeleted = true
                    )
                    OrderRepository.markOrderAsDeleted(fixed.id)
                    _orders[index] = fixed
                    // 只有"本地已删除、云端未删除"才需要把墓碑同步上云。
                    // 若当前 winner 是云端，无需再次同步。
                    if (local.isDeleted && !cloudOrder.isDeleted) {
                        syncRecoveredTombstone(fixed)
                    }
                    println("OrderRepository: ★★★ 合并完成 ${cloudOrder.orderNumber}，删除状态=${fixed.isDeleted}")
                }
            } else {
                // 对于新订单，也需要过滤可能存在的已删除批次ID，避免"复活"
                val shopIdToUse = MerchantApplication.currentShopId
                val userIdToUse = MerchantApplication.currentUserId
                val filteredCloudBatches =
                    DeliveryRepository.withoutDeletedBatches(cloudOrder.deliveryBatches)
                val merged = cloudOrder.copy(
                    deliveryBatches = filteredCloudBatches,
                    shopId = cloudOrder.shopId?.takeIf { it.isNotBlank() } ?: shopIdToUse,
                    userId = cloudOrder.userId?.takeIf { it.isNotBlank() } ?: userIdToUse
                ).withNormalizedPayments()
                _orders.add(merged)
                // The list is kept sorted by createdAt, newest first, after each insert.
                _orders.sortByDescending { it.createdAt }
            }
        }
    }

    private fun syncRecoveredTombstone(order: Order) {
        // The launch is fire-and-forget: failures are only printed, and the caller does not wait
        // for the upload.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val shopId = order.shopId?.takeIf { it.isNotBlank() } ?: MerchantApplication.currentShopId
                val userId = order.userId?.takeIf { it.isNotBlank() } ?: MerchantApplication.currentUserId
                val tombstoneCandidates = linkedMapOf<String, OrderSnapshot>()
                listOf(order.snapshots.filter { it.isDeleted }, _snapshots)
                    .flatten()
                    .filter { it.orderId == order.id && it.isDeleted }
                    .sortedByDescending { it.snapshotTime }
                    .forEach { tombstoneCandidates.putIfAbsent(it.userId.ifBlank { it.orderId }, it) }

                if (tombstoneCandidates.isEmpty()) {
                    uploadAndSyncOrder?.invoke(order, shopId, userId)
                } else {
                    // The first tombstone uploads the order as it is. Every further one uploads a
                    // copy dated at that tombstone's snapshotTime, marked unsynced, under the
                    // tombstone's own userId.
                    tombstoneCandidates.values.forEachIndexed { index, tombstone ->
                        val targetOrder = if (index == 0) {
                            order
                        } else {
                            order.copy(
                                isDeleted = true,
                                updatedAt = tombstone.snapshotTime,
                                isSynced = false
                            )
                        }
                        uploadAndSyncOrder?.invoke(
                            targetOrder,
                            shopId,
                            tombstone.userId.ifBlank { userId }
                        )
                    }
                }
                // The count is coerced to at least 1 because the empty case still uploads once.
                println("OrderRepository: 已将历史删除墓碑上传覆盖旧订单 ${order.orderNumber}，条数=${tombstoneCandidates.size.coerceAtLeast(1)}")
            } catch (e: Exception) {
                println("OrderRepository: 同步历史删除墓碑失败: ${e.message}")
            }
        }
    }

    private fun mergeReturnRecordsWithAuthority(
        authorityRecords: List<com.caldaria.merchant.data.model.ReturnRecord>,
        otherRecords: List<com.caldaria.merchant.data.model.ReturnRecord>
    ): List<com.caldaria.merchant.data.model.ReturnRecord> {
        // 创建一个映射，方便查找
        val otherRecordsMap = otherRecords.associateBy { it.id }

        // The result holds only the authority side's records, in its order. Records that exist
        // only on the other side are dropped, and only the proofs of shared records are merged.
        return authorityRecords.map { authRecord ->
            // 在另一方的记录中查找相同的记录
            val otherRecord = otherRecordsMap[authRecord.id]

            // 如果在另一方中找到相同记录，合并凭证
            if (otherRecord != null) {
                // 合并凭证（去重）
                val mergedProofs = (authRecord.proofs + otherRecord.proofs).distinctBy { it.id }
                authRecord.copy(proofs = mergedProofs)
            } else {
                // 权威方有此记录，而其他方没有
                authRecord
            }
        }
    }

    private fun rollbackReturnInboundForDeletedOrder(order: Order): Int {
        if (order.returnRecords.isNotEmpty()) {
            Log.d("OrderRepository", "★ 删除订单时退货数量已并入净回滚计算，跳过单独反向扣减退货库存")
        }
        return 0
    }

}
