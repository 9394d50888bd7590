/*
 * Runs a full-screen dialog that turns a photo of a customer list into new customers. The user
 * picks a gallery image or takes a photo, which sets imageUri, and then taps Recognize. The
 * recognized drafts become editable CustomerImportRow entries held in a snapshot list, and each
 * row is checked against existingCustomers for duplicates on every recomposition. Tapping Import
 * passes the eligible selected rows to importRowsToCustomerBook, which saves each one locally and
 * then uploads it. The recognizing and importing flags are shared by every button and by dialog
 * dismissal, so only one background step can run at a time.
 */
package com.caldaria.merchant.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.service.CustomerDuplicateKind
import com.caldaria.merchant.service.RecognizedCustomerDraft
import com.caldaria.merchant.service.findCustomerDuplicateKind
import com.caldaria.merchant.service.recognizeCustomersFromImage
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.FileUtils
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.service.normalizeCustomerPhone
import java.util.UUID
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.launch

/**
 * Holds all dialog state in remembered values, so closing the dialog loses any unsaved edits.
 * onImported receives the number of customers saved locally and, of those, the number whose upload
 * failed. It runs only after a successful import, while onDismiss runs only from the close button
 * or an outside dismissal when idle.
 */
@Composable
fun CustomerAiImportDialog(
    existingCustomers: List<Customer>,
    onDismiss: () -> Unit,
    onImported: (Int, Int) -> Unit
) {
    val context = LocalContext.current
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    // A non-null imageUri switches the body from the source guide to the review list and enables
    // the Recognize button.
    var imageUri by remember { mutableStateOf<Uri?>(null) }
    // TakePicture only reports a Boolean, so the URI the photo was written to is kept here until
    // the result callback reads it.
    var cameraUri by remember { mutableStateOf<Uri?>(null) }
    // When true, an explanatory AlertDialog is shown before the system camera permission prompt.
    var showCameraPurpose by remember { mutableStateOf(false) }
    // While recognizing or importing is true, idle is false: the buttons are disabled and
    // dismissal is ignored.
    var recognizing by remember { mutableStateOf(false) }
    var importing by remember { mutableStateOf(false) }
    // One message slot shared by recognition failures, the skipped-rows notice and import
    // failures; it is shown above the footer buttons.
    var recognitionError by remember { mutableStateOf<String?>(null) }
    // Rows are immutable copies: an edit replaces the element at its index, which is what makes
    // the snapshot list trigger recomposition.
    val rows = remember { mutableStateListOf<CustomerImportRow>() }

    // A null URI means the picker was cancelled, so the current image and rows stay. A new image
    // clears the rows so the Recognize button comes back for it.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        imageUri = uri
        rows.clear()
        recognitionError = null
    }

    // A false result means no photo was saved, so the previous image and rows are left untouched.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (!taken) return@rememberLauncherForActivityResult
        val uri = cameraUri?.takeIf { taken }
        imageUri = uri
        rows.clear()
        recognitionError = null
    }

    // Creates the temp file first and stores its URI before launching, so the camera callback can
    // find the file. If FileUtils returns null, the camera is not opened and a toast explains the
    // failure.
    fun openCamera() {
        val uri = FileUtils.createImageTempFile(context, "customer_import")
        if (uri != null) {
            cameraUri = uri
            cameraLauncher.launch(uri)
        } else {
            Toast.makeText(context, appString(R.string.customer_ai_image_failed), Toast.LENGTH_SHORT).show()
        }
    }

    // Reached only through the purpose dialog's confirm button; when the permission is granted,
    // the camera opens right away.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            openCamera()
        } else {
            Toast.makeText(context, appString(R.string.customer_ai_camera_denied), Toast.LENGTH_SHORT).show()
        }
    }

    // Dismissal is blocked while a coroutine is running, so an outside tap or back press cannot
    // close the dialog in the middle of recognition or import.
    Dialog(
        onDismissRequest = { if (!recognizing && !importing) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // usePlatformDefaultWidth is false, so the card sets its own width at 96% of the window
        // and its height between 420 and 760 dp.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .heightIn(min = 420.dp, max = 760.dp)
                .navigationBarsPadding(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = colors.cardBackground),
            elevation = CardDefaults.cardElevation(defaultElevation = 10.dp)
        ) {
            // A row is eligible when it has no duplicate match and a non-blank name. For example,
            // 5 rows with 1 exact duplicate and 1 blank name give 3 selectable rows and a
            // duplicateCount of 1. These values are recomputed on every recomposition, so editing
            // a name or phone can change a row's eligibility at once.
            val selectableRows = rows.filter { it.duplicateKind(existingCustomers) == null && it.name.isNotBlank() }
            val duplicateCount = rows.count { it.duplicateKind(existingCustomers) != null }
            // Counts only selected rows that are still eligible. A row selected earlier that later
            // became a duplicate, or lost its name, keeps its flag but is not counted here and is
            // not imported.
            val selectedCount = rows.count { it.selected && it.duplicateKind(existingCustomers) == null && it.name.isNotBlank() }
            val idle = !recognizing && !importing

            Column(modifier = Modifier.fillMaxSize()) {
                // The header count is rows.size, so it includes duplicate and blank-name rows.
                CustomerAiImportHeader(recognizedCount = rows.size, onClose = onDismiss, closeEnabled = idle)
                HorizontalDivider(color = colors.divider.copy(alpha = 0.72f))

                if (imageUri != null) {
                    // The toggle checks whether any eligible row is unselected. If so, it selects
                    // every eligible row; otherwise it clears them all. Ineligible rows are always
                    // set to unselected. For example, with 3 eligible rows and 2 selected, one tap
                    // selects all 3 and the next tap clears them.
                    CustomerAiReviewSummary(
                        imageUri = imageUri,
                        availableCount = selectableRows.size,
                        duplicateCount = duplicateCount,
                        selectedCount = selectedCount,
                        allAvailableSelected = selectableRows.isNotEmpty() && selectableRows.all { it.selected },
                        onToggleAll = {
                            val selectAll = selectableRows.any { !it.selected }
                            for (i in rows.indices) {
                                val row = rows[i]
                                // The element is replaced rather than changed in place, so the
                                // state list records the change.
                                rows[i] = row.copy(
                                    selected = row.duplicateKind(existingCustomers) == null && row.name.isNotBlank() && selectAll
                                )
                            }
                        }
                    )
                }

                // weight(1f) gives this box the height left between the summary and the footer.
                // The progress overlay below is drawn on top of the list inside it.
                Box(modifier = Modifier.weight(1f)) {
                    if (imageUri == null) {
                        Column(modifier = Modifier.padding(14.dp)) {
                            CustomerAiSourceGuide()
                        }
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(12.dp),
                            verticalArrangement = Arrangement.spacedBy(9.dp)
                        ) {
                            // onChange and onRemove capture the index. Removing a row shifts the
                            // later rows up, so their row-number labels renumber.
                            itemsIndexed(rows) { index, row ->
                                CustomerImportRowCard(
                                    index = index,
                                    row = row,
                                    duplicateType = row.duplicateKind(existingCustomers),
                                    onChange = { updated -> rows[index] = updated },
                                    onRemove = { rows.removeAt(index) }
                                )
                            }
                        }
                    }

                    // The nearly opaque overlay hides the list while recognition runs; the list
                    // was cleared just before, so it would be empty anyway.
                    if (recognizing) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(colors.cardBackground.copy(alpha = 0.92f)),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            CircularProgressIndicator()
                            Spacer(Modifier.height(10.dp))
                            Text(
                                text = appString(R.string.customer_ai_recognizing),
                                color = colors.textPrimary,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 13.sp
                            )
                        }
                    }
                }

                HorizontalDivider(color = colors.divider.copy(alpha = 0.72f))
                // Shown only when a message is set; starting recognition or picking a new image
                // clears it.
                recognitionError?.let { message ->
                    Text(
                        text = message,
                        color = colors.warning,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedButton(
                        onClick = { galleryLauncher.launch("image/*") },
                        enabled = idle,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(appString(R.string.customer_ai_pick_gallery), fontSize = 12.sp, maxLines = 1)
                    }
                    // If the camera permission is already granted, the camera opens directly.
                    // Otherwise the purpose dialog is shown first, and it requests the permission.
                    OutlinedButton(
                        onClick = {
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                                PackageManager.PERMISSION_GRANTED
                            ) {
                                openCamera()
                            } else {
                                showCameraPurpose = true
                            }
                        },
                        enabled = idle,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(appString(R.string.customer_ai_take_photo), fontSize = 12.sp, maxLines = 1)
                    }
                    // The third button is Recognize while there are no rows and Import once rows
                    // exist. Deleting every row brings Recognize back for the same image.
                    if (rows.isEmpty()) {
                        Button(
                            onClick = {
                                val source = imageUri
                                if (source != null) {
                                    // rememberCoroutineScope ties this job to the dialog's
                                    // composition.
                                    scope.launch {
                                        // The flag, the error and the rows are reset before the
                                        // suspend call, so the overlay covers an empty list and no
                                        // stale message stays on screen.
                                        recognizing = true
                                        recognitionError = null
                                        rows.clear()
                                        try {
                                            // Recognition reads the picked or captured image
                                            // itself; a null URI is shown as an image failure.
                                            val uri: Uri? = source
                                            if (uri == null) {
                                                recognitionError = appString(R.string.customer_ai_image_failed)
                                            } else {
                                                // Suspends until recognition finishes; the result
                                                // carries the accepted drafts and a count of
                                                // rejected entries.
                                                val recognized = recognizeCustomersFromImage(uri)
                                                // Each draft is pre-selected only if it has a name
                                                // and no duplicate match.
                                                rows.addAll(recognized.customers.map { it.toImportRow(existingCustomers) })
                                                // The skipped notice takes precedence over the
                                                // empty-result message. For example, 3 accepted and
                                                // 2 rejected give 3 rows plus a notice about 2
                                                // skipped; 0 accepted and 0 rejected give the
                                                // recognition-failed text.
                                                if (recognized.rejectedCount > 0) {
                                                    recognitionError = appString(R.string.customer_ai_skipped, recognized.rejectedCount)
                                                } else if (recognized.customers.isEmpty()) {
                                                    recognitionError = appString(R.string.customer_ai_recognize_failed)
                                                }
                                            }
                                        } catch (t: Throwable) {
                                            // Any exception is shown as its localized message, or
                                            // as the generic recognition-failed text when it has
                                            // none.
                                            recognitionError = t.localizedMessage ?: appString(R.string.customer_ai_recognize_failed)
                                        } finally {
                                            // Runs on success and failure alike, so the controls
                                            // become usable again.
                                            recognizing = false
                                        }
                                    }
                                }
                            },
                            enabled = idle && imageUri != null,
                            modifier = Modifier.weight(1f)
                        ) {
                            Text(appString(R.string.customer_ai_recognize), fontSize = 12.sp, maxLines = 1)
                        }
                    } else {
                        // Enabled only when idle with at least one eligible selected row, as
                        // counted by selectedCount.
                        Button(
                            onClick = {
                                scope.launch {
                                    importing = true
                                    try {
                                        // Filtering again at click time with the same rule as
                                        // selectedCount ensures that duplicate and blank-name rows
                                        // are never passed on, even if their selected flag is
                                        // still set.
                                        val selectedRows = rows.filter {
                                            it.selected && it.duplicateKind(existingCustomers) == null && it.name.isNotBlank()
                                        }
                                        // Customers saved locally count as imported; those whose
                                        // upload failed are reported as well.
                                        val (imported, syncFailed) = importRowsToCustomerBook(selectedRows)
                                        // Rows are cleared only after the import returns. If it
                                        // throws, the rows stay on screen and the error is shown
                                        // instead of calling onImported.
                                        rows.clear()
                                        onImported(imported, syncFailed)
                                    } catch (t: Throwable) {
                                        recognitionError = t.localizedMessage ?: appString(R.string.customer_ai_recognize_failed)
                                    } finally {
                                        // Always resets, so a failed import leaves the dialog
                                        // usable for another attempt.
                                        importing = false
                                    }
                                }
                            },
                            enabled = idle && selectedCount > 0,
                            modifier = Modifier.weight(1f)
                        ) {
                            Text(appString(R.string.customer_ai_import_selected, selectedCount), fontSize = 12.sp, maxLines = 1)
                        }
                    }
                }
            }
        }
    }

    // Confirming closes the dialog and then requests the system permission. Cancelling or
    // dismissing only closes it, so the camera is not opened.
    if (showCameraPurpose) {
        AlertDialog(
            onDismissRequest = { showCameraPurpose = false },
            confirmButton = {
                Button(onClick = {
                    showCameraPurpose = false
                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                }) {
                    Text(appString(R.string.customer_ai_camera_proceed))
                }
            },
            dismissButton = {
                TextButton(onClick = { showCameraPurpose = false }) {
                    Text(appString(R.string.cancel))
                }
            },
            title = { Text(appString(R.string.camera_purpose_title)) },
            text = { Text(appString(R.string.camera_purpose_customer_import), fontSize = 13.sp) }
        )
    }
}

