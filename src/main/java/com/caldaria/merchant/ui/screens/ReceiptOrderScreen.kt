/*
 * Builds a Compose screen that turns a photographed or picked receipt image into a new order. The
 * screen keeps every form value in remembered state holders. Choosing an image starts
 * startRecognition in a coroutine, and that call is given the holders so it can fill the draft
 * lines and the customer, date, total and note fields. Totals and the save gate are recomputed on
 * each recomposition from the lines and the total text. saveReceiptOrder then checks the
 * subscription limit, resolves or creates a customer, creates and syncs the order, runs the
 * stock-out and print hooks and navigates back; the remaining composables draw the cards and
 * fields the screen is made of.
 */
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
import android.app.DatePickerDialog
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.Calendar
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.PaperReceipt
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.ui.util.OrderAutoPrinter
import com.caldaria.merchant.ui.util.OrderOpeningStockOut
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.OutlinedTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.Delete
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.ui.res.stringResource

/**
 * Several values are kept both as a MutableState object and as a delegated var. The var is for
 * reading and writing inside this function; the object is passed to helpers such as
 * startRecognition, pickDate, openCamera and ReceiptImageItem so they can write the value from
 * outside. Everything is held with remember, so it survives recompositions but not a configuration
 * change or leaving the screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReceiptOrderScreen(navController: NavController) {
    val context = LocalContext.current
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    // A snapshot state list, so adding, removing or replacing an element recomposes every reader;
    // updateLine relies on this by replacing elements by index instead of mutating them.
    val lines = remember { mutableStateListOf<ReceiptDraftLine>() }
    // Remembered so the screen keeps one checker instance, which is used only when saving.
    val limitChecker = remember { SubscriptionLimitChecker(SubscriptionRepository()) }
    val selectedImageUriState = remember { mutableStateOf<Uri?>(null) }
    var selectedImageUri by selectedImageUriState
    val recognitionErrorState = remember { mutableStateOf<String?>(null) }
    var recognitionError by recognitionErrorState
    val isRecognizingState = remember { mutableStateOf(false) }
    var isRecognizing by isRecognizingState
    val uploadedImageUrlState = remember { mutableStateOf<String?>(null) }
    var uploadedImageUrl by uploadedImageUrlState
    val showImageSourceDialogState = remember { mutableStateOf(false) }
    var showImageSourceDialog by showImageSourceDialogState
    var showCustomerSelection by remember { mutableStateOf(false) }
    val showZoomViewerState = remember { mutableStateOf(false) }
    var showZoomViewer by showZoomViewerState
    var isSaving by remember { mutableStateOf(false) }
    val cameraUriState = remember { mutableStateOf<Uri?>(null) }
    var cameraUri by cameraUriState

    var selectedCustomer by remember { mutableStateOf<Customer?>(null) }
    val customerNameState = remember { mutableStateOf("") }
    var customerName by customerNameState
    val customerPhoneState = remember { mutableStateOf("") }
    var customerPhone by customerPhoneState
    val customerAddressState = remember { mutableStateOf("") }
    var customerAddress by customerAddressState

    // Starts at the moment the screen is first composed; pickDate later replaces it with noon of
    // the day the user picks, and startRecognition is given the holder so it can write it too.
    val orderTimeMillisState = remember { mutableStateOf(System.currentTimeMillis()) }
    var orderTimeMillis by orderTimeMillisState
    // Starts true, and pickDate also sets it to true; startRecognition receives the holder and is
    // the other writer.
    val dateWasRecognizedState = remember { mutableStateOf(true) }
    var dateWasRecognized by dateWasRecognizedState
    // Kept as raw text, and a blank value means there is no recognized total, which makes
    // totalMatches true and hides the warning part of the reconciliation card.
    val recognizedTotalState = remember { mutableStateOf("") }
    var recognizedTotalInput by recognizedTotalState
    // Stored as text starting at "0"; both the bottom bar and saveReceiptOrder parse it with
    // parseReceiptNumber and fall back to 0.0 when it cannot be parsed.
    var paidAmountInput by remember { mutableStateOf("0") }
    var paymentMethod by remember { mutableStateOf(PaymentMethod.WECHAT) }
    val noteState = remember { mutableStateOf("") }
    var note by noteState

    // Clears the error and the uploaded URL before launching, so results from an earlier image are
    // not kept for the new one. isRecognizing is set synchronously so the progress state appears
    // at once, before the coroutine starts running.
    fun recognizeReceipt(uri: Uri) {
        selectedImageUri = uri
        recognitionError = null
        uploadedImageUrl = null
        isRecognizing = true
        scope.launch {
            try {
                startRecognition(
                    context, uri, lines, isRecognizingState, recognitionErrorState, uploadedImageUrlState,
                    customerNameState, customerPhoneState, customerAddressState, orderTimeMillisState,
                    dateWasRecognizedState, recognizedTotalState, noteState
                )
            } finally {
                // The finally block clears the flag when recognition ends normally, throws or is
                // cancelled; it does not catch the exception itself.
                isRecognizing = false
            }
        }
    }

    // TakePicture writes the photo into the URI passed at launch and reports only success. The
    // callback therefore reads cameraUri, which openCamera or the permission callback sets just
    // before launching. A failed or cancelled capture does nothing.
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { success ->
        cameraUri?.let { if (success) recognizeReceipt(it) }
    }

    // When permission is granted, this callback creates the temp file and launches the camera
    // directly, so the user does not have to tap again after the permission prompt. A denial shows
    // a toast.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            FileUtils.createImageTempFile(context, "receipt_order")?.let { uri ->
                cameraUri = uri
                cameraLauncher.launch(uri)
            }
        } else {
            Toast.makeText(context, appString(R.string.auto_l10n_37bc4a2a7f31), Toast.LENGTH_SHORT).show()
        }
    }

    // GetContent yields null when the user backs out of the picker; in that case nothing happens.
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri -> uri?.let { recognizeReceipt(it) } }

    val itemsTotal = calculateReceiptLineTotal(lines)
    val finalTotal = resolveReceiptOrderTotal(recognizedTotalInput, lines)
    // Passes a fresh copy of the lines, made with toList, to receiptTotalDifference; the two lines
    // above read the state list itself.
    val totalDiff = receiptTotalDifference(recognizedTotalInput, lines.toList())
    // A recognized total must agree with the line sum to within a cent; no recognized total always passes.
    val totalMatches = recognizedTotalInput.isBlank() || abs(totalDiff) < 0.01
    // Worked example: if receiptTotalDifference returns 0.005, its absolute value is below 0.01
    // and the totals count as matching; 0.02 disables saving. !isSaving keeps the button disabled
    // while a save is running.
    val canSave = isReceiptDraftSavable(lines) &&
        customerName.isNotBlank() &&
        totalMatches &&
        !isSaving

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("票据开单", color = colors.textPrimary, fontWeight = FontWeight.Bold) },
                navigationIcon = { TextButton(onClick = { navController.popBackStack() }) { Text(stringResource(R.string.common_back)) } },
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
                // Shows finalTotal from resolveReceiptOrderTotal next to the parsed paid amount,
                // which appears as 0.0 when the text is not a number.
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
                // The click passes the values current at that moment. isSaving is changed through
                // a setter lambda because saveReceiptOrder is a plain function and cannot write
                // the delegated var.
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
                    // The label switches to the in-progress text while isSaving is true.
                    Text(if (isSaving) "保存中…" else stringResource(R.string.save))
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
            item { ReceiptTemporaryBanner(lines.size, colors) }
            item {
                ReceiptImageItem(colors, selectedImageUriState, isRecognizingState, showImageSourceDialogState, showZoomViewerState)
            }
            // The error row exists only while recognitionError is non-null, and recognizeReceipt
            // clears it for each new image.
            recognitionError?.let { error ->
                item { Text(error, color = colors.error, fontSize = 13.sp) }
            }
            item {
                ReceiptCustomerCard(
                    customerName = customerName,
                    customerPhone = customerPhone,
                    customerAddress = customerAddress,
                    onNameChange = { customerName = it },
                    onPhoneChange = { customerPhone = it },
                    onAddressChange = { customerAddress = it },
                    onSelectCustomer = { showCustomerSelection = true },
                    colors = colors
                )
            }
            // The date picker receives the state holders rather than values so it can write the
            // picked time and the flag after the dialog closes.
            item {
                ReceiptMetaCard(
                    orderTimeMillis = orderTimeMillis,
                    dateWasRecognized = dateWasRecognized,
                    recognizedTotalText = recognizedTotalInput,
                    paidAmountText = paidAmountInput,
                    paymentMethod = paymentMethod,
                    onChangeTotal = { recognizedTotalInput = it },
                    onChangePaidAmount = { paidAmountInput = it },
                    onChangePaymentMethod = { paymentMethod = it },
                    onPickDate = { pickDate(context, orderTimeMillisState, dateWasRecognizedState) },
                    colors = colors
                )
            }
            // The item count and the key lambda both index into this fixed copy, so an index and
            // its key always refer to the same list. Keying by id keeps each row's composition
            // state attached to its line when other rows are removed or inserted. Ids must be
            // unique, because LazyColumn rejects duplicate keys.
            val lineSnapshot = lines.toList()
            items(lineSnapshot.size, key = { lineSnapshot[it].id }) { index ->
                ReceiptLineItem(index, lineSnapshot, lines, colors)
            }
            item {
                // Only productName is passed, so the id and every other field come from
                // ReceiptDraftLine's defaults.
                TextButton(onClick = { lines.add(ReceiptDraftLine(productName = "")) }) {
                    Text("+ 添加商品行", color = colors.primary)
                }
            }
            // The reconciliation card and the note field appear only once there is at least one
            // line; the note state is kept while they are hidden.
            if (lines.isNotEmpty()) {
                item {
                    ReceiptReconciliationCard(
                        lineTotal = itemsTotal,
                        recognizedTotalText = recognizedTotalInput,
                        totalDifference = totalDiff,
                        onUseLineTotal = { recognizedTotalInput = formatReceiptMoney(itemsTotal) },
                        colors = colors
                    )
                }
                item {
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("备注") }
                    )
                }
            }
        }
    }

    if (showImageSourceDialog) {
        AlertDialog(
            onDismissRequest = { showImageSourceDialog = false },
            confirmButton = {
                Button(onClick = {
                    showImageSourceDialog = false
                    openCamera(context, cameraPermissionLauncher, cameraLauncher, cameraUriState)
                }) {
                    Text("拍照")
                }
            },
            dismissButton = {
                Button(onClick = { showImageSourceDialog = false; galleryLauncher.launch("image/*") }) {
                    Text("从相册选择")
                }
            },
            title = { Text(stringResource(R.string.prv_title)) },
            text = { Text("拍摄或选择一张单据照片，识别后核对商品行") }
        )
    }

    // Picking a customer copies its name, phone and address into the form and stores the Customer
    // itself. saveReceiptOrder reuses that customer only while all three fields still equal its
    // values.
    if (showCustomerSelection) {
        CustomerSelectionDialog(
            onDismiss = { showCustomerSelection = false },
            onCustomerSelected = { customer ->
                selectedCustomer = customer
                customerName = customer.name
                customerPhone = customer.phone
                customerAddress = customer.address
                showCustomerSelection = false
            }
        )
    }

    // The viewer is shown only when an image is selected and the zoom flag is set. It always shows
    // the selected local Uri, never uploadedImageUrl, which is why isLocalImage is true.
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

/**
 * These are thin accessors over MutableState values; pickDate reads and writes the order time and
 * the date flag through readLong, writeLong and writeFlag.
 */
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
    // indexOfFirst returns -1 when no line has the id. With duplicate ids, only the first match
    // would be replaced.
    val index = lines.indexOfFirst { it.id == id }
    if (index >= 0) {
        // Assigning by index replaces the element in the snapshot list, which is the change that
        // triggers recomposition.
        lines[index] = transform(lines[index])
    }
}

