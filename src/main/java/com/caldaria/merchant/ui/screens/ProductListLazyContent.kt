/*
 * Emits the product list rows into a lazy list, and the class itself is the content lambda the
 * list takes. It picks a tablet card or a phone card for each row. Rows are keyed by product id,
 * so ids in filteredProducts must be unique. Cards do not act directly. They write into the
 * MutableState holders shared with the screen, which drive selection, loading and the stock
 * dialog.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.caldaria.merchant.data.model.Product

/**
 * LazyList content emitter for the filtered product list, keyed by product id.
 */
internal class ProductListLazyContent(
    private val filteredProducts: List<Product>,
    private val isTablet: Boolean,
    private val isLandscape: Boolean,
    private val navController: NavController,
    private val selectedTabletProduct: MutableState<Product?>,
    private val isLoading: MutableState<Boolean>,
    private val products: MutableState<List<Product>>,
    private val selectedStockProduct: MutableState<Product?>,
    private val stockDialogInbound: MutableState<Boolean>,
    private val showStockOperationDialog: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // count and key both index into the same filteredProducts list held by this instance. A
        // duplicate id here makes the lazy list reject the keys at runtime.
        scope.items(
            count = filteredProducts.size,
            key = { index ->
                filteredProducts[index].id
            },
            itemContent = { index ->
                val product = filteredProducts[index]
                if (isTablet && isLandscape) {
                    // Only tablets in landscape use this card. It receives the selection, loading
                    // and list states rather than callbacks.
                    TabletProductCard(
                        product = product,
                        index = index,
                        selectedTabletProduct = selectedTabletProduct,
                        isLoading = isLoading,
                        products = products
                    )
                } else {
                    // Shading alternates by position: index 0 and 2 are even, and index 1 is odd.
                    val isEven = index % 2 == 0

                    // A stock click stores the product and direction first, and then sets the show
                    // flag. A simple click navigates to the edit route built from the product id.
                    NativePhoneProductCard(
                        product = product,
                        isEven = isEven,
                        navController = navController,
                        onStockClick = { prod, inbound ->
                            selectedStockProduct.value = prod
                            stockDialogInbound.value = inbound
                            showStockOperationDialog.value = true
                        },
                        onSimpleClick = { prod ->
                            val productId = prod.id
                            navController.navigate("product_edit/$productId")
                        }
                    )

                }
            }
        )
    }
}
