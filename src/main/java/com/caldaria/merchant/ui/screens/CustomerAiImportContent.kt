/*
 * Drives the two-phase screen for turning a photo into customer records: while the shared rows
 * list is empty it shows the image preview or a source guide, camera and gallery buttons and a
 * scan button. Once rows exist it shows a review summary, the row list and a footer with deselect
 * and import buttons. Every piece of state (rows, flags, image, error) lives in holders passed in
 * from the caller, so writes made by the capture, recognition and import helpers recompose this
 * content. The scan button stays disabled until an image URI is set.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope

/**
 * Holds only references supplied by the caller and keeps no state of its own, so recreating it
 * loses nothing; rows, the flags and the URIs must be the same instances the helpers and launchers
 * write to.
 */
private class CustomerAiImportContent(
    private val rows: androidx.compose.runtime.snapshots.SnapshotStateList<CustomerImportRow>,
    private val onDismiss: () -> Unit,
    private val colors: AppColors,
    private val recognizing: MutableState<Boolean>,
    private val importing: MutableState<Boolean>,
    private val imageUri: MutableState<Uri?>,
    private val recognitionError: MutableState<String?>,
    private val context: Context,
    private val cameraLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraUri: MutableState<Uri?>,
    private val showCameraPurpose: MutableState<Boolean>,
    private val galleryLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>,
    private val scope: CoroutineScope,
    private val existingCustomers: List<Customer>,
    private val onImported: (imported: Int, skipped: Int) -> Unit,
) {
    /**
     * Chooses the phase from rows on each recomposition; the capture branch exits early, so the
     * review layout below is reached only when at least one row exists.
     */
    @Composable
    fun ColumnScope.Render() {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            // The third argument is true only while neither recognition nor import is running.
            CustomerAiImportHeader(rows.size, onDismiss, !recognizing.value && !importing.value)

            // An empty list means nothing has been recognized yet (or every row was removed), so
            // the capture phase is shown.
            if (rows.isEmpty()) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(horizontal = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Read once so the preview and the scan button's enabled state use the same
                    // URI within one composition.
                    val uri = imageUri.value
                    if (uri != null) {
                        AsyncImage(
                            model = uri,
                            contentDescription = appString(R.string.customer_ai_image_preview),
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(210.dp)
                                .clip(RoundedCornerShape(18.dp))
                                .background(colors.surfaceBackground),
                            contentScale = ContentScale.Fit,
                        )
                    } else {
                        CustomerAiSourceGuide()
                    }

                    // Shown independently of the preview, so a failed scan keeps the chosen image
                    // visible alongside the message.
                    val error = recognitionError.value
                    if (error != null) {
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = colors.error.copy(0.08f),
                            border = BorderStroke(1.dp, colors.error.copy(0.18f)),
                        ) { ErrorMessageContent(error, colors) }
                    }

                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        OutlinedButton(
                            onClick = {
                                startCameraCapture(
                                    context = context,
                                    cameraLauncher = cameraLauncher,
                                    cameraUri = cameraUri,
                                    showCameraPurpose = showCameraPurpose,
                                )
                            },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(14.dp),
                        ) {
                            CustomerAiImportLabel1()
                        }
                        OutlinedButton(
                            onClick = { pickFromGallery(galleryLauncher) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(14.dp),
                        ) { CustomerAiImportLabel2() }
                    }

                    // Enabled only with an image selected and no scan in flight, which blocks
                    // double submission while recognizing is true.
                    Button(
                        onClick = {
                            recognizeImage(scope, imageUri, recognizing, recognitionError, context, rows, existingCustomers)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = uri != null && !recognizing.value,
                        shape = RoundedCornerShape(15.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 13.dp),
                    ) { CustomerAiImportScanLabel(recognizing) }
                }
                // Column is an inline function, so this return leaves Render itself rather than
                // only the lambda, skipping the review layout.
                return
            }

            // Rows with a name and no match among existing customers are the only importable ones
            val importableCount = rows.count { it.selected && it.name.isNotBlank() && duplicateKind(it, existingCustomers) == null }
            // Counts duplicates whatever their name or selection, so a blank-named row that
            // matches an existing customer is still counted here.
            val duplicateCount = rows.count { duplicateKind(it, existingCustomers) != null }
            // Rows that could be imported if selected. For example, 5 rows with 1 blank name, 1
            // duplicate and 2 of the remaining 3 selected give validCount 3, importableCount 2 and
            // duplicateCount 1.
            val validCount = rows.count { it.name.isNotBlank() && duplicateKind(it, existingCustomers) == null }
            val uri = imageUri.value

            // allSelected needs validCount > 0, so a list holding only duplicates or blank names
            // never reports itself as fully selected.
            CustomerAiReviewSummary(
                uri = uri,
                validCount = validCount,
                duplicateCount = duplicateCount,
                selectedCount = importableCount,
                allSelected = validCount > 0 && importableCount == validCount,
                onToggleAll = {
                    val next = importableCount != validCount
                    rows.forEachIndexed { idx, row ->
                        if (row.name.isNotBlank() && duplicateKind(row, existingCustomers) == null) {
                            // Writing a copy back by index changes the snapshot list, which is
                            // what triggers recomposition; only valid rows are touched, so
                            // duplicates and blank rows keep their old flag but stay out of every
                            // count. With 2 of 3 valid rows selected, next is true and all 3
                            // become selected; pressing again sets all 3 to false.
                            rows[idx] = row.copy(selected = next)
                        }
                    }
                },
            )

            // Weight gives the list the height left over after the summary and footer, so the
            // footer buttons stay on screen however many rows there are.
            LazyColumn(
                Modifier
                    .weight(1f)
                    .background(colors.pageBackground),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                customerAiImportRows(rows, existingCustomers)
            }

            Row(
                Modifier
                    .fillMaxWidth()
                    .background(colors.cardBackground)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Disabled during import so selection cannot change while the import is running.
                OutlinedButton(
                    onClick = { deselectAllRows(rows) },
                    modifier = Modifier.weight(0.8f),
                    enabled = !importing.value,
                    shape = RoundedCornerShape(10.dp),
                ) { CustomerAiImportLabel3() }

                // Same importableCount as the summary, so the label and enabled state match the
                // number of rows the summary calls selected.
                val importEnabled = importableCount > 0 && !importing.value
                // The import helper receives the existing customers and the importing flag, and
                // reports back through onImported with imported and skipped counts.
                Button(
                    onClick = { importSelectedRows(rows, scope, existingCustomers, importing, onImported) },
                    modifier = Modifier.weight(1.35f),
                    enabled = importEnabled,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
                ) { ImportButtonLabel(importableCount, importing) }
            }
        }
    }
}