/**
 * If the camera permission is already granted, this creates a temp image file and launches the
 * camera with it. Otherwise it requests the permission, and the grant callback in
 * ReceiptOrderScreen continues from the same point.
 */
fun openCamera(
    context: android.content.Context,
    requestCameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    tempPhotoUri: MutableState<Uri?>
) {
    val cameraGranted = ContextCompat.checkSelfPermission(
        context,
        android.Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED
    if (cameraGranted) {
        val uri = FileUtils.createImageTempFile(context, "receipt_order")
        if (uri != null) {
            // The URI is stored before launching because the TakePicture callback reads this
            // holder to find which file was written.
            tempPhotoUri.value = uri
            takePicture.launch(uri)
        } else {
            // Shown when FileUtils.createImageTempFile returns null; the camera is not launched in
            // that case.
            Toast.makeText(context, appString(R.string.auto_l10n_dcdef4ae3acc), Toast.LENGTH_SHORT).show()
        }
    } else {
        requestCameraPermission.launch(android.Manifest.permission.CAMERA)
    }
}

/**
 * Opens a system date picker on the day of the current order time. The chosen day is stored as
 * 12:00:00.000 local time, so any previous time of day is discarded. DatePickerDialog reports
 * zero-based months, the same as Calendar.set, so the month passes through unchanged; for example,
 * picking the third month gives month 2 and stays the third month.
 */
fun pickDate(
    context: android.content.Context,
    orderTimeMillis: MutableState<Long>,
    dateWasRecognized: MutableState<Boolean>
) {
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
            writeLong(orderTimeMillis, selected.timeInMillis)
            // Picking a date by hand sets the flag to true, the same value it has for a date that
            // was recognized.
            writeFlag(dateWasRecognized, true)
        },
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH)
    ).show()
}