/**
 * The subtitle shows the recognized row count once there is at least one row, and the description
 * text otherwise. The close button is disabled while the parent is busy.
 */
@Composable
private fun CustomerAiImportHeader(recognizedCount: Int, onClose: () -> Unit, closeEnabled: Boolean) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 17.dp, end = 10.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = colors.primary.copy(alpha = 0.1f)
        ) {
            // Color.Unspecified keeps the drawable's own colors instead of tinting it.
            Icon(
                painter = hejiPainter(R.drawable.heji_ai_sparkle),
                contentDescription = null,
                modifier = Modifier.padding(10.dp).size(20.dp),
                tint = Color.Unspecified
            )
        }
        Spacer(Modifier.width(11.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = appString(R.string.customer_ai_import),
                color = colors.textPrimary,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = if (recognizedCount > 0) appString(R.string.customer_ai_recognized_count, recognizedCount)
                else appString(R.string.customer_ai_import_desc),
                color = colors.textTertiary,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        IconButton(onClick = onClose, enabled = closeEnabled) {
            Icon(
                painter = hejiPainter(R.drawable.heji_outline_close),
                contentDescription = appString(R.string.cancel),
                modifier = Modifier.size(20.dp),
                tint = AppTheme.colors.textSecondary
            )
        }
    }
}

