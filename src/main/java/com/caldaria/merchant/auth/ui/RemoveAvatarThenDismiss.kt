/*
 * Runs the remove-avatar callback and then the dismiss callback, in that order, on each
 * invocation.
 */
package com.caldaria.merchant.auth.ui

private class RemoveAvatarThenDismiss(
    private val onRemoveAvatar: () -> Unit,
    private val onDismiss: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onRemoveAvatar()
        onDismiss()
    }
}