/**
 * Runs the whole save in a coroutine: check the subscription limit, resolve a customer, build the
 * items and the optional receipt photo, create the order, sync it, then run stock-out and printing
 * and leave the screen. isSaving stays true until the finally block, and every exit path resets
 * it.
 */
internal fun saveReceiptOrder(
    shouldSave: Boolean,
    scope: CoroutineScope,
    setSaving: (Boolean) -> Unit,
    checker: SubscriptionLimitChecker,
    context: Context,
    draftLines: List<ReceiptDraftLine>,
    navController: NavController,
    selectedCustomer: Customer?,
    customerName: String,
    customerPhone: String,
    customerAddress: String,
    uploadedImageUrl: String?,
    selectedImageUri: Uri?,
    paidAmountText: String,
    paymentMethod: PaymentMethod,
    orderTimeMillis: Long,
    note: String
) {
    // The guard repeats the canSave check, so a click that arrives after the state has changed
    // does nothing.
    if (!shouldSave) return
    // Set before launching so the button is disabled immediately, before the coroutine runs.
    setSaving(true)
    scope.launch {
        try {
            // When the limit check fails, its message is toasted and the early return still passes
            // through finally, so saving is reset and the user stays on the screen.
            val canProceed = checker.checkCanCreateOrder(null, null, context)
            if (!canProceed.canCreate) {
                Toast.makeText(context, canProceed.message, Toast.LENGTH_LONG).show()
                return@launch
            }

            // Reuse the selected customer only while the form still matches it,
            // otherwise look one up by phone, otherwise create a new one.
            val targetCustomer = selectedCustomer
                ?.takeIf {
                    // The comparison is exact and untrimmed, so any edit, even added whitespace,
                    // drops the selected customer and falls through to the phone lookup.
                    it.name == customerName &&
                        it.phone == customerPhone &&
                        it.address == customerAddress
                }
                ?: CustomerRepository.getAllCustomers().firstOrNull {
                    // A blank phone never matches, so the lookup returns null and a new customer
                    // is created. Otherwise a stored phone must equal the trimmed input; for
                    // example, an input of " 123 " matches a stored "123".
                    customerPhone.isNotBlank() && it.phone == customerPhone.trim()
                }
                ?: CustomerRepository.createCustomer(
                    name = customerName.trim(),
                    phone = customerPhone.trim(),
                    address = customerAddress.trim()
                )

            // The id is generated before the order exists so the PaperReceipt below can reference
            // it.
            val orderId = java.util.UUID.randomUUID().toString()
            val orderItems = buildTemporaryReceiptOrderItems(draftLines)
            val paidAmount = parseReceiptNumber(paidAmountText) ?: 0.0
            // The uploaded URL is preferred over the local URI string. With neither, receipts is
            // null and the order gets an empty list.
            val archivedUri = uploadedImageUrl ?: selectedImageUri?.toString()
            val receipts = archivedUri?.let { imageUri ->
                listOf(
                    PaperReceipt(
                        photoUri = imageUri,
                        uploadDate = System.currentTimeMillis(),
                        description = "票据开单识别原图（临时非库存商品）",
                        orderId = orderId
                    )
                )
            }

            // Name, phone and address come from targetCustomer, not from the form. When a customer
            // is found by phone, its stored name and address go on the order instead of what was
            // typed. createdAt is the order time from the form, not the moment of saving.
            val order = OrderRepository.createOrder(
                id = orderId,
                orderNumber = OrderRepository.generateOrderNumber(),
                customerName = targetCustomer.name,
                customerPhone = targetCustomer.phone,
                address = targetCustomer.address,
                items = orderItems,
                paidAmount = paidAmount,
                paymentMethod = paymentMethod,
                customerId = targetCustomer.id,
                createdAt = orderTimeMillis,
                paperReceipts = receipts ?: emptyList(),
                remarks = note.trim()
            )
            // The sync result only decides which toast is shown. A failed sync still goes on to
            // stock-out, printing and navigation.
            val uploadResult = ApiSyncService.syncSingleOrder(order)

            Toast.makeText(
                context,
                if (uploadResult.success) {
                    appString(R.string.auto_l10n_f992853377ab, draftLines.size)
                } else {
                    appString(R.string.auto_l10n_80a0cced5f15, uploadResult.message)
                },
                Toast.LENGTH_LONG
            ).show()
            // The printer gets the order returned by completeIfEnabled, so printing sees the
            // result of the stock-out step.
            val completedOrder = OrderOpeningStockOut.completeIfEnabled(context, order)
            OrderAutoPrinter.printIfEnabled(context, completedOrder)
            // Navigation happens only on this path; the limit-failure return and the catch block
            // both leave the user on the screen.
            navController.popBackStack()
        } catch (e: Exception) {
            // Any exception from the lookup, creation, sync or hooks ends here. Its message is
            // shown, or a fallback string when the message is null.
            Toast.makeText(
                context,
                appString(R.string.auto_l10n_ac682bd76c17, e.message ?: appString(R.string.auto_l10n_0bb32f48b6dd)),
                Toast.LENGTH_LONG
            ).show()
        } finally {
            setSaving(false)
        }
    }
}

