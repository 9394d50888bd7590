/*
 * Publishes one task when invoked: a coroutine in the given scope asks the view model to publish
 * by id, then shows a toast and speaks through the shared TextToSpeech holder.
 */
package com.caldaria.merchant.ui.screens.task

import android.content.Context
import android.speech.tts.TextToSpeech
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryTask
import com.caldaria.merchant.utils.appString

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PublishTaskAction(
    private val scope: CoroutineScope,
    private val viewModel: DeliveryTaskViewModel,
    private val task: DeliveryTask,
    private val context: Context,
    private val tts: MutableState<TextToSpeech?>
) : () -> Unit {
    /**
     * All steps run in order within one coroutine, so a throw from publishTask skips both the
     * toast and the speech, and each call launches anew.
     */
    override fun invoke() {
        scope.launch {
            viewModel.publishTask(task.id)
            Toast.makeText(context, appString(R.string.auto_l10n_792ec2887907), Toast.LENGTH_SHORT).show()
            // Passes the state holder itself, not its current engine, along with the task number.
            tts.speakPublishSuccess(task.taskNumber)
        }
    }
}
