/*
 * Checks rules in the sync code that need no server. parseOrderDate reads several text date forms
 * into epoch milliseconds. parseProducts keeps products with unknown categories as OTHER, in their
 * original order. mergePulledOrdersForShop decides between a pulled cloud order and a local copy,
 * using the set of ids with pending uploads and each copy's deleted flag.
 */
package com.caldaria.merchant.data.api

import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.ProductCategory
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ApiSyncServiceRulesTest {

    @Test
    fun orderDateIsReadInEachAcceptedForm() {
        // Forms without an offset are read in the system zone, so the expected values are built in
        // that same zone, which keeps the test valid in any time zone.
        val zone = ZoneId.systemDefault()
        // A trailing Z fixes the instant in UTC, whatever the system zone is.
        assertEquals(Instant.parse("2024-03-05T10:20:30Z").toEpochMilli(), parseOrderDate("2024-03-05T10:20:30Z"))
        assertEquals(
            LocalDateTime.of(2024, 3, 5, 10, 20, 30).atZone(zone).toInstant().toEpochMilli(),
            parseOrderDate("2024-03-05 10:20:30")
        )
        val dayStart = LocalDate.of(2024, 3, 5).atStartOfDay(zone).toInstant().toEpochMilli()
        assertEquals(dayStart, parseOrderDate("2024-03-05"))
        // Slashes and an unpadded month and day give the same start of day as the ISO date.
        assertEquals(dayStart, parseOrderDate("2024/3/5"))

        // Text in no accepted form falls back to the time of reading.
        val before = System.currentTimeMillis()
        // before is taken ahead of the call, so any reading time is at least that value.
        assertTrue(parseOrderDate("5 March") >= before)
    }

    @Test
    fun pulledProductWithUnknownCategoryIsKeptAsOther() {
        val products = ApiSyncService.parseProducts(
            JSONArray(
                """[{"id":"p1","name":"玉米种子","category":"SEED"},
                   {"id":"p2","name":"未知","category":"GADGET"},
                   {"id":"p3","name":"复合肥","category":"FERTILIZER"}]"""
            )
        )
        // The product with the unknown category is kept, and the original order p1, p2, p3 is
        // preserved.
        assertEquals(listOf("p1", "p2", "p3"), products.map { it.id })
        assertEquals(ProductCategory.OTHER, products[1].category)
        assertEquals(ProductCategory.FERTILIZER, products[2].category)
    }

    @Test
    fun pulledOrderDoesNotOverwritePendingLocalEdit() {
        // Both copies share the id o1 and differ only in remarks and updatedAt.
        val cloud = order(remarks = "云端", updatedAt = 1_000)
        val localEdit = order(remarks = "本机修改", updatedAt = 2_000)

        // o1 is in the pending set, so the local edit is kept over the cloud copy.
        val kept = mergePulledOrdersForShop(listOf(cloud), listOf(localEdit), pendingOrderIds = setOf("o1"))
        assertEquals(listOf("本机修改"), kept.map { it.remarks })

        // Without a pending upload the local copy is not forced, and once the cloud has deleted
        // the order the deletion wins over the pending edit.
        val replaced = mergePulledOrdersForShop(listOf(cloud), listOf(localEdit), pendingOrderIds = emptySet())
        // The local copy is newer (2000 against 1000), yet the cloud copy wins here, so updatedAt
        // alone does not protect a local edit.
        assertEquals(listOf("云端"), replaced.map { it.remarks })
        // The cloud deletion carries updatedAt 500, older than the local 2000, and still wins over
        // the pending edit.
        val deletedInCloud = cloud.copy(isDeleted = true, updatedAt = 500)
        val merged = mergePulledOrdersForShop(listOf(deletedInCloud), listOf(localEdit), setOf("o1"))
        assertTrue(merged.single().isDeleted)
    }

    private fun order(remarks: String, updatedAt: Long) = Order(
        id = "o1",
        orderNumber = "DD001",
        customerName = "王大田",
        customerPhone = "13800000000",
        address = "前进村",
        items = emptyList(),
        totalAmount = 100.0,
        status = OrderStatus.PENDING,
        createdAt = 100,
        updatedAt = updatedAt,
        remarks = remarks
    )
}
