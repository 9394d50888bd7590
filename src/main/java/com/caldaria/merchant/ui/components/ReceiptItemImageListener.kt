/*
 * Coil image request listener that copies one receipt photo's load lifecycle into three shared
 * Compose state flags and logs each stage with the receipt id. Start sets loading unless a retry
 * is under way; success and error both clear loading and retry, and differ only in the error flag;
 * cancel changes nothing.
 */
package com.caldaria.merchant.ui.components

import android.util.Log
import androidx.compose.runtime.MutableState
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.caldaria.merchant.data.model.PaperReceipt

/**
 * Output: image listener callbacks that update visible loading and error states.
 * Pos: UI component support for paper receipt photos.
 */
class ReceiptItemImageListener(
    private val receipt: PaperReceipt,
    private val previewModel: Any?,
    private val isRetrying: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val hasError: MutableState<Boolean>
) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) {
        // While retrying, loading and error are left untouched on start; only onSuccess and
        // onError reset isRetrying.
        if (!isRetrying.value) {
            isLoading.value = true
            hasError.value = false
        }
        Log.d("PaperReceiptViewer", "开始加载图片: ${receipt.id}, model=$previewModel")
    }

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        isLoading.value = false
        hasError.value = false
        isRetrying.value = false
        
        val drawable = result.drawable
        Log.d("PaperReceiptViewer", "图片加载成功: ${receipt.id}, 尺寸: ${drawable.intrinsicWidth}x${drawable.intrinsicHeight}")
    }

    override fun onError(request: ImageRequest, result: ErrorResult) {
        isLoading.value = false
        hasError.value = true
        isRetrying.value = false

        Log.e("PaperReceiptViewer", "图片加载失败: ${receipt.id}, model=$previewModel", result.throwable)
    }

    /**
     * Cancellation leaves every flag as it was, so isLoading can stay true.
     */
    override fun onCancel(request: ImageRequest) {
    }
}
