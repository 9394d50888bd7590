package com.caldaria.merchant.ui.screens

import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.PaymentMethod
import com.caldaria.merchant.data.repository.SubscriptionRepository
import com.caldaria.merchant.ui.components.CustomerSelectionDialog
import com.caldaria.merchant.ui.components.ZoomableImageViewer
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.FileUtils
import com.caldaria.merchant.utils.SubscriptionLimitChecker
import com.caldaria.merchant.utils.appString
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * Screen that turns a receipt photo into an editable order draft. Recognition fills the lines,
 * date, total and note, and the order can only be saved once it has a customer name and a matching
 * total.
 */
@Composable
fun ReceiptOrderScreen(navController: NavController) {
    val context = LocalContext.current
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    val lines = remember { mutableStateListOf<ReceiptDraftLine>() }
    val limitChecker = remember { SubscriptionLimitChecker(SubscriptionRepository()) }
    var selectedImageUri by remember { mutableStateOf<Uri?>(null) }
    var recognitionError by remember { mutableStateOf<String?>(null) }
    var isRecognizing by remember { mutableStateOf(false) }
    var uploadedImageUrl by remember { mutableStateOf<String?>(null) }
    var showImageSourceDialog by remember { mutableStateOf(false) }
    var showCustomerSelection by remember { mutableStateOf(false) }
    var showZoomViewer by remember { mutableStateOf(false) }
    var isSaving by remember { mutableStateOf(false) }
    var cameraUri by remember { mutableStateOf<Uri?>(null) }

    var selectedCustomer by remember { mutableStateOf<Customer?>(null) }
    var customerName by remember { mutableStateOf("") }
    var customerPhone by remember { mutableStateOf("") }
    var customerAddress by remember { mutableStateOf("") }

    var orderTimeMillis by remember { mutableStateOf(System.currentTimeMillis()) }
    // Starts true so no "date not recognized" state shows before any recognition has run.
    var dateWasRecognized by remember { mutableStateOf(true) }
    var recognizedTotalInput by remember { mutableStateOf("") }
    var paidAmountInput by remember { mutableStateOf("0") }
    var paymentMethod by remember { mutableStateOf(PaymentMethod.WECHAT) }
    var note by remember { mutableStateOf("") }

    fun startRecognition(uri: Uri) {
        selectedImageUri = uri
        // Clear the previous image's error and uploaded URL before a new run, so a save cannot
        // pair the new image with the old upload.
        recognitionError = null
        uploadedImageUrl = null
        isRecognizing = true
        scope.launch {
            try {
                val options = ReceiptRecognitionOptions(
                    senderId = "receipt_order",
                    replyId = "receipt_order_reply",
                    projectId = "receipt_order"
                )
                val profile = DeviceProfile(
                    mode = WebPageMode.DIRECT,
                    frameIntervalMs = 650L,
                    frameTimeoutMs = 20_000L
                )
                // onImageUploaded may set the URL even when recognition later fails. A failed run
                // therefore can still leave an uploaded image to save with.
                ReceiptRecognitionRuntime.recognizeFromUri(
                    context = context,
                    uri = uri,
                    options = options,
                    deviceProfile = profile,
                    onImageUploaded = { url -> uploadedImageUrl = url }
                ).onSuccess { draft ->
                    lines.clear()
                    // Recognized lines replace the draft rather than adding to it, so recognizing
                    // a second photo discards earlier edits to the lines.
                    lines.addAll(draft.lines)
                    // If no date can be parsed, the previous order time stays, which is "now"
                    // before the first recognition. The flag below then marks the date as not
                    // recognized.
                    orderTimeMillis = parseReceiptRecognizedDateMillis(draft.orderDateText) ?: orderTimeMillis
                    dateWasRecognized = parseReceiptRecognizedDateMillis(draft.orderDateText) != null
                    recognizedTotalInput = draft.recognizedTotalText
                    note = draft.note
                    // Customer fields are filled from recognition only when blank. A customer
                    // picked or typed beforehand is never overwritten, while picking a customer
                    // later replaces all three fields.
                    if (customerName.isBlank()) customerName = draft.customerName
                    if (customerPhone.isBlank()) customerPhone = draft.customerPhone
                    if (customerAddress.isBlank()) customerAddress = draft.customerAddress
                    // A recognition that succeeds but finds no items is still reported as an
                    // error.
                    if (lines.isEmpty()) {
                        recognitionError = appString(R.string.receipt_recognition_empty_items_toast)
                    } else {
                        Toast.makeText(
                            context,
                            appString(R.string.receipt_recognition_success_toast, draft.lines.size),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }.onFailure {
                    recognitionError = appString(R.string.receipt_recognition_failed_toast)
                }
            } finally {
                // Runs on success, failure and cancellation alike, so the progress state never
                // stays stuck on.
                isRecognizing = false
            }
        }
    }

    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { success ->
        cameraUri?.let { if (success) startRecognition(it) }
    }

    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // Once permission is granted, go straight into the capture. If no temp file can be
            // created, nothing is launched.
            FileUtils.createImageTempFile(context, "receipt_order")?.let { uri ->
                cameraUri = uri
                cameraLauncher.launch(uri)
            }
        } else {
            Toast.makeText(context, appString(R.string.auto_l10n_37bc4a2a7f31), Toast.LENGTH_SHORT).show()
        }
    }

    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri -> uri?.let { startRecognition(it) } }

    val itemsTotal = calculateReceiptLineTotal(lines)
    val finalTotal = resolveReceiptOrderTotal(recognizedTotalInput, lines)
    // Positive or negative, depending on which side is larger. totalMatches below takes its
    // absolute value, so both directions must stay under 0.01. For example, 12.00 recognized
    // against 11.995 in lines passes.
    val totalDiff = receiptTotalDifference(recognizedTotalInput, lines.toList())
    // A recognized total must agree with the line sum to within a cent; no recognized total always passes.
    val totalMatches = recognizedTotalInput.isBlank() || abs(totalDiff) < 0.01
    // The button is enabled by the same flag passed into saveReceiptOrder. It is false while a
    // save is running, which blocks a second tap.
    val canSave = lines.isReceiptDraftSavable() &&
        customerName.isNotBlank() &&
        totalMatches &&
        !isSaving

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ReceiptTopBarTitle(colors) },
                navigationIcon = { ReceiptTopBarNavigation(navController) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.pageBackground)
            )
        },
        bottomBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.cardBackground)
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                Text(
                    text = appString(
                        R.string.auto_l10n_ba5596cb3f58,
                        formatReceiptMoney(finalTotal),
                        formatReceiptMoney(parseReceiptNumber(paidAmountInput) ?: 0.0)
                    ),
                    color = colors.textSecondary,
                    fontSize = 13.sp
                )
                Spacer(modifier = Modifier.height(8.dp))
                Button(
                    onClick = {
                        saveReceiptOrder(
                            canSave, scope, { isSaving = it }, limitChecker, context, lines, navController,
                            selectedCustomer, customerName, customerPhone, customerAddress, uploadedImageUrl,
                            selectedImageUri, paidAmountInput, paymentMethod, orderTimeMillis, note
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = canSave,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.primary,
                        disabledContainerColor = colors.divider
                    )
                ) {
                    ReceiptSaveButtonLabel(isSaving)
                }
            }
        },
        containerColor = colors.pageBackground
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp,
                top = paddingValues.calculateTopPadding() + 8.dp,
                end = 16.dp,
                bottom = paddingValues.calculateBottomPadding() + 16.dp
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            receiptOrderContent(
                lines, colors, selectedImageUri, isRecognizing, { showImageSourceDialog = true },
                { showZoomViewer = true }, recognitionError, customerName, customerPhone, customerAddress,
                selectedCustomer, { showCustomerSelection = true }, orderTimeMillis, dateWasRecognized,
                recognizedTotalInput, paidAmountInput, paymentMethod, context, itemsTotal, totalDiff, note
            )
        }
    }

    if (showImageSourceDialog) {
        // Confirm opens the camera and dismiss opens the gallery. Tapping outside only closes the
        // dialog.
        AlertDialog(
            onDismissRequest = { showImageSourceDialog = false },
            confirmButton = {
                Button(onClick = {
                    showImageSourceDialog = false
                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        // The capture is written into the temp file's URI. That URI is kept in
                        // cameraUri for the result callback, because TakePicture only reports
                        // success or failure.
                        FileUtils.createImageTempFile(context, "receipt_order")?.let { uri ->
                            cameraUri = uri
                            cameraLauncher.launch(uri)
                        }
                    } else {
                        // The result arrives in cameraPermissionLauncher, which creates the file
                        // and starts the capture itself.
                        cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
                    }
                }) {
                    ImageSourceCameraLabel()
                }
            },
            dismissButton = {
                Button(onClick = { showImageSourceDialog = false; galleryLauncher.launch("image/*") }) {
                    ImageSourceGalleryLabel()
                }
            },
            title = { ImageSourceDialogTitle() },
            text = { ImageSourceDialogText() }
        )
    }

    if (showCustomerSelection) {
        CustomerSelectionDialog(
            onDismiss = { showCustomerSelection = false },
            onSelect = { customer ->
                selectedCustomer = customer
                customerName = customer.name
                customerPhone = customer.phone
                customerAddress = customer.address
                showCustomerSelection = false
            }
        )
    }

    // The viewer needs a selected image as well as the flag. The flag alone shows nothing before
    // any photo is chosen.
    selectedImageUri?.let { uri ->
        if (showZoomViewer) {
            ZoomableImageViewer(
                imageUrls = listOf(uri),
                onDismiss = { showZoomViewer = false },
                isLocalImage = true
            )
        }
    }
}
