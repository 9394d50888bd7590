/*
 * Lists delivery tasks in three status tabs, as one column on phones and a two-column grid at
 * 600dp width or more. The screen collects the ViewModel's uiState and loads tasks once on entry.
 * tasksForTab splits them for both the tab counts and the visible list. A TextToSpeech engine is
 * created on entry and exposed through ttsState only after it initializes, so speakPublishSuccess
 * stays silent until then. The grid content receives ttsState together with the scope and
 * ViewModel for card actions, while runTaskAction picks publish or accept from the task's status.
 */
package com.caldaria.merchant.ui.screens.task

import android.content.Context
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryTask
import com.caldaria.merchant.data.model.TaskStatus
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString
import java.util.Locale
import kotlinx.coroutines.coroutineScope

/** The list tabs: tasks still to publish, tasks on the road, and finished ones. */
internal fun tasksForTab(tasks: List<DeliveryTask>, tab: Int): List<DeliveryTask> = when (tab) {
    // Tab 0 holds drafts and published tasks and tab 1 accepted and in-progress ones; any other
    // index, including out-of-range ones, falls to finished.
    0 -> tasks.filter { it.status == TaskStatus.DRAFT || it.status == TaskStatus.PUBLISHED }
    1 -> tasks.filter { it.status == TaskStatus.ACCEPTED || it.status == TaskStatus.IN_PROGRESS }
    else -> tasks.filter { it.status == TaskStatus.COMPLETED || it.status == TaskStatus.CANCELLED }
}

/** Reads the publish aloud through the screen's TextToSpeech, when one is ready. */
internal fun MutableState<TextToSpeech?>.speakPublishSuccess(taskNumber: String) {
    // QUEUE_FLUSH cuts off anything still being spoken, and with no ready engine the call does
    // nothing; the utterance id embeds the task number.
    value?.speak("配送任务${taskNumber}已发布", TextToSpeech.QUEUE_FLUSH, null, "publish_$taskNumber")
}

/** The card's main action for the task's status: publish a draft, accept a published task. */
internal suspend fun runTaskAction(viewModel: DeliveryTaskViewModel, task: DeliveryTask, context: Context) {
    // Any status other than draft and published makes this a no-op.
    when (task.status) {
        TaskStatus.DRAFT -> {
            viewModel.publishTask(task.id)
            Toast.makeText(context, appString(R.string.auto_l10n_792ec2887907), Toast.LENGTH_SHORT).show()
        }
        // coroutineScope suspends until any coroutine launched in it has finished, so
        // runTaskAction returns only after that accept work completes.
        TaskStatus.PUBLISHED -> coroutineScope { AcceptTaskAction(this, viewModel, task, context)() }
        else -> Unit
    }
}