// Temporary banner on the receipt order screen: a card with a voucher icon, a title,
// and a message that depends on whether itemCount is positive.
@Composable
internal fun ReceiptTemporaryBanner(itemCount: Int, colors: AppColors) {
    Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = colors.infoBg)) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Color.Unspecified applies no tint, so the drawable keeps its own colors.
            Icon(
                painter = hejiPainter(R.drawable.heji_order_paper_voucher),
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = Color.Unspecified
            )
            Spacer(Modifier.width(10.dp))
            Column {
                Text(text = appString(R.string.auto_l10n_58295547fd32), color = colors.info, fontWeight = FontWeight.Bold)
                // itemCount is the current number of draft lines; a positive count selects the
                // message that includes the count, and zero selects the other message.
                Text(
                    text = if (itemCount > 0) appString(R.string.auto_l10n_4f2dfc302b58, itemCount) else appString(R.string.auto_l10n_649b1f02b53c),
                    color = colors.textSecondary,
                    fontSize = 12.sp
                )
            }
        }
    }
}

// Card with the picked receipt image (or a scan placeholder when none is picked),
// two status lines, and either a progress spinner or a button to choose an image.
@Composable
internal fun ReceiptImageCard(
    imageUri: Uri?,
    isRecognizing: Boolean,
    onChooseImage: () -> Unit,
    onPreviewImage: () -> Unit,
    colors: com.caldaria.merchant.ui.theme.AppColors
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = colors.cardBackground)
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The empty placeholder opens the image chooser on tap. Once an image is set, tapping
            // the thumbnail previews it instead.
            if (imageUri == null) {
                Box(
                    modifier = Modifier
                        .size(76.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(colors.surfaceBackground)
                        .clickable(onClick = onChooseImage),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = hejiPainter(R.drawable.heji_utility_scan),
                        contentDescription = null,
                        modifier = Modifier.size(42.dp),
                        tint = Color.Unspecified
                    )
                }
            } else {
                AsyncImage(
                    model = imageUri,
                    contentDescription = appString(R.string.auto_l10n_a2ed78ce3bc9),
                    modifier = Modifier
                        .size(76.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .clickable(onClick = onPreviewImage),
                    contentScale = ContentScale.Crop
                )
            }

            Spacer(Modifier.width(12.dp))

            // weight(1f) makes the text column take the remaining width, which pushes the spinner
            // or the choose button to the trailing edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = if (imageUri == null) appString(R.string.auto_l10n_2f76e5237fbf) else appString(R.string.auto_l10n_6b30ff2566b3),
                    color = colors.textPrimary,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = if (isRecognizing) appString(R.string.auto_l10n_cbf9fe6c83c5) else appString(R.string.auto_l10n_15776efb3b95),
                    color = colors.textSecondary,
                    fontSize = 12.sp
                )
            }

            // While recognition runs, the spinner takes the place of the trailing choose button.
            if (isRecognizing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = colors.primary,
                    strokeWidth = 2.dp
                )
            } else {
                IconButton(onClick = onChooseImage) {
                    Icon(
                        painter = hejiPainter(R.drawable.heji_utility_scan),
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = Color.Unspecified
                    )
                }
            }
        }
    }
}

