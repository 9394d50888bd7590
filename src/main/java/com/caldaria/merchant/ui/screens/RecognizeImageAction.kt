/*
 * Runs AI recognition on the chosen image and loads the results into the editable import rows. It
 * exits at once when no image URI is set, leaving every state untouched. Otherwise it raises the
 * recognizing flag and clears any old error before the coroutine starts.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.service.CustomerAiRecognitionService
import com.caldaria.merchant.utils.appString

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RecognizeImageAction(
    private val scope: CoroutineScope,
    private val imageUriState: MutableState<Uri?>,
    private val recognizingState: MutableState<Boolean>,
    private val recognitionErrorState: MutableState<String?>,
    private val context: Context,
    private val rows: SnapshotStateList<CustomerImportRow>,
    private val existingCustomers: List<Customer>,
) : () -> Unit {
    override fun invoke() {
        val uri = getImageUri(imageUriState) ?: return
        setRecognizing(recognizingState, true)
        setRecognitionError(recognitionErrorState, null)
        scope.launch {
            val result = CustomerAiRecognitionService.recognize(context, uri)
            // On success, the old rows are cleared first, so the list holds only this image's
            // drafts. Each draft is converted against the existing customers.
            result.onSuccess { drafts ->
                rows.clear()
                rows.addAll(drafts.map { it.toImportRow(existingCustomers) })
            }
            // A failure without a message falls back to the no-result string.
            result.onFailure { setRecognitionError(recognitionErrorState, it.message ?: appString(R.string.customer_ai_no_result)) }
            // The flag is lowered after either outcome, so the button leaves its spinner state.
            setRecognizing(recognizingState, false)
        }
    }
}
