package com.caldaria.merchant.ui.screens.task

import com.caldaria.merchant.data.model.DeliveryTask

/** Uses the task id as the list item key. */
internal object TaskIdKey : (Int, DeliveryTask) -> Any {
    /**
     * Ids must be unique; the index is ignored, so keys survive reordering.
     */
    override fun invoke(index: Int, task: DeliveryTask): Any = task.id
}
