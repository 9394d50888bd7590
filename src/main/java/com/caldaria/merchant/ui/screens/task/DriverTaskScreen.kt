/*
 * Lists the current driver's delivery tasks from DeliveryTaskViewModel and lets the driver act on
 * each one: read it aloud, accept it, upload a proof photo, complete it or browse its proofs.
 * Tasks load once when the screen enters composition. A view-model error is shown once as a toast
 * and then cleared. Several remembered holders carry state across events: uploadTaskId survives
 * the round trip to the image picker, the preview trio drives a full-screen pager dialog, and
 * ttsState holds the speech engine only after it has started. Logging out goes through a
 * confirmation dialog that uses the auth repository from the Hilt entry point.
 */
package com.caldaria.merchant.ui.screens.task

import android.net.Uri
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryTask
import com.caldaria.merchant.data.model.TaskDeliveryProof
import com.caldaria.merchant.data.model.TaskStatus
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Locale

/** The text read aloud for a task: its number, customer, address and notes. */
internal fun driverTaskSpeech(task: DeliveryTask): String = buildString {
    // The task number is always spoken. Customer and address are added only when they are non-null
    // and non-blank, and notes only when non-blank. A task with a number, a customer and blank
    // notes yields just two sentences.
    append("配送任务").append(task.taskNumber).append("。")
    task.customerName?.takeIf { it.isNotBlank() }?.let { append("客户").append(it).append("。") }
    task.customerAddress?.takeIf { it.isNotBlank() }?.let { append("地址").append(it).append("。") }
    if (task.notes.isNotBlank()) append("备注").append(task.notes).append("。")
}

