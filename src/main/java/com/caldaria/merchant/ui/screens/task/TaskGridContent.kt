/*
 * Fills a lazy grid with one ModernTaskCard per filtered task, followed by a spacer, and wires
 * each card's detail, publish, delete and accept actions to the view model.
 */
package com.caldaria.merchant.ui.screens.task

import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** LazyGridScope content-builder functor for the task grid. Keys each card by its task id,
 *  attaches each card's click and action callbacks, and appends one trailing bottom item. */
internal class TaskGridContent(
    private val filteredTasks: kotlin.collections.List<com.caldaria.merchant.data.model.DeliveryTask>,
    private val isTablet: kotlin.Boolean,
    private val isDeliveryRole: kotlin.Boolean,
    private val colors: com.caldaria.merchant.ui.theme.AppColors,
    private val onNavigateToDetail: (String) -> kotlin.Unit,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val viewModel: DeliveryTaskViewModel,
    private val context: android.content.Context,
    private val ttsState: androidx.compose.runtime.MutableState<TextToSpeech?>
) : (LazyGridScope) -> kotlin.Unit {
    /**
     * The grid calls this with its scope, and every callback built here closes over its own task,
     * so a card always acts on the task it displays.
     */
    override fun invoke(gridScope: LazyGridScope) {
        // The index is the position within filteredTasks. Delete and accept run in coroutines on
        // the captured scope, so clicks return at once and pending work ends if that scope is
        // cancelled.
        gridScope.itemsIndexed(filteredTasks, key = TaskIdKey) { index, task ->
            ModernTaskCard(
                task = task,
                index = index,
                onClick = TaskDetailClick(onNavigateToDetail, task),
                onCatchAction = TaskPublishClick(scope, viewModel, task, context, ttsState),
                onDeleteAction = { scope.launch { deleteTaskAndNotify(viewModel, task, context) } },
                isTablet = isTablet,
                isDeliveryMode = isDeliveryRole,
                onAcceptAction = { scope.launch { runTaskAction(viewModel, task, context) } },
                colors = colors
            )
        }
        // This item is added even when filteredTasks is empty, and it leaves 100 dp of space after
        // the last card.
        gridScope.item {
            Spacer(modifier = Modifier.height(100.dp))
        }
    }
}
