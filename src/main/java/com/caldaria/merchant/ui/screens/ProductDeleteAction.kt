/*
 * Delete handler: asks ProductRepository to delete a product by id and reports the outcome with a
 * short toast using the injected messages.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.repository.ProductRepository

/** 商品删除按钮 onClick */
private class ProductDeleteAction(
    private val context: Context,
    private val deletedMsg: String,
    private val deleteFailMsg: String,
    private val refreshTrigger: MutableState<Int>
) : (String) -> Unit {
    override fun invoke(productId: String) {
        val success = ProductRepository.deleteProduct(productId)
        // Only a successful delete increments refreshTrigger, so observers of the counter see no
        // change after a failure.
        if (success) {
            refreshTrigger.value += 1
            Toast.makeText(context, deletedMsg, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, deleteFailMsg, Toast.LENGTH_SHORT).show()
        }
    }
}
