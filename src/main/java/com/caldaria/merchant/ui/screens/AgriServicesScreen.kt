/*
 * Screens for agricultural service cases built on AgriServiceRepository: a case list (all cases or
 * one customer's), a create dialog, a detail screen with a record timeline and confirmation
 * dialogs, a follow-up dialog and a PDF export. The list and the detail screen both read cases
 * through rememberAgriCases, which re-reads the whole list whenever the repository notifies its
 * observers, so changes made elsewhere redraw them without data being passed back. Creation keeps
 * every field in its own state and passes all of them, together with onSaved and the saving and
 * uploadError states, to saveAgriServiceCase. The PDF path builds text lines, wraps them to the
 * page width, then paginates them before sharing.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.AgriServicePhoto
import com.caldaria.merchant.data.model.AgriServiceRecord
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.repository.AgriServiceRepository
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.ui.components.CustomerSelectionDialog
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.FileShareHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/** 农事服务：全部服务档案，搜索、待回访提醒与新建。 */
@Composable
fun AgriServicesScreen(navController: NavController) {
    // A null customerId means no customer filter and no preset customer in the create dialog.
    AgriServiceCaseList(navController, customerId = null)
}

/** 某客户的农事服务档案；新建时客户已选好。 */
@Composable
fun AgriServicesCustomerScreen(navController: NavController, customerId: String) {
    // A blank id is treated as no id, so an empty route argument shows every case instead of none.
    AgriServiceCaseList(navController, customerId = customerId.ifBlank { null })
}

/** Cases kept current through the repository's observer. */
@Composable
private fun rememberAgriCases(): MutableState<List<AgriServiceCase>> {
    // The initial read happens once per composition lifetime; later updates arrive only through
    // the observer below.
    val cases = remember { mutableStateOf(AgriServiceRepository.getAllCases()) }
    // Keyed on Unit, so the observer is registered once on entering composition and removed when
    // the caller leaves it; the same lambda instance is passed to both addObserver and
    // removeObserver.
    DisposableEffect(Unit) {
        // Assigning a fresh list to the state is what recomposes every screen holding it.
        val observer: () -> Unit = { cases.value = AgriServiceRepository.getAllCases() }
        AgriServiceRepository.addObserver(observer)
        onDispose { AgriServiceRepository.removeObserver(observer) }
    }
    return cases
}

