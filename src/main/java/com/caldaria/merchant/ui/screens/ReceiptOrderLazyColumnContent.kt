/*
 * Supplies the content of the receipt order screen's lazy list as a function over LazyListScope.
 * Rows are added in a fixed order: header, image, an optional recognition error, customer, order
 * info, draft actions, an optional empty hint, one keyed row per draft line, then totals and note
 * only when lines exist. The conditional rows depend on state values read while this runs.
 * lineTotal and totalDifference are plain numbers fixed at construction, so current totals need a
 * new instance.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.PaymentMethod
import com.caldaria.merchant.ui.theme.AppColors

/**
 * The state holders are handed on to the section composables unchanged, so those sections read and
 * write the same MutableState objects passed in here, and draftLines is shared with the header,
 * actions and line rows.
 */
private class ReceiptOrderLazyColumnContent(
    private val draftLines: SnapshotStateList<ReceiptDraftLine>,
    private val colors: AppColors,
    private val selectedImageUri: MutableState<Uri?>,
    private val isRecognizing: MutableState<Boolean>,
    private val showImageSourceDialog: MutableState<Boolean>,
    private val showZoomViewer: MutableState<Boolean>,
    private val recognitionError: MutableState<String?>,
    private val customerName: MutableState<String?>,
    private val customerPhone: MutableState<String?>,
    private val customerAddress: MutableState<String?>,
    private val selectedCustomer: MutableState<Customer?>,
    private val showCustomerSelection: MutableState<Boolean>,
    private val orderTimeMillis: MutableState<Long?>,
    private val dateWasRecognized: MutableState<Boolean>,
    private val recognizedTotalText: MutableState<String>,
    private val paidAmountText: MutableState<String>,
    private val paymentMethod: MutableState<PaymentMethod>,
    private val context: Context,
    private val lineTotal: Double,
    private val totalDifference: Double,
    private val note: MutableState<String>
) : Function1<LazyListScope, Unit> {
    /**
     * The scope parameter becomes the receiver of run, so the item and items calls below add
     * entries to it in the order they appear.
     */
    override fun invoke(LazyColumn: LazyListScope) = LazyColumn.run {
            // This is only an alias of draftLines, not a copy, so the header, the actions and the
            // line rows all see one list.
            val receiptLines = draftLines

            item { ReceiptHeaderSection(draftLines = receiptLines, colors = colors) }

            item {
                ReceiptImageSection(
                    colors = colors,
                    selectedImageUri = selectedImageUri,
                    isRecognizing = isRecognizing,
                    showImageSourceDialog = showImageSourceDialog,
                    showZoomViewer = showZoomViewer
                )
            }

            // A null error adds no row at all, while a non-null message adds one row between the
            // image and customer sections.
            recognitionError.value?.let { error ->
                item {
                    RecognitionErrorSection(
                        colors = colors,
                        error = error
                    )
                }
            }

            item {
                CustomerSection(
                    colors = colors,
                    customerName = customerName,
                    customerPhone = customerPhone,
                    customerAddress = customerAddress,
                    selectedCustomer = selectedCustomer,
                    showCustomerSelection = showCustomerSelection
                )
            }

            item {
                OrderInfoSection(
                    colors = colors,
                    orderTimeMillis = orderTimeMillis,
                    dateWasRecognized = dateWasRecognized,
                    recognizedTotalText = recognizedTotalText,
                    paidAmountText = paidAmountText,
                    paymentMethod = paymentMethod,
                    context = context
                )
            }

            item {
                DraftActionsSection(
                    colors = colors,
                    draftLines = receiptLines
                )
            }

            // Hint only when nothing was recognized and no recognition is running
            if (receiptLines.isEmpty() && !isRecognizing.value) {
                item {
                    EmptyDraftHint(colors = colors)
                }
            }

            // Keys use line.id, so a row's state follows its line when lines are removed or
            // reordered; ids must be unique, because LazyColumn rejects duplicate keys.
            items(
                items = receiptLines,
                key = { line -> line.id },
            ) { line ->
                DraftLineItemContent(
                    line = line,
                    colors = colors,
                    draftLines = receiptLines
                )

            }

            // With an empty draft, neither the totals nor the note field is shown, even if note
            // already holds text.
            if (receiptLines.isNotEmpty()) {
                item {
                    TotalsSection(
                        lineTotal = lineTotal,
                        totalDifference = totalDifference,
                        colors = colors,
                        recognizedTotalText = recognizedTotalText
                    )
                }

                item { NoteSection(colors = colors, note = note) }
            }

        }
}