// Customer section of the receipt: name, phone and address fields plus a button
// that opens the customer picker.
@Composable
internal fun ReceiptCustomerCard(
    customerName: String,
    customerPhone: String,
    customerAddress: String,
    onNameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onAddressChange: (String) -> Unit,
    onSelectCustomer: () -> Unit,
    colors: AppColors
) {
    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = colors.cardBackground)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = appString(R.string.delivery_customer_info),
                    modifier = Modifier.weight(1f),
                    color = colors.textPrimary,
                    fontWeight = FontWeight.Bold
                )
                IconButton(onClick = onSelectCustomer) {
                    Icon(imageVector = Icons.Default.Person, contentDescription = null)
                }
            }
            OutlinedTextField(
                value = customerName,
                onValueChange = onNameChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(appString(R.string.delivery_customer_name)) },
                singleLine = true,
                colors = receiptFieldColors(colors)
            )
            // The phone and address fields share the row with equal weights, so each takes half
            // the width.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedTextField(
                    value = customerPhone,
                    onValueChange = onPhoneChange,
                    modifier = Modifier.weight(1f),
                    label = { Text(appString(R.string.delivery_customer_phone)) },
                    singleLine = true,
                    colors = receiptFieldColors(colors)
                )
                OutlinedTextField(
                    value = customerAddress,
                    onValueChange = onAddressChange,
                    modifier = Modifier.weight(1f),
                    label = { Text(appString(R.string.delivery_customer_address)) },
                    singleLine = true,
                    colors = receiptFieldColors(colors)
                )
            }
        }
    }
}