/**
 * A static placeholder shown in the body until an image has been chosen.
 */
@Composable
private fun CustomerAiSourceGuide() {
    val colors = AppTheme.colors
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(210.dp),
        shape = RoundedCornerShape(18.dp),
        color = colors.cardBackground,
        border = BorderStroke(1.dp, colors.divider.copy(alpha = 0.65f))
    ) {
        Column(
            modifier = Modifier.padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Icon(
                painter = hejiPainter(R.drawable.heji_utility_camera),
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = Color.Unspecified
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = appString(R.string.customer_ai_source_title),
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(5.dp))
            Text(
                text = appString(R.string.customer_ai_source_hint),
                color = colors.textSecondary,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
        }
    }
}

/**
 * Shows a thumbnail of the chosen image, a select/clear toggle and three counters. It only
 * displays values and calls back; it holds no state of its own.
 */
@Composable
private fun CustomerAiReviewSummary(
    imageUri: Uri?,
    availableCount: Int,
    duplicateCount: Int,
    selectedCount: Int,
    allAvailableSelected: Boolean,
    onToggleAll: () -> Unit
) {
    val colors = AppTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.cardBackground)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (imageUri != null) {
                AsyncImage(
                    model = imageUri,
                    contentDescription = appString(R.string.customer_ai_image_preview),
                    modifier = Modifier
                        .size(54.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(colors.surfaceBackground),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(10.dp))
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = appString(R.string.customer_ai_review_title),
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    text = appString(R.string.customer_ai_review_compact_hint),
                    color = colors.textTertiary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The label shows clear when every eligible row is selected, and select otherwise.
            // With no eligible rows, allAvailableSelected is false, and a tap just leaves every
            // row unselected.
            TextButton(
                onClick = onToggleAll,
                contentPadding = PaddingValues(horizontal = 8.dp)
            ) {
                Text(
                    text = appString(
                        if (allAvailableSelected) R.string.customer_ai_clear_selection
                        else R.string.customer_ai_select_available
                    ),
                    color = colors.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(colors.surfaceBackground)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            CustomerAiReviewMetric(
                label = appString(R.string.customer_ai_available),
                value = availableCount,
                valueColor = colors.primary
            )
            CustomerAiReviewMetric(
                label = appString(R.string.customer_ai_duplicate),
                value = duplicateCount,
                valueColor = colors.warning
            )
            CustomerAiReviewMetric(
                label = appString(R.string.customer_ai_selected),
                value = selectedCount,
                valueColor = colors.textPrimary
            )
        }
    }
}

/**
 * Declared on RowScope so weight(1f) is available; the three metrics share the row width equally.
 */
@Composable
private fun RowScope.CustomerAiReviewMetric(label: String, value: Int, valueColor: Color) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.weight(1f)
    ) {
        Text(
            text = value.toString(),
            color = valueColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
        Text(label, color = AppTheme.colors.textTertiary, fontSize = 10.sp)
    }
}

