/*
 * Manages warehouses as a signed-in owner, through the main navigation graph. The first test adds
 * three warehouses in the warehouse dialog, drags one up the list, and makes another the default.
 * It then transfers stock from the product page. The second test seeds a stock-in and a stock-out
 * in the repository, reverses the stock-out from the history, and then transfers. Checks poll
 * WarehouseRepository and WarehouseApiService until the server and local copies agree.
 */
package com.caldaria.merchant.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.caldaria.merchant.AppScreen
import com.caldaria.merchant.R
import com.caldaria.merchant.TestApp
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.api.WarehouseApiService
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.WarehouseRepository
import com.caldaria.merchant.openOnOwnClock
import com.caldaria.merchant.ui.navigation.mainNavGraph
import com.caldaria.merchant.ui.theme.CaldaRiaTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Warehouses from the stock screen's warehouse dialog and a transfer from the product page, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w392dp-h1400dp")
class WarehouseJobsTest {
    /**
     * The compose rule has the default order and the sign-in rule order 1. In JUnit 4 the lower
     * order is the outer rule, so sign-in runs inside the compose rule's setup and teardown.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule(order = 1)
    val signedIn = TestApp.SignedIn("13800000152")
    /**
     * Read through the rule on each use.
     */
    private val server get() = signedIn.server
    /**
     * Set when setContent first composes.
     */
    private lateinit var nav: NavHostController

    @Test
    fun warehousesAreCreatedReorderedAndMadeDefaultAndStockIsTransferred() {
        val product = ProductRepository.createProduct("复合肥", 120.0, "袋", ProductCategory.FERTILIZER, 0.0)
        // The product must reach the server before the screens use it.
        check(runBlocking { ApiSyncService.syncSingleProduct(ProductRepository.getProductById(product.id)!!) }.success)
        compose.setContent {
            CaldaRiaTheme {
                nav = rememberNavController()
                // Starts at the stock screen, which offers the warehouse dialog.
                NavHost(nav, startDestination = "stock_management") { mainNavGraph(nav) }
            }
        }
        // Lets the screen compose before its title is searched for.
        settle()
        compose.onNodeWithText(string(R.string.warehouse_management_title)).performClick()
        // Each warehouse is created through the editor, one at a time.
        for ((name, address) in listOf("东库" to "东村", "西库" to "西村", "南库" to "南村")) {
            compose.onNodeWithText(string(R.string.warehouse_add)).performScrollTo().performClick()
            // The field is picked by its label text and its text input, so the label's plain text
            // node is not chosen.
            compose.onNode(hasSetTextAction() and hasText(string(R.string.warehouse_name_required))).performTextInput(name)
            compose.onNode(hasSetTextAction() and hasText(string(R.string.warehouse_address_required))).performTextInput(address)
            compose.onNodeWithText(string(R.string.save)).performClick()
            // Waits for the saved warehouse to appear locally before the next one is started.
            until { WarehouseRepository.warehouses.value.any { it.name == name } }
            // The editor (titled like the add button) closes once the save has come back.
            until { compose.onAllNodesWithText(string(R.string.warehouse_add)).fetchSemanticsNodes().size == 1 }
        }
        // Warehouses are listed in the order they were created.
        assertEquals(listOf("东库", "西库", "南库"), names())
        // The first warehouse created is expected to be the only default.
        assertEquals("东库", WarehouseRepository.warehouses.value.single { it.isDefault }.name)

        // 南库 is held by its drag handle (the row's last untitled group) and dragged up past 西库.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.IsTraversalGroup, true) and hasAnySibling(hasText("南库")))
            .onLast().performScrollTo().performTouchInput {
                // The pointer presses the center of the handle found above.
                down(center)
                // The pointer stays down for one second of event time before any move.
                advanceEventTime(1_000)
                // Ten moves of 15 dp each lift the handle 150 dp.
                repeat(10) { moveBy(Offset(0f, -15.dp.toPx())) }
                // Releasing ends the drag and lets the new order be saved.
                up()
            }
        // The server's order changes first; the local list is checked next.
        until { runBlocking { WarehouseApiService.listWarehouses() }.getOrThrow().map { it.name } == listOf("东库", "南库", "西库") }
        until { names() == listOf("东库", "南库", "西库") }

        // This targets the clickable control in 西库's row that is not its disable button.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("西库")) and !hasText(string(R.string.warehouse_disable)))
            .onFirst().performClick()
        // Only one warehouse may be the default, so the check below expects exactly one.
        compose.onNodeWithText(string(R.string.warehouse_set_default)).performClick()
        until { WarehouseRepository.warehouses.value.singleOrNull { it.isDefault }?.name == "西库" }
        // Made without remarks, the rows show none, and making one the default saves none back.
        assertEquals(0, compose.onAllNodesWithText("null", substring = true).fetchSemanticsNodes().size)
        // All three warehouses still have a null remark on the server.
        assertEquals(listOf(null, null, null), runBlocking { WarehouseApiService.listWarehouses() }.getOrThrow().map { it.remark })

        // 西库, now the default, holds the stock; the transfer takes it from there to the next warehouse.
        val west = WarehouseRepository.warehouses.value.single { it.name == "西库" }.id
        // 东库 receives the transferred stock.
        val east = WarehouseRepository.warehouses.value.single { it.name == "东库" }.id
        // Puts 10 units into 西库 as a purchase, with a supplier and a unit cost.
        runBlocking { WarehouseRepository.adjustStockBlocking(west, product.id, 10, "采购入库", "", "店主", "w-op1", supplierName = "丰收农资", unitCost = 100.0) }
        until { stock(west, product.id) == 10 }
        // The transfer toasts after its network call, so the product page runs on the main thread's own clock, as in the app.
        val page = openOnOwnClock { val pageNav = rememberNavController(); NavHost(pageNav, "product_detail/${product.id}") { mainNavGraph(pageNav) } }
        // The product page runs on its own clock, so it is driven through AppScreen, not the
        // compose rule.
        AppScreen.click(page, string(R.string.warehouse_action_transfer))
        // The quantity field's label is the format string filled with the product's unit.
        AppScreen.type(page, compose.activity.getString(R.string.warehouse_quantity_with_unit_format, "袋"), "4")
        AppScreen.click(page, string(R.string.confirm_transfer))
        // 10 − 4 = 6 stays in 西库, and 4 arrive in 东库.
        until { stock(west, product.id) == 6 && stock(east, product.id) == 4 }
    }

