/*
 * Runs once the product selection dialog is confirmed. It closes the dialog, then prints the
 * chosen products or shares them as a PDF, depending on the pending output action. The work runs
 * in a coroutine on the given scope. Each branch catches thrown errors and reports them in a long
 * toast that carries the error message.
 */
package com.caldaria.merchant.ui.screens

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.ui.util.PrintHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 商品选择完成后按输出动作执行打印或分享的方法对象。
 */
internal class ProductListSelectionConfirmAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val showProductSelectionDialog: MutableState<Boolean>,
    private val pendingProductOutputAction: MutableState<ProductListOutputAction?>,
    private val productWechatUnavailable: String
) : (List<Product>, Boolean) -> Unit {
    override fun invoke(selectedProducts: List<Product>, largeImageLayout: Boolean) {
        showProductSelectionDialog.value = false
        // Printing and sharing need an Activity. With any other Context the call returns silently,
        // after the dialog has already been closed.
        val activity = context as? Activity ?: return
        scope.launch {
            // The pending action is read inside the coroutine, not at call time. A null or any
            // other value does nothing.
            when (pendingProductOutputAction.value) {
                ProductListOutputAction.PRINT -> {
                    // A thrown error shows the print failure text, with an empty detail when the
                    // error has no message.
                    runCatching {
                        PrintHelper(activity).printProductList(
                            selectedProducts = selectedProducts,
                            largeImageLayout = largeImageLayout
                        )
                    }.onFailure { error ->
                        Toast.makeText(
                            context,
                            context.getString(R.string.product_list_print_failed, error.message.orEmpty()),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                ProductListOutputAction.SHARE_WECHAT -> {
                    // A false result shows productWechatUnavailable. A thrown error shows the PDF
                    // failure text instead, with an empty detail if it has no message.
                    runCatching {
                        PrintHelper(activity).shareProductListPdf(
                            selectedProducts = selectedProducts,
                            preferredPackageName = "com.tencent.mm",
                            largeImageLayout = largeImageLayout
                        )
                    }.onSuccess { shared ->
                        if (!shared) Toast.makeText(context, productWechatUnavailable, Toast.LENGTH_LONG).show()
                    }.onFailure { error ->
                        Toast.makeText(
                            context,
                            context.getString(R.string.product_list_pdf_failed, error.message.orEmpty()),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                else -> Unit
            }
        }
    }
}
