/*
 * A callback that asks AgriServiceRepository to create an outbound entry from one execution record
 * of a case, using the case id and the record id. It shows the outcome in a toast, then clears the
 * shared outboundRecord state.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.AgriServiceRecord
import com.caldaria.merchant.data.repository.AgriServiceRepository
import com.caldaria.merchant.utils.appString

internal class CreateOutboundAction(
    private val case: AgriServiceCase,
    private val record: AgriServiceRecord,
    private val context: Context,
    private val outboundRecord: MutableState<AgriServiceRecord?>
) : Function0<Unit> {
    override operator fun invoke() {
        AgriServiceRepository.createOutboundFromExecution(case.id, record.id)
            .onSuccess {
                Toast.makeText(
                    context,
                    appString(R.string.auto_l10n_84b6d4c6510f, it),
                    Toast.LENGTH_SHORT
                ).show()
            }
            .onFailure {
                Toast.makeText(
                    context,
                    it.message ?: appString(R.string.auto_l10n_f348e78d509f),
                    Toast.LENGTH_LONG
                ).show()
            }
        // Runs after the result chain on both outcomes, so the selected record is cleared whether
        // creation succeeded or failed.
        setOutboundRecord(outboundRecord, null)
    }
}
