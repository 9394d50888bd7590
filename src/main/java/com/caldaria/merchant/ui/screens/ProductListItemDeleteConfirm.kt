/*
 * Runs the delete callback, then closes the dialog by clearing the shared flag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class ProductListItemDeleteConfirm(
    private val onDelete: Function0<Unit>,
    private val showDeleteDialogState: MutableState<Boolean>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        onDelete()
        // Skipped if onDelete throws, which leaves the dialog open.
        showDeleteDialogState.value = false
    }
}
