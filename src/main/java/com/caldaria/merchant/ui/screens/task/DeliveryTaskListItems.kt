/*
 * Fills a lazy list with one task card for each filtered delivery task, then a 1 dp spacer at the
 * end. Each card gets its own callback objects for navigate, speak, accept and accept-and-notify.
 * The callbacks share one coroutine scope, view model, context and speech state, but each is bound
 * to that card's task.
 */
package com.caldaria.merchant.ui.screens.task

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.data.model.DeliveryTask
import com.caldaria.merchant.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope

internal class DeliveryTaskListItems(
    private val filteredTasks: List<DeliveryTask>,
    private val isTablet: Boolean,
    private val isDeliveryRole: Boolean,
    private val colors: AppColors,
    private val onNavigateToDetail: (String) -> Unit,
    private val scope: CoroutineScope,
    private val viewModel: DeliveryTaskViewModel,
    private val context: Context,
    private val ttsDelegate: MutableState<TextToSpeech?>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) { emitTaskItems(lazyColumn) }

    private fun emitTaskItems(lazyColumn: LazyListScope) {
        val list = filteredTasks
        // TaskKey is typed as a nullable key function, so the key lambda below calls it with the
        // index and task. Keys are used only when it is non-null; otherwise the list falls back to
        // position-based items.
        val function: ((Int, DeliveryTask) -> Any)? = TaskKey
        val tablet = isTablet
        val deliveryRole = isDeliveryRole
        val appColors = colors
        val navigate = onNavigateToDetail
        val coroutineScope = scope
        val taskModel = viewModel
        val ctx = context
        val ttsState = ttsDelegate
        // The item count follows the list size, so an empty list emits no cards but still gets the
        // trailing spacer.
        lazyColumn.items(
            count = list.size,
            key = if (function != null) { index: Int -> function(index, list[index]) } else null,
            // All items share one content type; the lookup only touches the item.
            contentType = { index: Int -> run { val task = list[index]; null } }
        ) { index ->
            val task = list[index]
            // The index is passed along with the task, so the card can vary by position. Each
            // callback is a fresh object built from the locals captured above.
            ModernTaskCard(
                task = task,
                index = index,
                onNavigate = NavigateToTaskDetail(navigate, task),
                onSpeak = SpeakTaskAction(coroutineScope, taskModel, task, ctx, ttsState),
                onAccept = AcceptTaskAction(coroutineScope, taskModel, task, ctx),
                isTablet = tablet,
                isDeliveryRole = deliveryRole,
                onAcceptAndNotify = AcceptTaskAndNotify(coroutineScope, taskModel, task, ctx),
                colors = appColors
            )
        }
        // This 1 dp spacer is appended after all cards in every case, including when there are no
        // tasks.
        lazyColumn.item { Spacer(modifier = Modifier.height(1.dp)) }
    }
}