@Composable
private fun AgriServiceCaseList(navController: NavController, customerId: String?) {
    val colors = AppTheme.colors
    val cases = rememberAgriCases()
    val query = remember { mutableStateOf("") }
    val showCreate = remember { mutableStateOf(false) }
    // Looked up once per customerId, so edits to that customer show only after the id changes or
    // the screen is recreated.
    val customer = remember(customerId) { customerId?.let { CustomerRepository.getCustomerById(it) } }
    // Read on every recomposition, so the due state is judged against the time of the last redraw,
    // not kept live.
    val now = System.currentTimeMillis()
    val allCases = cases.value.filter { customerId == null || it.customerId == customerId }.sortedByDescending { it.updatedAt }
    // A case with no next follow-up is treated as Long.MAX_VALUE and is never due; for example,
    // one case due yesterday plus one with no date gives dueCount 1.
    val dueCount = allCases.count { (it.nextFollowUpAt ?: Long.MAX_VALUE) <= now }
    // The query is trimmed, then matched case-sensitively as a substring of any of the four
    // fields; a blank query shows everything. The header counts use allCases, so they do not
    // shrink while searching.
    val shown = allCases.filter { case ->
        query.value.isBlank() || listOf(case.customerName, case.cropName, case.title, case.fieldName).any { it.contains(query.value.trim()) }
    }
    // Remembered so one formatter serves every row across recompositions.
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd", Locale.CHINA) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(colors.pageBackground),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item(key = "header") {
            Column {
                Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = AgriServiceListPopBack(navController)) {
                        Icon(hejiPainter(R.drawable.heji_utility_back), contentDescription = null, tint = colors.textPrimary)
                    }
                    Column(Modifier.weight(1f)) {
                        Text(customer?.let { "${it.name}的农事服务" } ?: "农事服务", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = colors.textPrimary)
                        // For example, 5 cases with 2 due reads "共 5 份档案 · 2 份待回访"; when none are
                        // due the suffix is left off.
                        Text("共 ${allCases.size} 份档案" + if (dueCount > 0) " · $dueCount 份待回访" else "", fontSize = 13.sp, color = colors.textSecondary)
                    }
                    TextButton(onClick = AgriServiceOpenCreateSheet(showCreate)) { Text("新建服务") }
                }
                OutlinedTextField(
                    value = query.value,
                    onValueChange = AgriServiceQueryWriter(query),
                    placeholder = { Text("搜索客户、作物或地块") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                )
            }
        }
        // Shown both when no cases exist and when the search matches none, with the same text in
        // both cases.
        if (shown.isEmpty()) {
            item(key = "empty") { EmptyState("还没有农事服务档案") }
        }
        // Keyed by case id so rows keep their identity when sorting or filtering moves them.
        items(shown.size, key = { shown[it].id }) { index ->
            val case = shown[index]
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).clickable { navController.navigate("agri_service_detail/${case.id}") },
                colors = CardDefaults.cardColors(containerColor = colors.cardBackground)
            ) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(case.title, fontWeight = FontWeight.SemiBold, color = colors.textPrimary)
                    // Falls back to the customer's address when the field name is blank.
                    Text("${case.customerName} · ${case.fieldName.ifBlank { case.customerAddress }}", fontSize = 13.sp, color = colors.textSecondary)
                    // Uses the same due rule as dueCount, so the rows drawn in warning colour are
                    // exactly the ones counted as due in the header.
                    Text(
                        "${case.status} · ${case.workflowStatus}" + (case.nextFollowUpAt?.let { " · 回访 ${dateFormat.format(Date(it))}" } ?: ""),
                        fontSize = 12.sp,
                        color = if ((case.nextFollowUpAt ?: Long.MAX_VALUE) <= now) colors.warning else colors.textTertiary
                    )
                }
            }
        }
        item(key = "bottom") { Spacer(Modifier.height(24.dp)) }
    }

    // On save the dialog is hidden first, then the app navigates to the new case's detail route
    // using its id.
    if (showCreate.value) {
        AgriServiceCreateDialog(
            presetCustomer = customer,
            onDismiss = { showCreate.value = false },
            onSaved = { saved ->
                showCreate.value = false
                navController.navigate("agri_service_detail/${saved.id}")
            }
        )
    }
}

/**
 * New service case: customer, field and crop, the problem seen, diagnosis and plan, the next visit
 * and photos (the address is typed when the location gives none).
 */
