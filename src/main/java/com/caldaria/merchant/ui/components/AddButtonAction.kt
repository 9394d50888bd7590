/*
 * Validates the add-product form and, if it passes, creates a product in the background after a
 * subscription limit check. Field values come from the Compose states through the read helpers.
 * Each failed rule shows a short toast and returns before any coroutine starts. A limit refusal
 * stores the checker's message and raises the dialog flag instead of creating anything.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.utils.SubscriptionLimitChecker
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AddButtonAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val nameState: MutableState<String>,
    private val priceState: MutableState<String>,
    private val stockState: MutableState<String>,
    private val unitState: MutableState<String>,
    private val subscriptionLimitChecker: SubscriptionLimitChecker,
    private val limitMessageState: MutableState<String>,
    private val showLimitDialogState: MutableState<Boolean>,
    private val selectedCategoryState: MutableState<ProductCategory>,
    private val onProductAdded: (Product) -> Unit
) : () -> Unit {
    /**
     * Implementing () -> Unit lets an instance be passed directly wherever a click lambda is
     * expected.
     */
    override fun invoke() = validateAndAdd()

    /**
     * The checks run in the order name, price, stock, unit, so only the first failing field is
     * reported.
     */
    fun validateAndAdd() {
        val name = readName(nameState)
        // Text that does not parse, such as "" or ".", becomes null and is rejected below together
        // with zero and negative prices.
        val price = readPrice(priceState).toDoubleOrNull()
        // Stock parses as an Int, so "1.5" becomes null and is rejected, while "0" passes because
        // only negative values are refused.
        val stock = readStock(stockState).toIntOrNull()
        val unit = readUnit(unitState)

        if (name.isBlank()) {
            Toast.makeText(context, appString(R.string.enter_product_name), Toast.LENGTH_SHORT).show()
            return
        }

        if (price == null || price <= 0) {
            Toast.makeText(context, appString(R.string.enter_valid_price_error), Toast.LENGTH_SHORT).show()
            return
        }

        if (stock == null || stock < 0) {
            Toast.makeText(context, appString(R.string.auto_l10n_1f8fb177c130), Toast.LENGTH_SHORT).show()
            return
        }

        if (unit.isBlank()) {
            Toast.makeText(context, appString(R.string.auto_l10n_c3d7ef42a789), Toast.LENGTH_SHORT).show()
            return
        }

        scope.launch {
            try {
                // The result carries both the verdict and a message, which is used only on the
                // refusal path.
                val canCreate = subscriptionLimitChecker.checkCanCreateProduct(null, null, context)
                if (canCreate.canCreate) {
                    // Name, unit and category are read again from state at creation time
                    val product = ProductRepository.createProduct(
                        name = readName(nameState),
                        price = price,
                        unit = readUnit(unitState),
                        category = readCategory(selectedCategoryState),
                        stock = stock.toDouble(),
                        description = readName(nameState)
                    )
                    // The callback and toast are switched to the main dispatcher because the
                    // coroutine may run on another thread.
                    withContext(Dispatchers.Main) {
                        onProductAdded(product)
                        Toast.makeText(context, appString(R.string.inv_product_added), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        writeLimitMessage(limitMessageState, canCreate.message)
                        writeShowLimitDialog(showLimitDialogState, true)
                    }
                }
            } catch (error: Exception) {
                // Exceptions from both the check and the creation end up here, so a failure shows
                // a toast instead of escaping the coroutine.
                Log.e("AddProductDialog", "订阅限制检查或创建商品异常", error)
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        context,
                        appString(R.string.auto_l10n_2139ab0000d9, error.message),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
