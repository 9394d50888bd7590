/*
 * Save callback that reads every edit field's current state at the moment of the tap and passes
 * the plain values to saveProduct, along with onSaved. It holds MutableState objects rather than
 * values, so the snapshot is taken when invoke runs, not when the object is built. Only isEditing
 * and context are fixed at construction.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory

private class ProductEditSaveAction(
        private val isEditing: Boolean,
        private val context: Context,
        private val price: MutableState<String>,
        private val stock: MutableState<String>,
        private val product: MutableState<Product?>,
        private val originalOrderStock: MutableState<Int>,
        private val originalStock: MutableState<Int>,
        private val name: MutableState<String>,
        private val description: MutableState<String>,
        private val category: MutableState<ProductCategory>,
        private val unit: MutableState<String>,
        private val isPopular: MutableState<Boolean>,
        private val productCode: MutableState<String>,
        private val specification: MutableState<String>,
        private val weight: MutableState<String>,
        private val imageUri: MutableState<Uri?>,
        private val costPrice: MutableState<String>,
        private val onSaved: () -> Unit,
    ) : () -> Unit {
        /**
         * originalStock is passed before originalOrderStock, the reverse of the constructor order,
         * so any reordering must follow saveProduct's parameter list.
         */
        override fun invoke() = saveProduct(isEditing, context, price.value, stock.value, product.value, originalStock.value, originalOrderStock.value, name.value, description.value, category.value, unit.value, isPopular.value, productCode.value, specification.value, weight.value, imageUri.value, costPrice.value, onSaved)
    }
