/*
 * A callable that empties the shared stroke list, wiping every stroke the signature canvas draws.
 */
package com.caldaria.merchant.ui.screens.delivery

internal class ClearSignatureStrokes(private val strokes: androidx.compose.runtime.snapshots.SnapshotStateList<androidx.compose.runtime.snapshots.SnapshotStateList<androidx.compose.ui.geometry.Offset>>) : () -> Unit {
    override fun invoke() {
        strokes.clear()
    }
}
