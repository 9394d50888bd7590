/*
 * Wraps another Painter so that any alpha or color filter a caller requests is swallowed and the
 * source is drawn opaque and untinted.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

/**
 * A Painter wrapper that always draws with no tint and full alpha.
 */
internal class UntintedPainter(
    private val source: Painter,
) : Painter() {
    override val intrinsicSize: Size get() = source.intrinsicSize

    /**
     * Returning true tells Painter the alpha was handled, so it is never applied, even through a
     * layer.
     */
    protected override fun applyAlpha(alpha: Float): Boolean = true

    protected override fun applyColorFilter(colorFilter: ColorFilter?): Boolean = true

    protected override fun DrawScope.onDraw() {
        // Passes this scope's size, so the source is drawn to fill the bounds given to the
        // wrapper.
        with(source) { draw(size = size, alpha = 1f, colorFilter = null) }
    }
}