// Draws one editable receipt line as a card with its fields and a delete button.
@Composable
internal fun ReceiptLineEditor(
    line: ReceiptDraftLine,
    onChange: ((ReceiptDraftLine) -> ReceiptDraftLine) -> Unit,
    onDelete: () -> Unit,
    colors: AppColors
) {
    Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(colors.cardBackground)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    appString(R.string.auto_l10n_7d96fb37fb5b),
                    modifier = Modifier.weight(1f),
                    color = colors.info,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                // onDelete is supplied by the caller; this editor does not change the list itself.
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, null) }
            }
            // onChange receives a transform of the current line rather than a finished line, so
            // each edit applies to the state the caller holds, not to the `line` captured at this
            // composition. Keying remember on onChange keeps the same lambda across recompositions
            // until onChange changes.
            OutlinedTextField(
                value = line.productName,
                onValueChange = remember(onChange) {
                    { value: String -> onChange { it.copy(productName = value) } }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(appString(R.string.auto_l10n_1bb88b8a9d61)) },
                singleLine = true,
                colors = receiptFieldColors(colors)
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(
                    value = line.specification,
                    onValueChange = remember(onChange) {
                        { value: String -> onChange { it.copy(specification = value) } }
                    },
                    modifier = Modifier.weight(1.25f),
                    label = { Text(appString(R.string.auto_l10n_a23f6d06b703)) },
                    singleLine = true,
                    colors = receiptFieldColors(colors)
                )
                OutlinedTextField(
                    value = line.unit,
                    onValueChange = remember(onChange) {
                        { value: String -> onChange { it.copy(unit = value) } }
                    },
                    modifier = Modifier.weight(0.75f),
                    label = { Text(appString(R.string.auto_l10n_f42b4ab35a57)) },
                    singleLine = true,
                    colors = receiptFieldColors(colors)
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The Decimal keyboard is only a hint. The text is stored exactly as typed, so
                // whatever parses quantityText and priceText later has to handle arbitrary input.
                OutlinedTextField(
                    value = line.quantityText,
                    onValueChange = remember(onChange) {
                        { value: String -> onChange { it.copy(quantityText = value) } }
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text(appString(R.string.auto_l10n_59fb37d921ae)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    colors = receiptFieldColors(colors)
                )
                OutlinedTextField(
                    value = line.priceText,
                    onValueChange = remember(onChange) {
                        { value: String -> onChange { it.copy(priceText = value) } }
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text(appString(R.string.auto_l10n_d71bcd62f446)) },
                    prefix = { Text(appString(R.string.auto_l10n_078d2a0597ea)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    colors = receiptFieldColors(colors)
                )
                // The amount is a separate field. Nothing in this editor recomputes it from the
                // quantity and the price.
                OutlinedTextField(
                    value = line.amountText,
                    onValueChange = remember(onChange) {
                        { value: String -> onChange { it.copy(amountText = value) } }
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text(appString(R.string.auto_l10n_7db6c0bf605c)) },
                    prefix = { Text(appString(R.string.auto_l10n_078d2a0597ea)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    colors = receiptFieldColors(colors)
                )
            }
        }
    }
}

/**
 * Colors the card as a success or a warning using the same rule as totalMatches in
 * ReceiptOrderScreen, so the two checks must be kept in sync. The line sum is always shown, and
 * the recognized total is shown when present. The difference and the use-line-total action appear
 * only when the totals do not match.
 */
@Composable
internal fun ReceiptReconciliationCard(
    lineTotal: Double,
    recognizedTotalText: String,
    totalDifference: Double,
    onUseLineTotal: () -> Unit,
    colors: AppColors
) {
    val hasRecognizedTotal = recognizedTotalText.isNotBlank()
    // Without a recognized total there is nothing to compare, so it counts as matched
    val matched = !hasRecognizedTotal || abs(totalDifference) < 0.01
    Card(
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = if (matched) colors.successBg else colors.warningBg)
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(
                appString(R.string.auto_l10n_c8198583b03f),
                color = if (matched) colors.success else colors.warning,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(5.dp))
            val detail = buildString {
                append(appString(R.string.auto_l10n_69c674d008d7, formatReceiptMoney(lineTotal)))
                // The recognized total is shown as the raw text the user typed or recognition
                // produced, not reformatted.
                append(if (hasRecognizedTotal) appString(R.string.auto_l10n_ef3203c517a2, recognizedTotalText) else "")
            }
            Text(detail, fontSize = 13.sp, color = colors.textSecondary)
            if (!matched) {
                // Only the absolute difference is shown, so the text does not say which side is
                // higher.
                Text(
                    appString(R.string.auto_l10n_36b6fac6688f, formatReceiptMoney(abs(totalDifference))),
                    fontSize = 12.sp,
                    color = colors.warning,
                    modifier = Modifier.padding(top = 4.dp)
                )
                // Tapping this text calls onUseLineTotal; the screen then overwrites the total
                // text with the line sum, and the card turns to the matched state on the next
                // composition when the two agree within the tolerance.
                Text(
                    appString(R.string.auto_l10n_d1d78d1e27e5),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    color = colors.primary,
                    modifier = Modifier
                        .padding(top = 7.dp)
                        .clickable(onClick = onUseLineTotal)
                )
            }
        }
    }
}

/**
 * All text fields on this screen share these colors. The container color is the same when focused
 * and unfocused, so focus changes only the border and the cursor. The function is composable
 * because OutlinedTextFieldDefaults.colors must be called during composition.
 */
@Composable
internal fun receiptFieldColors(colors: AppColors): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = colors.primary,
    unfocusedBorderColor = colors.inputBorder,
    focusedContainerColor = colors.inputBackground,
    unfocusedContainerColor = colors.inputBackground,
    cursorColor = colors.primary
)
