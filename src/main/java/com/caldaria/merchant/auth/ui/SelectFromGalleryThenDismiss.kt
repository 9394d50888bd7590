/*
 * Runs the gallery-selection callback and then the dismiss callback, in that order, each time it
 * is invoked.
 */
package com.caldaria.merchant.auth.ui

private class SelectFromGalleryThenDismiss(
    private val onSelectFromGallery: () -> Unit,
    private val onDismiss: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onSelectFromGallery()
        onDismiss()
    }
}
