/*
 * Turns accepting one task into a no-argument click callback: each invocation launches a coroutine
 * in the given scope that accepts the stored task id through the view model.
 */
package com.caldaria.merchant.ui.screens.task

import android.content.Context
import android.widget.Toast
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 在协程中接单并弹出成功提示。 */
internal class AcceptTaskClick(
    private val scope: CoroutineScope,
    private val viewModel: DeliveryTaskViewModel,
    private val taskId: String,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        launchAccept()
    }

    private fun launchAccept() {
        scope.launch {
            viewModel.acceptTask(taskId)
            // Shown only once acceptTask returns without throwing.
            Toast.makeText(context, appString(R.string.auto_l10n_c572f0fb6f10), Toast.LENGTH_SHORT).show()
        }
    }
}