    @Test
    fun aTransferRightAfterAReversalFromTheHistoryGoesThrough() {
        val product = ProductRepository.createProduct("复合肥", 120.0, "袋", ProductCategory.FERTILIZER, 0.0)
        check(runBlocking { ApiSyncService.syncSingleProduct(ProductRepository.getProductById(product.id)!!) }.success)
        // Both warehouses are created and stocked here, through the repository.
        val (east, west) = runBlocking {
            WarehouseRepository.create("东库", "东村", "").getOrThrow()
            WarehouseRepository.create("西库", "西村", "").getOrThrow()
            val (east, west) = listOf("东库", "西库").map { name -> WarehouseRepository.warehouses.value.single { it.name == name }.id }
            // 10 units in, then 7 out, leaving 3 in 东库. A pull follows each step, so the local
            // stocks reflect the server.
            WarehouseRepository.adjustStockBlocking(east, product.id, 10, "采购入库", "", "店主", "${product.id}-in")
            ApiSyncService.pullAllData()
            WarehouseRepository.adjustStockBlocking(east, product.id, -7, "销售出库", "", "店主", "${product.id}-out")
            ApiSyncService.pullAllData()
            east to west
        }
        val page = openOnOwnClock { val pageNav = rememberNavController(); NavHost(pageNav, "product_detail/${product.id}") { mainNavGraph(pageNav) } }
        // Selects the stock-out record in the page's history by its quantity and unit.
        AppScreen.click(page, "-7 袋")
        AppScreen.click(page, string(R.string.action_delete))
        // The reversal's confirmation shows the record's quantity with its unit once.
        assertEquals(listOf<String>(), AppScreen.texts(page).filter { it.contains("袋 袋") })
        // Confirms the reversal.
        AppScreen.click(page, string(R.string.ok))
        // The reversal reloads the warehouse stock the transfer starts from.
        until { stock(east, product.id) == 10 }

        AppScreen.click(page, string(R.string.warehouse_action_transfer))
        AppScreen.type(page, compose.activity.getString(R.string.warehouse_quantity_with_unit_format, "袋"), "2")
        AppScreen.click(page, string(R.string.confirm_transfer))
        // 10 − 2 = 8 remain, and 2 arrive in 西库.
        until { stock(east, product.id) == 8 && stock(west, product.id) == 2 }
    }

    /**
     * Names in the repository's list order.
     */
    private fun names() = WarehouseRepository.warehouses.value.map { it.name }

    /**
     * A warehouse with no row for the product counts as 0.
     */
    private fun stock(warehouseId: String, productId: String) =
        WarehouseRepository.stocks.value.firstOrNull { it.warehouseId == warehouseId && it.productId == productId }?.stock ?: 0

    /**
     * Strings come from the activity, so they follow its configuration.
     */
    private fun string(id: Int) = compose.activity.getString(id)

    /**
     * Runs pending compose work before the next lookup.
     */
    private fun settle() = AppScreen.settle(compose)

    /**
     * Polls through AppScreen.until, together with the compose rule.
     */
    private fun until(done: () -> Boolean) = AppScreen.until(compose, done)
}
