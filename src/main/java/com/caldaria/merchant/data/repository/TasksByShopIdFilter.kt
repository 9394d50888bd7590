/*
 * Predicate over cache entries that keeps tasks of the given shop whose task id is absent from
 * remoteIds; it matches on the task's id, not on the map key.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.DeliveryTask

/**
 * 筛选属于该店铺且不在远程任务ID集合中的缓存任务
 */
internal class TasksByShopIdFilter(private val shopId: String, private val remoteIds: Set<String>) : (Map.Entry<String, DeliveryTask>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, DeliveryTask>): Boolean = entry.value.shopId == shopId && !remoteIds.contains(entry.value.id)
}
