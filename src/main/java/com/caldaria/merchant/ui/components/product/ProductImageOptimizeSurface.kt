/*
 * Lays out the image optimization card inside a constrained box and sizes it from the box's
 * available width and height. All dialog state goes straight through to
 * ProductImageOptimizeContent. The state holders are passed by reference, so the content reads and
 * writes the same optimizing flag, result, error message and refresh key that the caller supplied.
 */
package com.caldaria.merchant.ui.components.product

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.ProductImageOptimizer

@Composable
private fun BoxWithConstraintsScope.ProductImageOptimizeSurface(
    colors: AppColors,
    onDismiss: () -> Unit,
    isOptimizing: MutableState<Boolean>,
    sourceUri: Uri,
    result: MutableState<ProductImageOptimizer.ProductImageOptimizationResult?>,
    errorMessage: MutableState<String?>,
    refreshKey: MutableIntState,
    onApply: (Uri) -> Unit,
    context: Context,
) {
    // Compact layout below 420dp of available width
    val isNarrow = maxWidth < 420.dp

    // The card's height is capped at the box height minus 32dp, so a 700dp box allows a card of at
    // most 668dp.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = maxHeight - 32.dp),
        shape = RoundedCornerShape(30.dp),
        color = colors.cardBackground,
        shadowElevation = 18.dp,
    ) {
        // With a maxWidth of 400dp the layout is narrow; at 420dp or more it is not.
        ProductImageOptimizeContent(
            colors = colors,
            isNarrow = isNarrow,
            onDismiss = onDismiss,
            isOptimizing = isOptimizing,
            sourceUri = sourceUri,
            result = result,
            errorMessage = errorMessage,
            refreshKey = refreshKey,
            onApply = onApply,
            context = context,
        )
    }
}