/**
 * One editable card per row. Every change is sent up as a full row copy through onChange, and
 * duplicateType is computed by the caller on each recomposition.
 */
@Composable
private fun CustomerImportRowCard(
    index: Int,
    row: CustomerImportRow,
    duplicateType: CustomerDuplicateKind?,
    onChange: (CustomerImportRow) -> Unit,
    onRemove: () -> Unit
) {
    val colors = AppTheme.colors
    val hasName = row.name.isNotBlank()
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = colors.cardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(
            1.dp,
            when {
                // Border priority: a duplicate match shows the warning color even if the row is
                // selected, then selected rows show primary, then the default divider.
                duplicateType != null -> colors.warning.copy(alpha = 0.45f)
                row.selected -> colors.primary.copy(alpha = 0.45f)
                else -> colors.divider.copy(alpha = 0.6f)
            }
        )
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 11.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The selection circle is clickable only for eligible rows. A row that lost
                // eligibility after being selected still shows as selected but cannot be toggled.
                Surface(
                    modifier = Modifier
                        .size(28.dp)
                        .clickable(enabled = duplicateType == null && hasName) {
                            onChange(row.copy(selected = !row.selected))
                        },
                    shape = CircleShape,
                    color = if (row.selected) colors.primary else Color.Transparent,
                    border = BorderStroke(1.5.dp, if (duplicateType == null && hasName) colors.primary.copy(alpha = 0.75f) else colors.divider)
                ) {
                    if (row.selected) {
                        Icon(
                            painter = hejiPainter(R.drawable.heji_outline_check_circle),
                            contentDescription = appString(R.string.customer_ai_selected),
                            modifier = Modifier.padding(3.dp),
                            tint = Color.White
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                Column {
                    // A blank name falls back to the row-number text, so an unnamed row still has
                    // a visible title.
                    Text(
                        text = row.name.ifBlank { appString(R.string.customer_ai_row_number, index + 1) },
                        color = colors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = appString(R.string.customer_ai_row_number, index + 1),
                        color = colors.textTertiary,
                        fontSize = 10.sp
                    )
                }
                Spacer(Modifier.weight(1f))
                // The badge appears only for a duplicate match; the when covers the three
                // duplicate kinds, one text each.
                if (duplicateType != null) {
                    Surface(shape = RoundedCornerShape(7.dp), color = colors.warning.copy(alpha = 0.1f)) {
                        Text(
                            text = appString(
                                when (duplicateType) {
                                    CustomerDuplicateKind.EXACT -> R.string.customer_ai_duplicate_exact
                                    CustomerDuplicateKind.PHONE -> R.string.customer_ai_duplicate_phone
                                    CustomerDuplicateKind.NAME_ADDRESS -> R.string.customer_ai_duplicate_name_address
                                }
                            ),
                            color = colors.warning,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                }
                // Deletion is always allowed, even for duplicate or blank-name rows.
                IconButton(
                    onClick = onRemove,
                    modifier = Modifier.size(34.dp)
                ) {
                    Icon(
                        painter = hejiPainter(R.drawable.heji_outline_delete),
                        contentDescription = appString(R.string.delete),
                        modifier = Modifier.size(17.dp),
                        tint = AppTheme.colors.error.copy(alpha = 0.8f)
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // The name field is marked as an error when blank, because a blank name makes the
                // row ineligible for import.
                OutlinedTextField(
                    value = row.name,
                    onValueChange = { onChange(row.copy(name = it)) },
                    modifier = Modifier.weight(1f),
                    label = { Text(appString(R.string.customer_name), fontSize = 11.sp) },
                    isError = row.name.isBlank(),
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = compactImportFieldColors()
                )
                OutlinedTextField(
                    value = row.phone,
                    onValueChange = { onChange(row.copy(phone = it)) },
                    modifier = Modifier.weight(1f),
                    label = { Text(appString(R.string.customer_phone), fontSize = 11.sp) },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = compactImportFieldColors()
                )
            }
            OutlinedTextField(
                value = row.address,
                onValueChange = { onChange(row.copy(address = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(appString(R.string.customer_address), fontSize = 11.sp) },
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = compactImportFieldColors()
            )
            OutlinedTextField(
                value = row.notes,
                onValueChange = { onChange(row.copy(notes = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(appString(R.string.customer_notes), fontSize = 11.sp) },
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = compactImportFieldColors()
            )
        }
    }
}

/**
 * Shared by all four text fields so each card uses the same compact surface background and border
 * colors.
 */
@Composable
private fun compactImportFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = AppTheme.colors.surfaceBackground,
    unfocusedContainerColor = AppTheme.colors.surfaceBackground,
    focusedBorderColor = AppTheme.colors.primary.copy(alpha = 0.75f),
    unfocusedBorderColor = AppTheme.colors.divider.copy(alpha = 0.65f)
)

// Rows that duplicate an existing customer start unselected.
internal fun RecognizedCustomerDraft.toImportRow(existingCustomers: List<Customer>): CustomerImportRow =
    CustomerImportRow(
        name = name,
        phone = phone,
        address = address,
        notes = notes,
        selected = name.isNotBlank()
    ).let { row ->
        row.copy(selected = row.selected && row.duplicateKind(existingCustomers) == null)
    }

/**
 * Only name, phone and address are passed to the check, so editing notes never changes a row's
 * duplicate status. Nothing is cached; each call checks against the list given.
 */
internal fun CustomerImportRow.duplicateKind(customers: List<Customer>): CustomerDuplicateKind? =
    findCustomerDuplicateKind(name, phone, address, customers)

/**
 * Saves each row as a new customer and uploads it. Returns the number saved locally and, of those,
 * the number whose upload failed (for example 5 rows, 4 saved, 1 upload failed gives 4 to 1).
 */
internal suspend fun importRowsToCustomerBook(rows: List<CustomerImportRow>): Pair<Int, Int> {
    // Both counters start at zero, so an empty list returns 0 to 0.
    var imported = 0
    var syncFailed = 0
    // Each row gets a fresh random UUID and trimmed fields, and the phone goes through
    // normalizeCustomerPhone before saving. Rows are processed one after another in list order.
    rows.forEach { row ->
        val customer = Customer(
            id = UUID.randomUUID().toString(),
            name = row.name.trim(),
            phone = normalizeCustomerPhone(row.phone),
            address = row.address.trim(),
            notes = row.notes.trim(),
        )
        // The local save is done without cloud sync, and the upload is attempted separately only
        // when the save returns true. A row whose local save fails adds to neither counter.
        if (CustomerRepository.addCustomer(customer, syncToCloud = false)) {
            imported++
            if (!ApiSyncService.syncSingleCustomer(customer).success) syncFailed++
        }
    }
    // The second value is a subset of the first: a row counts as imported even if its upload then
    // fails.
    return imported to syncFailed
}
