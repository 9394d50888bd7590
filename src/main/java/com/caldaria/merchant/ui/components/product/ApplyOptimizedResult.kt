/*
 * Callable handler that hands the optimized image URI from the shared result state to onApply,
 * then shows a short confirmation toast.
 */
package com.caldaria.merchant.ui.components.product

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.ProductImageOptimizer
import com.caldaria.merchant.utils.appString

private class ApplyOptimizedResult(
    private val onApply: (Uri) -> Unit,
    private val context: Context,
    private val result: MutableState<ProductImageOptimizer.ProductImageOptimizationResult?>
) : () -> Unit {
    override fun invoke() {
        // The state is read at invoke time, so the latest result counts; a null result or a null
        // URI skips both steps.
        result.value?.optimizedUri?.let {
            onApply(it)
            Toast.makeText(context, appString(R.string.auto_l10n_2b647241b894), Toast.LENGTH_SHORT).show()
        }
    }
}