@Composable
private fun AgriServiceCreateDialog(presetCustomer: Customer?, onDismiss: () -> Unit, onSaved: (AgriServiceCase) -> Unit) {
    val context = LocalContext.current
    val colors = AppTheme.colors
    // Seeded from presetCustomer only once; if presetCustomer changes later, it does not replace a
    // choice already made.
    val customer = remember { mutableStateOf(presetCustomer) }
    val showCustomerPicker = remember { mutableStateOf(false) }
    val selectedProductIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val fieldName = remember { mutableStateOf("") }
    val cropName = remember { mutableStateOf("") }
    val variety = remember { mutableStateOf("") }
    val areaMu = remember { mutableStateOf("") }
    val fieldStage = remember { mutableStateOf("") }
    // Issue category, follow-up days and severity start prefilled ("病害", "7", "中"); every other
    // text field starts empty.
    val issueCategory = remember { mutableStateOf("病害") }
    val symptomDescription = remember { mutableStateOf("") }
    val diagnosis = remember { mutableStateOf("") }
    val followUpPlan = remember { mutableStateOf("") }
    val followUpDays = remember { mutableStateOf("7") }
    val followUpAt = remember { mutableStateOf<Long?>(null) }
    val pendingPhotos = remember { mutableStateOf<List<PendingServicePhoto>>(emptyList()) }
    val photoAddress = remember { mutableStateOf("") }
    val severity = remember { mutableStateOf("中") }
    val affectedAreaPercent = remember { mutableIntStateOf(0) }
    val diagnosisBasis = remember { mutableStateOf("") }
    // Starts at the time the dialog opens and is overwritten by each added photo's capture time,
    // so it ends as the last added photo's time.
    val photoTakenAt = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val dosage = remember { mutableStateOf("") }
    val waterVolume = remember { mutableStateOf("") }
    val applicationMethod = remember { mutableStateOf("") }
    val safetyIntervalDays = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val uploadError = remember { mutableStateOf("") }
    // The product list is read once when the dialog opens, so the dropdown does not reflect
    // products added while it is open.
    val products = remember { ProductRepository.getAllProducts() }
    val showProducts = remember { mutableStateOf(false) }

    // A gallery pick is stamped with the pick time, not the image's own time. It takes whatever is
    // in the address field at that moment, with source MANUAL, so typing an address afterwards
    // does not change photos already added.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val now = System.currentTimeMillis()
            photoTakenAt.longValue = now
            pendingPhotos.value = pendingPhotos.value + PendingServicePhoto(
                localUri = uri.toString(),
                capturedAt = now,
                address = photoAddress.value.trim(),
                addressSource = "MANUAL"
            )
        }
    }

    // Outside taps are ignored while saving, so the dialog stays until the save resolves. Save is
    // enabled only with a customer and a non-blank crop. Follow-up days that do not parse, or are
    // 0 or less, leave no follow-up date; "7" gives now + 7 × 86,400,000 = now + 604,800,000 ms.
    AlertDialog(
        onDismissRequest = { if (!saving.value) onDismiss() },
        title = { Text("新建农事服务") },
        text = {
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(onClick = { showCustomerPicker.value = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(customer.value?.name ?: "选择客户")
                }
                AgriField("地块", fieldName)
                AgriField("作物", cropName)
                AgriField("品种", variety)
                AgriField("面积（亩）", areaMu)
                AgriField("生育期", fieldStage)
                AgriField("问题类别", issueCategory)
                AgriField("症状描述", symptomDescription, singleLine = false)
                AgriField("严重程度", severity)
                AgriField("诊断", diagnosis, singleLine = false)
                AgriField("诊断依据", diagnosisBasis, singleLine = false)
                AgriField("处置方案", followUpPlan, singleLine = false)
                // The Box anchors the dropdown menu to the button above it.
                Box {
                    OutlinedButton(onClick = { showProducts.value = true }, modifier = Modifier.fillMaxWidth()) {
                        Text(if (selectedProductIds.value.isEmpty()) "选择用药" else "已选 ${selectedProductIds.value.size} 种用药")
                    }
                    DropdownMenu(expanded = showProducts.value, onDismissRequest = { showProducts.value = false }) {
                        // Each click toggles the product in or out of the set, and the menu stays
                        // open, so several products can be picked in one pass.
                        products.forEach { product ->
                            DropdownMenuItem(
                                text = { Text((if (product.id in selectedProductIds.value) "✓ " else "") + product.name) },
                                onClick = {
                                    val ids = selectedProductIds.value
                                    selectedProductIds.value = if (product.id in ids) ids - product.id else ids + product.id
                                }
                            )
                        }
                    }
                }
                // Dosage fields appear only while at least one product is selected; values typed
                // before deselecting everything stay in their states and are still passed to the
                // save.
                if (selectedProductIds.value.isNotEmpty()) {
                    AgriField("稀释倍数", dosage)
                    AgriField("兑水量", waterVolume)
                    AgriField("施药方式", applicationMethod)
                    AgriField("安全间隔期（天）", safetyIntervalDays)
                }
                AgriField("几天后回访", followUpDays)
                AgriField("拍摄地址", photoAddress)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("照片 ${pendingPhotos.value.size} 张", modifier = Modifier.weight(1f), color = colors.textSecondary)
                    TextButton(onClick = { pickPhoto.launch("image/*") }) { Text("添加照片") }
                }
                // Camera fallback address: the trimmed field name if it is not blank, otherwise
                // the customer's address, otherwise empty; for example, a blank field name with a
                // customer address uses the address.
                FieldCameraButton(
                    fallbackAddress = listOf(fieldName.value.trim(), customer.value?.address.orEmpty()).firstOrNull { it.isNotBlank() }.orEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                    onCaptured = { photo ->
                        photoTakenAt.longValue = photo.capturedAt
                        pendingPhotos.value = pendingPhotos.value + photo
                    }
                )
                // Shows whatever uploadError holds; this dialog never clears it itself.
                if (uploadError.value.isNotBlank()) Text(uploadError.value, color = colors.error, fontSize = 12.sp)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val selected = customer.value ?: return@TextButton
                    saving.value = true
                    followUpAt.value = followUpDays.value.toIntOrNull()?.takeIf { it > 0 }?.let { System.currentTimeMillis() + it * 86_400_000L }
                    saveAgriServiceCase(
                        onSaved, products, selected, "", context, selectedProductIds, fieldName, cropName, variety, areaMu,
                        fieldStage, issueCategory, symptomDescription, diagnosis, followUpPlan, followUpAt, pendingPhotos,
                        severity, affectedAreaPercent, diagnosisBasis, photoTakenAt, dosage, waterVolume, applicationMethod,
                        safetyIntervalDays, saving, uploadError
                    )
                },
                enabled = !saving.value && customer.value != null && cropName.value.isNotBlank()
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !saving.value) { Text(stringResource(R.string.cancel)) } }
    )
    // Picking a customer both sets it and closes the picker; dismissing keeps the previous choice.
    if (showCustomerPicker.value) {
        CustomerSelectionDialog(
            onDismiss = { showCustomerPicker.value = false },
            onCustomerSelected = { customer.value = it; showCustomerPicker.value = false }
        )
    }
}

