/*
 * Dismisses the delete dialog without deleting anything; its one action writes false to the
 * visibility state it was given.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class ProductListItemHideDeleteDialog(
    private val showDeleteDialogState: MutableState<Boolean>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        showDeleteDialogState.value = false
    }
}
