/*
 * Seeds a pesticide product with stock 5 in ProductRepository and opens ProductStockInDialog for
 * it. A first confirm with only a quantity must neither call onStockInSuccess nor create a
 * purchase batch. After a supplier name and phone are added, the confirm records one batch in
 * PurchaseBatchRepository and raises the product's stock in ProductRepository.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProductStockInDialogTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun stockInNeedsASupplierThenRecordsABatchAndRaisesTheStock() {
        ProductRepository.addProduct(
            Product(id = "p9", name = "吡虫啉", description = "", price = 25.0, unit = "瓶", category = ProductCategory.PESTICIDE, stock = 5),
            queueForSync = false
        )
        // Null until onStockInSuccess fires, so a missing call cannot pass as a stale stock value.
        var newStock: Int? = null
        compose.setContent {
            ProductStockInDialog("p9", "吡虫啉", "瓶", 5, onDismiss = {}, onStockInSuccess = { newStock = it })
        }
        // The field is matched by its label text together with a set-text action, which keeps the
        // match off the plain confirm text.
        compose.onNode(hasSetTextAction() and hasText("入库数量")).performTextInput("12")
        // Matches the non-editable node reading 入库 while keeping off the quantity field and its
        // label; the same matcher is reused for the second confirm.
        compose.onNode(hasText("入库") and !hasSetTextAction() and !hasText("入库数量")).performSemanticsAction(SemanticsActions.OnClick)
        // Without a supplier the confirm neither reports a stock nor stores a batch.
        assertNull(newStock)
        assertEquals(emptyList<Any>(), PurchaseBatchRepository.getBatchesByProductId("p9"))

        compose.onNode(hasSetTextAction() and hasText("供应商")).performTextInput("丰收农资")
        compose.onNode(hasSetTextAction() and hasText("Supplier Phone Number")).performTextInput("13900001111")
        compose.onNode(hasText("入库") and !hasSetTextAction() and !hasText("入库数量")).performSemanticsAction(SemanticsActions.OnClick)

        val batch = PurchaseBatchRepository.getBatchesByProductId("p9").single()
        // A new batch starts with its remaining quantity equal to the quantity received, 12 and
        // 12.
        assertEquals(listOf(12, 12), listOf(batch.quantity, batch.remainingQuantity))
        assertEquals("丰收农资", batch.supplierName)
        // The new stock is the old 5 plus 12 = 17, both as reported to the callback and as stored
        // on the product.
        assertEquals(17, newStock)
        assertEquals(17, ProductRepository.getProductById("p9")?.stock)
    }
}
