/*
 * Tests three delivery rules without a UI: deliveryRecords filters and orders delivered batches,
 * OrderDeliveryProgress computes what is still left to deliver, and tasksForTab groups tasks into
 * tabs. The helpers build a single order "o1" whose one item i1 (quantity 10) is split across
 * batches. Delivered batches are stamped at 10:00 UTC on their day. deliveryRecords also gets
 * ZoneOffset.UTC, so each stamp falls on the intended calendar day.
 */
package com.caldaria.merchant.ui.screens.delivery

import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.DeliveryTask
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderDeliveryProgress
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.TaskStatus
import com.caldaria.merchant.ui.screens.DeliveryRecordFilter
import com.caldaria.merchant.ui.screens.task.tasksForTab
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DeliveryRulesTest {
    /**
     * A fixed day keeps the TODAY and LAST_YEAR filters independent of the real clock.
     */
    private val today = LocalDate.of(2026, 12, 15)
    /**
     * The ordered quantity of 10 is the total that the remaining-quantity test subtracts from.
     */
    private val item = OrderItem("i1", "p1", "复合肥", price = 150.0, quantity = 10.0, unit = "袋")

    /**
     * Each batch carries only item i1 with its own quantity. A null deliveredOn leaves
     * actualDeliveryTime null, as the pending batch needs.
     */
    private fun batch(id: String, status: DeliveryStatus, qty: Double, deliveredOn: LocalDate?) = DeliveryBatch(
        id = id, batchNumber = 1, orderId = "o1", items = listOf(item.copy(quantity = qty)),
        deliveryStatus = status, deliveryPerson = null, deliveryTime = null,
        actualDeliveryTime = deliveredOn?.atTime(10, 0)?.toInstant(ZoneOffset.UTC)
    )

    private fun order(vararg batches: DeliveryBatch) = Order(
        id = "o1", orderNumber = "DD1", customerName = "王大田", customerPhone = "", address = "",
        items = listOf(item), totalAmount = 1500.0, status = OrderStatus.SHIPPING, createdAt = 1L,
        deliveryBatches = batches.toList()
    )

    @Test
    fun recordsListDeliveredBatchesNewestFirstWithinTheFilterRange() {
        // b1 was delivered one year back, b2 today, and b3 is still pending with no delivery time.
        val orders = listOf(
            order(
                batch("b1", DeliveryStatus.DELIVERED, 2.0, today.minusYears(1)),
                batch("b2", DeliveryStatus.DELIVERED, 3.0, today),
                batch("b3", DeliveryStatus.PENDING, 1.0, null)
            )
        )
        fun ids(filter: DeliveryRecordFilter) =
            deliveryRecords(orders, filter, today, ZoneOffset.UTC).map { it.batch.id }
        // ALL drops the pending b3 and puts the newer b2 ahead of b1.
        assertEquals(listOf("b2", "b1"), ids(DeliveryRecordFilter.ALL))
        assertEquals(listOf("b2"), ids(DeliveryRecordFilter.TODAY))
        // LAST_YEAR keeps only b1, dated one year back, and leaves out today's b2.
        assertEquals(listOf("b1"), ids(DeliveryRecordFilter.LAST_YEAR))
    }

    @Test
    fun remainingQuantitiesCountEveryLiveBatchAndRefuseMoreThanIsLeft() {
        val o = order(batch("b1", DeliveryStatus.DELIVERED, 4.0, today), batch("b2", DeliveryStatus.PENDING, 3.0, null))
        // 10 ordered minus 4 delivered minus 3 pending leaves 3, so a pending batch still counts
        // against the total.
        assertEquals(mapOf("i1" to 3), OrderDeliveryProgress.remainingByItemId(o, emptySet()))
        // Asking for 4 when 3 remain exceeds the rest, while exactly 3 is allowed.
        assertTrue(OrderDeliveryProgress.exceedsRemaining(o, listOf(item.copy(quantity = 4.0)), emptySet()))
        assertFalse(OrderDeliveryProgress.exceedsRemaining(o, listOf(item.copy(quantity = 3.0)), emptySet()))
    }

    @Test
    fun taskTabsSplitTasksByWhereTheyStand() {
        // One task per TaskStatus, built in enum order, with the status name as its id.
        val tasks = TaskStatus.entries.map { DeliveryTask(id = it.name, shopId = "s1", status = it) }
        fun tab(i: Int) = tasksForTab(tasks, i).map { it.status }
        // Tabs 0, 1 and 2 together cover every status once and keep the input order.
        assertEquals(listOf(TaskStatus.DRAFT, TaskStatus.PUBLISHED), tab(0))
        assertEquals(listOf(TaskStatus.ACCEPTED, TaskStatus.IN_PROGRESS), tab(1))
        assertEquals(listOf(TaskStatus.COMPLETED, TaskStatus.CANCELLED), tab(2))
    }
}