/** The delivery role's own screen: the tasks assigned to this driver, or open for accepting. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DriverTaskScreen(
    navController: NavController?,
    viewModel: DeliveryTaskViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = AppTheme.colors
    val uiState by viewModel.uiState.collectAsState()
    // Stays null until the engine reports SUCCESS, so the read button's speak call does nothing
    // before then or if start-up fails.
    val ttsState = remember { mutableStateOf<TextToSpeech?>(null) }
    val showLogoutDialog = remember { mutableStateOf(false) }
    val uploadTaskId = remember { mutableStateOf<String?>(null) }
    val previewTaskId = remember { mutableStateOf<String?>(null) }
    val previewProofList = remember { mutableStateOf<List<TaskDeliveryProof>>(emptyList()) }
    val previewProofIndex = remember { mutableIntStateOf(0) }
    // Remembered so one formatter is reused across recompositions; it is handed to each proof
    // page.
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }
    // Resolved once through the Hilt entry point and used only by the logout action.
    val authRepository = remember {
        dagger.hilt.android.EntryPointAccessors.fromApplication(
            context.applicationContext,
            com.caldaria.merchant.di.AuthRepositoryEntryPoint::class.java
        ).authRepository()
    }

    DisposableEffect(Unit) {
        // Declared before assignment so the init callback, which can run after the constructor
        // returns, can refer to the same instance.
        var tts: TextToSpeech? = null
        tts = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // On any other status the language is left unset and ttsState stays null.
                tts?.language = Locale.CHINESE
                ttsState.value = tts
            }
        }
        // Its result is disposed together with this effect; it receives the same ttsState holder.
        val ttsDispose = TtsDisposableEffect(ttsState)
        onDispose {
            // Read before ttsDispose.dispose() runs. An engine that never reached ttsState (failed
            // or still starting) is shut down here directly; one that was published is left to
            // ttsDispose.
            val stored = ttsState.value
            ttsDispose.dispose()
            if (stored !== tts) tts?.shutdown()
        }
    }
    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadTasks() }
    // Keyed on the message, so each new error shows one toast. clearError sets it back to null,
    // which reruns the effect with nothing to show.
    LaunchedEffect(uiState.error) {
        uiState.error?.let {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            viewModel.clearError()
        }
    }

    // The id is cleared even when the picker is cancelled (uri null), so a later pick can't attach
    // to a stale task.
    val pickProofLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val taskId = uploadTaskId.value
        uploadTaskId.value = null
        if (uri != null && taskId != null) viewModel.addDeliveryProof(taskId, uri.toString())
    }

    val driverId = uiState.currentDriverId
    // Drafts and cancelled tasks are dropped. The rest are kept if unassigned, if the driver id is
    // unknown, or if they match. With driverId "d1", a task for "d2" is hidden; with driverId
    // null, every remaining task shows.
    val myTasks = uiState.tasks.filter { task ->
        task.status != TaskStatus.DRAFT && task.status != TaskStatus.CANCELLED &&
            (task.driverId == null || driverId == null || task.driverId == driverId)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("我的配送任务") },
                actions = { TextButton(onClick = { showLogoutDialog.value = true }) { Text(appString(R.string.settings_logout)) } }
            )
        },
        containerColor = colors.pageBackground
    ) { padding ->
        if (myTasks.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                // An empty list reads as loading while isLoading is true, otherwise as having no
                // tasks.
                Text(if (uiState.isLoading) "加载中..." else "暂无配送任务", color = colors.textSecondary)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keyed by task id so item state follows the task when the list changes order.
                items(myTasks, key = { it.id }) { task ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = colors.cardBackground)
                    ) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(task.taskNumber, fontWeight = FontWeight.Bold, color = colors.textPrimary)
                                Text(task.status.displayName, color = Color(task.status.color))
                            }
                            task.customerName?.let { Text(it, color = colors.textSecondary) }
                            task.customerAddress?.let { Text(it, color = colors.textTertiary) }
                            if (task.deliveryProofs.isNotEmpty()) {
                                // Opening the preview always starts at the first proof of this
                                // task.
                                TextButton(onClick = {
                                    previewProofList.value = task.deliveryProofs
                                    previewProofIndex.intValue = 0
                                    previewTaskId.value = task.id
                                }) { Text("查看凭证 (${task.deliveryProofs.size})") }
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                // QUEUE_FLUSH cuts off any speech in progress, and the task id is
                                // the utterance id.
                                TextButton(onClick = {
                                    ttsState.value?.speak(driverTaskSpeech(task), TextToSpeech.QUEUE_FLUSH, null, task.id)
                                }) { Text("朗读") }
                                // PUBLISHED tasks can be accepted. ACCEPTED and IN_PROGRESS tasks
                                // can take proofs and be completed. Every other status gets only
                                // the read button.
                                when (task.status) {
                                    TaskStatus.PUBLISHED -> TextButton(onClick = AcceptTaskAndNotify(scope, viewModel, task, context)) {
                                        Text("接单")
                                    }
                                    TaskStatus.ACCEPTED, TaskStatus.IN_PROGRESS -> {
                                        // The id must be stored before launching, because the
                                        // picker callback reads it to know which task the image
                                        // belongs to.
                                        TextButton(onClick = {
                                            uploadTaskId.value = task.id
                                            pickProofLauncher.launch("image/*")
                                        }) { Text("上传凭证") }
                                        // Completes at once, without confirmation or any check
                                        // that a proof exists.
                                        TextButton(onClick = { viewModel.completeDelivery(task.id) }) { Text("完成配送") }
                                    }
                                    else -> Unit
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Needs both an id and a non-empty list. Closing only nulls previewTaskId, so the list stays
    // until the next opening replaces it.
    if (previewTaskId.value != null && previewProofList.value.isNotEmpty()) {
        // The page count is read from the list lambda. initialPage takes effect only when the
        // pager state is first created.
        val pagerState = rememberPagerState(initialPage = previewProofIndex.intValue) { previewProofList.value.size }
        Dialog(
            onDismissRequest = { previewTaskId.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Column(Modifier.fillMaxSize().background(Color.Black)) {
                // weight(1f) gives the pager all the height above the close button.
                HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
                    DriverTaskScreenProofPage(
                        page, previewProofList, dateFormat, previewTaskId, scope, viewModel, context, previewProofIndex
                    )
                }
                TextButton(
                    onClick = { previewTaskId.value = null },
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                ) { Text(appString(R.string.dts_close_preview), color = Color(0xFF6B7280)) }
            }
        }
    }

    // Visible only while the flag is set; dismissing or cancelling just clears it.
    if (showLogoutDialog.value) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog.value = false },
            title = { Text("退出登录") },
            text = { Text("确定退出当前账号吗？") },
            confirmButton = { TextButton(onClick = LogoutAction(scope, context, authRepository, navController, showLogoutDialog)) { Text(appString(R.string.settings_logout)) } },
            dismissButton = { TextButton(onClick = { showLogoutDialog.value = false }) { Text(appString(R.string.cancel)) } }
        )
    }
}