@Composable
internal fun ModernTaskCard(
    task: DeliveryTask,
    index: Int,
    onClick: () -> Unit,
    onCatchAction: () -> Unit,
    onDeleteAction: () -> Unit,
    isTablet: Boolean,
    isDeliveryMode: Boolean,
    onAcceptAction: () -> Unit,
    colors: AppColors
) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = colors.cardBackground)
    ) {
        // Tablets get 16dp padding, phones 12dp.
        Column(Modifier.padding(if (isTablet) 16.dp else 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // The index is zero-based, so the first card is numbered 1.
                Text("${index + 1}. ${task.taskNumber}", fontWeight = FontWeight.Bold, color = colors.textPrimary)
                Text(task.status.displayName, color = Color(task.status.color))
            }
            task.customerName?.let { Text(it, color = colors.textSecondary) }
            task.customerAddress?.let { Text(it, color = colors.textTertiary) }
            // Shows the order count and the driver, with a placeholder when no driver is assigned.
            Text("${task.orderIds.size} 个订单 · 司机: ${task.driverName ?: "未指派"}", color = colors.textSecondary)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Publish appears only for drafts, and only outside delivery mode.
                if (!isDeliveryMode && task.status == TaskStatus.DRAFT) {
                    TextButton(onClick = onCatchAction) { Text("发布") }
                }
                // Accept is offered in both modes for published tasks.
                if (task.status == TaskStatus.PUBLISHED) {
                    TextButton(onClick = onAcceptAction) { Text("接单") }
                }
                if (!isDeliveryMode) {
                    TextButton(onClick = onDeleteAction) { Text("删除") }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeliveryTasksScreen(
    navController: NavController?,
    viewModel: DeliveryTaskViewModel = hiltViewModel(),
    isDeliveryRole: Boolean = false
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = AppTheme.colors
    val uiState by viewModel.uiState.collectAsState()
    // Index passed to tasksForTab; starts on the first tab and returns there whenever the screen
    // leaves composition.
    val selectedTab = remember { mutableIntStateOf(0) }
    val isRefreshing = remember { mutableStateOf(false) }
    // Stays null until the engine reports a successful init, and a failed init leaves it null, so
    // nothing is spoken.
    val ttsState = remember { mutableStateOf<TextToSpeech?>(null) }
    // 600dp or more switches to two grid columns and larger card padding.
    val isTablet = LocalConfiguration.current.screenWidthDp >= 600

    DisposableEffect(Unit) {
        // Declared first so the init callback can refer to the engine that the constructor is
        // still building.
        var tts: TextToSpeech? = null
        tts = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // The language is set only after a successful init, and then the engine is
                // published.
                tts?.language = Locale.CHINESE
                ttsState.value = tts
            }
        }
        val ttsResult = TtsDisposableEffect(ttsState)
        onDispose {
            // Read before ttsResult is disposed, so the check below sees whether the engine ever
            // became ready.
            val readyTts = ttsState.value
            ttsResult.dispose()
            // Only an engine that never reached ttsState is shut down here; this line does not
            // shut down a ready one.
            if (readyTts !== tts) tts?.shutdown()
        }
    }
    // Runs once when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) { viewModel.loadTasks() }

    // Labels follow the same order as tasksForTab's indexes.
    val tabs = listOf("待发布", "配送中", "已完成")
    val filteredTasks = tasksForTab(uiState.tasks, selectedTab.intValue)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("配送任务") },
                navigationIcon = {
                    IconButton(onClick = { navController?.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = appString(R.string.back))
                    }
                },
                actions = {
                    IconButton(onClick = RefreshTasksAction(viewModel, isRefreshing)) {
                        Icon(Icons.Default.Refresh, contentDescription = "刷新")
                    }
                }
            )
        },
        floatingActionButton = {
            if (!isDeliveryRole) {
                // The delivery role is not offered task creation.
                FloatingActionButton(onClick = { navController?.navigate("create_delivery_task") }) {
                    Icon(
                        painter = hejiPainter(R.drawable.heji_utility_add),
                        contentDescription = appString(R.string.auto_l10n_6b717cac5182),
                        modifier = Modifier.size(30.dp),
                        tint = Color.Unspecified
                    )
                }
            }
        },
        containerColor = colors.pageBackground
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Each tab label refilters the whole list for its count; tasks with statuses DRAFT,
            // PUBLISHED, COMPLETED give counts 2, 0, 1.
            TabRow(selectedTabIndex = selectedTab.intValue) {
                tabs.forEachIndexed { index, title ->
                    Tab(
                        selected = selectedTab.intValue == index,
                        onClick = SelectTabAction(SelectTabAction(selectedTab), index),
                        text = { Text("$title (${tasksForTab(uiState.tasks, index).size})") }
                    )
                }
            }
            // An empty tab shows the loading text while loading and the empty text otherwise; a
            // tab with tasks shows them even while loading.
            if (filteredTasks.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(if (uiState.isLoading) "加载中..." else "暂无任务", color = colors.textSecondary)
                }
            } else {
                // Tapping a card opens the delivery_task_detail route for that task's id.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(if (isTablet) 2 else 1),
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    content = TaskGridContent(
                        filteredTasks, isTablet, isDeliveryRole, colors,
                        { taskId -> navController?.navigate("delivery_task_detail/$taskId") },
                        scope, viewModel, context, ttsState
                    )
                )
            }
        }
    }
}
