/*
 * Drives the restock and return dialogs for single-line orders and checks the records they
 * produce, applying each confirmed list as the order detail screen does: restocks through
 * withRestock, returns by appending a ReturnRecord. The restock tests first add product p1 to
 * ProductRepository without queuing a sync. Together the tests pin the empty-submit errors, the
 * return cap of ordered plus restocked quantity, a restock moving a completed order back to
 * pending, and decimal input typed one character at a time.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.RestockItem
import com.caldaria.merchant.data.model.RestockRecord
import com.caldaria.merchant.data.model.ReturnRecord
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.ui.screens.withRestock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// MerchantApplication joins the build with the start chain; until then the plain Application hosts this.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RestockDialogTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun restockOfAnOrderLineIsRecordedOntoTheOrder() {
        // The catalogue price 198 differs from the order line's 190, so the recorded price shows
        // which one the dialog takes.
        ProductRepository.addProduct(
            Product(id = "p1", name = "高效复合肥", description = "", price = 198.0, unit = "袋", category = ProductCategory.FERTILIZER, stock = 20),
            queueForSync = false
        )
        val order = Order(
            id = "o1", orderNumber = "DD1", customerName = "王大田", customerPhone = "13876543210", address = "前进牧场",
            items = listOf(OrderItem(id = "oi1", productId = "p1", productName = "高效复合肥", price = 190.0, quantity = 5.0, unit = "袋")),
            totalAmount = 950.0, status = OrderStatus.COMPLETED, createdAt = 0L
        )
        var recorded: Order? = null
        // As the order detail screen does: the confirmed lines become a restock record on the order.
        compose.setContent {
            // The confirm callback receives the chosen restock items; onDismiss does nothing.
            RestockDialog(order, { items -> recorded = order.withRestock(RestockRecord(orderId = order.id, items = items)) }, {})
        }

        // Matched as a substring so the button is found whatever else its text holds.
        compose.onNodeWithText("确认补货", substring = true).performClick()
        // Confirming with every quantity still at 0 shows the error and does not call the
        // callback.
        compose.onNodeWithText("请至少为一个商品填写加购数量").assertExists()
        assertNull(recorded)

        // The quantity field starts at 0; it is clicked before its text is replaced with 3.
        compose.onNodeWithText("0").performClick()
        compose.onNode(hasSetTextAction() and hasText("0")).performTextReplacement("3")
        compose.onNodeWithText("确认补货", substring = true).performClick()

        // single() also proves that exactly one record with exactly one line was made.
        val line = recorded!!.restockRecords.single().items.single()
        assertEquals("oi1", line.orderItemId)
        assertEquals(3.0, line.quantity, 0.0)
        // The line keeps the order's 190, not the product's 198.
        assertEquals(190.0, line.price, 0.0)
        // withRestock moves the completed order back to pending.
        assertEquals(OrderStatus.PENDING, recorded!!.status)
    }

    @Test
    fun returnUpToTheOrderedAndRestockedQuantityIsRecordedOntoTheOrder() {
        // Five bags are sold; the restock record below adds three more, giving eight that can be
        // returned.
        val sold = Order(
            id = "o2", orderNumber = "DD2", customerName = "李四", customerPhone = "13876543211", address = "前进牧场",
            items = listOf(OrderItem(id = "oi2", productId = "p2", productName = "玉米种子", price = 50.0, quantity = 5.0, unit = "袋")),
            totalAmount = 250.0, status = OrderStatus.PENDING, createdAt = 0L
        )
        val order = sold.withRestock(RestockRecord(orderId = "o2", items = listOf(RestockItem("oi2", "玉米种子", 3.0, "袋", 50.0))))
        var recorded: Order? = null
        // As the order detail screen does: the confirmed lines become a return record on the order.
        compose.setContent {
            ReturnDialog(order, { items, remark, proofs ->
                recorded = order.copy(returnRecords = order.returnRecords + ReturnRecord(orderId = order.id, items = items, remark = remark, proofs = proofs))
            }, {})
        }

        // Confirming before any quantity is entered shows the choose-items error.
        compose.onNodeWithText("确认退货").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("请选择要退货的商品").assertExists()
        assertNull(recorded)

        // 5 sold and 3 restocked: 9 is cut to the 8 that can go back.
        compose.onNode(hasSetTextAction() and !hasText("备注")).performTextReplacement("9")
        compose.onNodeWithText("确认退货").performSemanticsAction(SemanticsActions.OnClick)

        // The return line carries the order item's id, which links it back to line oi2.
        val line = recorded!!.returnRecords.single().items.single()
        assertEquals("oi2", line.orderItemId)
        assertEquals(8.0, line.quantity, 0.0)
    }

    @Test
    fun aRestockPriceTypedDigitByDigitIsTheOneRecorded() {
        ProductRepository.addProduct(
            Product(id = "p1", name = "高效复合肥", description = "", price = 198.0, unit = "袋", category = ProductCategory.FERTILIZER, stock = 20),
            queueForSync = false
        )
        val order = Order(
            id = "o3", orderNumber = "DD3", customerName = "王大田", customerPhone = "13876543210", address = "前进牧场",
            items = listOf(OrderItem(id = "oi3", productId = "p1", productName = "高效复合肥", price = 190.0, quantity = 2.0, unit = "袋")),
            totalAmount = 380.0, status = OrderStatus.COMPLETED, createdAt = 0L
        )
        var recorded: Order? = null
        compose.setContent {
            RestockDialog(order, { items -> recorded = order.withRestock(RestockRecord(orderId = order.id, items = items)) }, {})
        }

        // A quantity of 2 has to be set before confirming, or the empty-submit error would block
        // the record.
        compose.onNodeWithText("0").performClick()
        compose.onNode(hasSetTextAction() and hasText("0")).performTextReplacement("2")
        compose.onNodeWithText("修改价格").performClick()
        // The price field is found by its label, so the match still holds while its value changes
        // with each keystroke.
        val priceField = hasSetTextAction() and hasText("单价")
        // Clearing first ensures that the typed digits form the whole price.
        compose.onNode(priceField).performTextClearance()
        "185".forEach { compose.onNode(priceField).performTextInput(it.toString()) }
        compose.onNodeWithText("确认补货", substring = true).performClick()

        // Each character goes through the price filter separately, and the steps must still end
        // with 185 recorded.
        assertEquals(185.0, recorded!!.restockRecords.single().items.single().price, 0.0)
    }

    @Test
    fun aFractionalReturnQuantityCanBeTyped() {
        // There is no restock here, so the return limit is the 5 rolls ordered.
        val order = Order(
            id = "o4", orderNumber = "DD4", customerName = "李四", customerPhone = "13876543211", address = "前进牧场",
            items = listOf(OrderItem(id = "oi4", productId = "p4", productName = "地膜", price = 30.0, quantity = 5.0, unit = "卷")),
            totalAmount = 150.0, status = OrderStatus.PENDING, createdAt = 0L
        )
        // Stays null until the confirm callback fires.
        var recorded: Order? = null
        compose.setContent {
            ReturnDialog(order, { items, remark, proofs ->
                recorded = order.copy(returnRecords = order.returnRecords + ReturnRecord(orderId = order.id, items = items, remark = remark, proofs = proofs))
            }, {})
        }

        "2.5".forEach { compose.onNode(hasSetTextAction() and !hasText("备注")).performTextInput(it.toString()) }
        // The field held 2, then 2., then 2.5; each step has to be accepted for 2.5 to be
        // recorded.
        compose.onNodeWithText("确认退货").performSemanticsAction(SemanticsActions.OnClick)

        assertEquals(2.5, recorded!!.returnRecords.single().items.single().quantity, 0.0)
    }
}