/**
 * Binds a text field straight to the state; input is stored untrimmed, so any trimming happens
 * where the value is read.
 */
@Composable
private fun AgriField(label: String, state: MutableState<String>, singleLine: Boolean = true) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = singleLine,
        modifier = Modifier.fillMaxWidth()
    )
}

/** 服务档案详情：前后对比、服务时间线、回访、用药转出库、分享 PDF 与删除。 */
@Composable
fun AgriServiceDetailScreen(navController: NavController, caseId: String) {
    val context = LocalContext.current
    val colors = AppTheme.colors
    val cases = rememberAgriCases()
    // Falls back to a direct repository lookup when the observed list does not contain the id.
    val serviceCase = cases.value.firstOrNull { it.id == caseId } ?: AgriServiceRepository.getCase(caseId)
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val showFollowUp = remember { mutableStateOf(false) }
    val deletingRecord = remember { mutableStateOf<AgriServiceRecord?>(null) }
    val outboundRecord = remember { mutableStateOf<AgriServiceRecord?>(null) }
    val viewedPhoto = remember { mutableStateOf<AgriServicePhoto?>(null) }
    // Opens the viewer on the tapped index; an index outside the list gives null, which leaves the
    // viewer closed.
    val onImageClick: (List<AgriServicePhoto>, Int) -> Unit = { photos, index -> viewedPhoto.value = photos.getOrNull(index) }

    // Covers an id that neither source finds; the early return also skips every dialog below.
    if (serviceCase == null) {
        Box(Modifier.fillMaxSize().background(colors.pageBackground), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("服务档案不存在或已删除", color = colors.textSecondary)
                TextButton(onClick = { navController.popBackStack() }) { Text("返回") }
            }
        }
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(colors.pageBackground),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item(key = "header") {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(hejiPainter(R.drawable.heji_utility_back), contentDescription = null, tint = colors.textPrimary)
                }
                Column(Modifier.weight(1f)) {
                    Text(serviceCase.title, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = colors.textPrimary)
                    Text("${serviceCase.customerName} · ${serviceCase.status}", fontSize = 13.sp, color = colors.textSecondary)
                }
                IconButton(onClick = ShareCaseAction(context, serviceCase)) {
                    Icon(hejiPainter(R.drawable.heji_utility_share), contentDescription = "分享PDF", tint = colors.primary)
                }
                IconButton(onClick = { setShowDeleteConfirm(showDeleteConfirm, true) }) {
                    Icon(hejiPainter(R.drawable.heji_utility_delete), contentDescription = stringResource(R.string.delete), tint = colors.error)
                }
            }
        }
        item(key = "info") {
            Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp), colors = CardDefaults.cardColors(containerColor = colors.cardBackground)) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Rows with a blank value are dropped; crop and variety are joined and
                    // trimmed, so a missing variety leaves no stray space.
                    listOf(
                        "地块" to serviceCase.fieldName, "作物" to "${serviceCase.cropName} ${serviceCase.cropVariety}".trim(),
                        "面积" to serviceCase.fieldArea, "生育期" to serviceCase.growthStage, "问题" to serviceCase.issueType
                    ).filter { it.second.isNotBlank() }.forEach { (label, value) ->
                        Text("$label：$value", fontSize = 13.sp, color = colors.textSecondary)
                    }
                    TextButton(onClick = { showFollowUp.value = true }) { Text("添加回访") }
                }
            }
        }
        item(key = "compare") { AgriBeforeAfterComparisonCard(serviceCase, onImageClick) }
        // Only active records are shown, newest first, recomputed on every recomposition.
        val records = serviceCase.activeRecords.sortedByDescending { it.serviceTime }
        items(records.size, key = { records[it].id }) { index ->
            val record = records[index]
            TimelineRecordCard(
                record = record,
                onImageClick = onImageClick,
                onDelete = { deletingRecord.value = record },
                onCreateOutbound = { outboundRecord.value = record }
            )
        }
        item(key = "bottom") { Spacer(Modifier.height(24.dp)) }
    }

    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { setShowDeleteConfirm(showDeleteConfirm, false) },
            title = { Text("删除服务档案") },
            text = { Text("删除后不可恢复，确定删除吗？") },
            confirmButton = { TextButton(onClick = DeleteCaseAction(serviceCase, navController, showDeleteConfirm)) { Text(stringResource(R.string.delete), color = colors.error) } },
            dismissButton = { TextButton(onClick = { setShowDeleteConfirm(showDeleteConfirm, false) }) { Text(stringResource(R.string.cancel)) } }
        )
    }
    // This dialog and the outbound one below are driven by a nullable state: a non-null record
    // both opens the dialog and names its target, and null closes it.
    deletingRecord.value?.let { record ->
        AlertDialog(
            onDismissRequest = { setDeletingRecord(deletingRecord, null) },
            title = { Text("删除服务记录") },
            text = { Text("确定删除这条${record.type}记录吗？") },
            confirmButton = { TextButton(onClick = DeleteRecordAction(serviceCase, record, deletingRecord)) { Text(stringResource(R.string.delete), color = colors.error) } },
            dismissButton = { TextButton(onClick = { setDeletingRecord(deletingRecord, null) }) { Text(stringResource(R.string.cancel)) } }
        )
    }
    outboundRecord.value?.let { record ->
        AlertDialog(
            onDismissRequest = { setOutboundRecord(outboundRecord, null) },
            title = { Text("生成出库") },
            text = { Text("将这次作业的实际用药从库存中扣减？") },
            confirmButton = { TextButton(onClick = CreateOutboundAction(serviceCase, record, context, outboundRecord)) { Text("确认出库") } },
            dismissButton = { TextButton(onClick = { setOutboundRecord(outboundRecord, null) }) { Text(stringResource(R.string.cancel)) } }
        )
    }
    // Prefers the local uri over the remote url, and the title falls back to a generic label when
    // the photo has no address.
    viewedPhoto.value?.let { photo ->
        AlertDialog(
            onDismissRequest = { viewedPhoto.value = null },
            title = { Text(photo.address.ifBlank { "现场照片" }) },
            text = { AsyncImage(model = photo.localUri ?: photo.url, contentDescription = null, modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)) },
            confirmButton = { TextButton(onClick = { viewedPhoto.value = null }) { Text(stringResource(R.string.close)) } }
        )
    }
    if (showFollowUp.value) {
        AgriFollowUpDialog(serviceCase, onDismiss = { showFollowUp.value = false })
    }
}

