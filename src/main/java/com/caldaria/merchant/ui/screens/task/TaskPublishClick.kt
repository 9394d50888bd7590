/*
 * Click callback that publishes a task, then shows a toast and speaks a success message with the
 * task number.
 */
package com.caldaria.merchant.ui.screens.task

import android.speech.tts.TextToSpeech
import android.widget.Toast
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.launch

internal class TaskPublishClick(private val scope: kotlinx.coroutines.CoroutineScope, private val viewModel: DeliveryTaskViewModel, private val task: com.caldaria.merchant.data.model.DeliveryTask, private val context: android.content.Context, private val ttsState: androidx.compose.runtime.MutableState<TextToSpeech?>) : () -> kotlin.Unit {
    override fun invoke() {
        // All three steps run in order in one coroutine, so the toast and speech follow only a
        // publishTask call that returns without throwing.
        scope.launch {
            viewModel.publishTask(task.id)
            Toast.makeText(context, appString(R.string.auto_l10n_792ec2887907), Toast.LENGTH_SHORT).show()
            ttsState.speakPublishSuccess(task.taskNumber)
        }
    }
}
