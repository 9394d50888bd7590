package com.caldaria.merchant.ui.screens.task

/**
 * Ignores the index, so task ids must be unique within the list.
 */
internal object TaskIdKey : (Int, com.caldaria.merchant.data.model.DeliveryTask) -> Any {
    override fun invoke(index: Int, task: com.caldaria.merchant.data.model.DeliveryTask): Any {
        return task.id
    }
}