/** A follow-up visit: what was seen, the advice given and the customer's feedback. */
@Composable
private fun AgriFollowUpDialog(serviceCase: AgriServiceCase, onDismiss: () -> Unit) {
    // Only the description is needed to save; every field is trimmed on save, and the record is
    // stamped with the current time, a random UUID, type 回访 and node type FOLLOW_UP.
    val description = remember { mutableStateOf("") }
    val solution = remember { mutableStateOf("") }
    val feedback = remember { mutableStateOf("") }
    // Starts as 继续观察, and the save falls back to it if the field is cleared.
    val result = remember { mutableStateOf("继续观察") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("添加回访") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                AgriField("现场情况", description, singleLine = false)
                AgriField("建议方案", solution, singleLine = false)
                AgriField("客户反馈", feedback, singleLine = false)
                AgriField("服务结果", result)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val now = System.currentTimeMillis()
                    AgriServiceRepository.addRecord(
                        serviceCase.id,
                        AgriServiceRecord(
                            id = UUID.randomUUID().toString(),
                            serviceTime = now,
                            type = "回访",
                            description = description.value.trim(),
                            solution = solution.value.trim(),
                            feedback = feedback.value.trim(),
                            result = result.value.trim().ifBlank { "继续观察" },
                            nodeType = "FOLLOW_UP"
                        )
                    )
                    onDismiss()
                },
                enabled = description.value.isNotBlank()
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

/**
 * Plain setters used by the detail screen's click handlers and dialogs; each one assigns the value
 * directly.
 */
internal fun setShowDeleteConfirm(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setDeletingRecord(state: MutableState<AgriServiceRecord?>, value: AgriServiceRecord?) { state.value = value }
internal fun setOutboundRecord(state: MutableState<AgriServiceRecord?>, value: AgriServiceRecord?) { state.value = value }

/** Writes the case (customer, field, each visit) to an A4 PDF and hands it to the share sheet. */
internal fun shareAgriServicePdf(context: Context, serviceCase: AgriServiceCase) {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
    // The empty last entry becomes a blank line between the case header and the records.
    val lines = mutableListOf(
        serviceCase.title,
        "客户：${serviceCase.customerName} ${serviceCase.customerPhone}",
        "地块：${serviceCase.fieldName.ifBlank { serviceCase.customerAddress }}",
        "作物：${serviceCase.cropName} ${serviceCase.cropVariety}  面积：${serviceCase.fieldArea}",
        "状态：${serviceCase.status}",
        ""
    )
    // Records are listed oldest first, the reverse of the on-screen timeline. Optional parts are
    // left out when empty, but the photo line is always written and counts only photos not marked
    // deleted.
    serviceCase.activeRecords.sortedBy { it.serviceTime }.forEach { record ->
        lines += "${dateFormat.format(Date(record.serviceTime))}  ${record.type}"
        if (record.description.isNotBlank()) lines += "  情况：${record.description}"
        if (record.diagnosis.isNotBlank()) lines += "  诊断：${record.diagnosis}"
        if (record.solution.isNotBlank()) lines += "  方案：${record.solution}"
        if (record.productNames.isNotEmpty()) lines += "  用药：${record.productNames.joinToString("、")}"
        if (record.feedback.isNotBlank()) lines += "  反馈：${record.feedback}"
        lines += "  照片：${record.photos.count { !it.isDeleted }} 张 ${record.photoAddress}"
    }
    // The name uses the first 8 characters of the id; a shorter id is used whole.
    val file: File = FileShareHelper.createCacheFile(context, "农事服务_${serviceCase.id.take(8)}.pdf")
    // Any exception while building or writing the PDF turns ok false, and a toast is shown instead
    // of the share sheet.
    val ok = runCatching {
        val document = PdfDocument()
        val paint = Paint().apply { textSize = 12f }
        // 595 by 842 points is A4. The 40-point side margins leave 515 for text, and 60 lines at
        // 12.5 points from a first baseline of 50 put the last baseline at 50 + 59 × 12.5 = 787.5.
        val perPage = 60
        wrapPdfLines(lines, paint, 595f - 2 * 40f).chunked(perPage).forEachIndexed { pageIndex, pageLines ->
            val page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, pageIndex + 1).create())
            pageLines.forEachIndexed { i, line -> page.canvas.drawText(line, 40f, 50f + i * 12.5f, paint) }
            document.finishPage(page)
        }
        // Writing happens only after every page has been finished, which PdfDocument.writeTo
        // requires.
        file.outputStream().use { document.writeTo(it) }
        document.close()
    }.isSuccess
    if (ok) {
        FileShareHelper.shareFile(context, file, "application/pdf", "分享农事服务档案")
    } else {
        Toast.makeText(context, "PDF 生成失败", Toast.LENGTH_SHORT).show()
    }
}

/** Splits each line at its line breaks and wraps it to fit within [maxWidth] for [paint]. */
private fun wrapPdfLines(lines: List<String>, paint: Paint, maxWidth: Float): List<String> =
    lines.flatMap { it.lines() }.flatMap { line ->
        if (line.isEmpty()) {
            // An empty line is kept as one empty line, so the blank separators survive wrapping.
            listOf(line)
        } else {
            val out = mutableListOf<String>()
            var rest = line
            while (rest.isNotEmpty()) {
                // breakText counts how many characters fit in maxWidth, measuring forward;
                // coerceAtLeast(1) ensures the loop always advances even when a single character
                // is wider than the page. For example, a 100-character line of which 40 fit per
                // row becomes pieces of 40, 40 and 20.
                val count = paint.breakText(rest, true, maxWidth, null).coerceAtLeast(1)
                out += rest.substring(0, count)
                rest = rest.substring(count)
            }
            out
        }
    }
