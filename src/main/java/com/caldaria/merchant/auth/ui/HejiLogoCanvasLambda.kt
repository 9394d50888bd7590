/*
 * Wraps drawHejiLogo as a (DrawScope) -> Unit object, passing every call straight through.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

internal object HejiLogoCanvasLambda : kotlin.jvm.functions.Function1<DrawScope, Unit> {
    override fun invoke(drawScope: DrawScope) {
        drawHejiLogo(drawScope)
    }
}
