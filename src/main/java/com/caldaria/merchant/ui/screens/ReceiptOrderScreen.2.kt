package com.caldaria.merchant.ui.screens

import android.app.DatePickerDialog
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.ContextCompat
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.PaymentMethod
import com.caldaria.merchant.utils.FileUtils
import com.caldaria.merchant.utils.appString
import java.util.Calendar

fun readUri(state: MutableState<Uri>): Uri = state.value
fun writeUri(state: MutableState<Uri>, value: Uri) { state.value = value }

fun readText(state: MutableState<String>): String = state.value
fun writeText(state: MutableState<String>, value: String) { state.value = value }

fun readFlag(state: MutableState<Boolean>): Boolean = state.value
fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun readLong(state: MutableState<Long>): Long = state.value
fun writeLong(state: MutableState<Long>, value: Long) { state.value = value }

fun readCustomer(state: MutableState<Customer>): Customer = state.value

fun readPaymentMethod(state: MutableState<PaymentMethod>): PaymentMethod = state.value

// Replaces the line with the given id by the transformed copy; unknown ids are ignored.
fun updateLine(
    lines: SnapshotStateList<ReceiptDraftLine>,
    id: String,
    transform: (ReceiptDraftLine) -> ReceiptDraftLine
) {
    val index = lines.indexOfFirst { it.id == id }
    if (index >= 0) {
        // Assigning by index replaces the element, so the snapshot list records the change.
        lines[index] = transform(lines[index])
    }
}

fun openCamera(
    context: android.content.Context,
    requestCameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    tempPhotoUri: MutableState<Uri>
) {
    val cameraGranted = ContextCompat.checkSelfPermission(
        context,
        android.Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED
    if (cameraGranted) {
        // A null Uri means there is no file to write to, so the camera is not launched.
        val uri = FileUtils.createImageTempFile(context, "receipt_order")
        if (uri != null) {
            // The picture launcher only reports success as a Boolean, so the target Uri is kept in
            // state for the result handler to find the photo.
            writeUri(tempPhotoUri, uri)
            takePicture.launch(uri)
        } else {
            Toast.makeText(context, appString(R.string.auto_l10n_dcdef4ae3acc), Toast.LENGTH_SHORT).show()
        }
    } else {
        // This only asks for permission and does not open the camera, so the caller has to call
        // again once it is granted.
        requestCameraPermission.launch(android.Manifest.permission.CAMERA)
    }
}

fun pickDate(
    context: android.content.Context,
    orderTimeMillis: MutableState<Long>,
    dateWasRecognized: MutableState<Boolean>
) {
    // Seeds the dialog with the stored order date so it opens on that day.
    val calendar = Calendar.getInstance().apply {
        timeInMillis = readLong(orderTimeMillis)
    }
    android.app.DatePickerDialog(
        context,
        { _, year, month, day ->
            val selected = Calendar.getInstance().apply {
                set(year, month, day, 12, 0, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // The pick is stored at 12:00:00.000 local time so the timestamp sits mid-day on the
            // chosen date, away from a midnight boundary. Month is zero-based in both the dialog
            // and Calendar, so it passes through unchanged.
            writeLong(orderTimeMillis, selected.timeInMillis)
            writeFlag(dateWasRecognized, true)
        },
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH)
    ).show()
}
