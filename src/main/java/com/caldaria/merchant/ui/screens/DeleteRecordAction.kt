/*
 * A callback that deletes one record of a case through AgriServiceRepository, using the case id
 * and the record id, and then clears deletingRecord.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.AgriServiceRecord
import com.caldaria.merchant.data.repository.AgriServiceRepository

internal class DeleteRecordAction(
    private val case: AgriServiceCase,
    private val record: AgriServiceRecord,
    private val deletingRecord: MutableState<AgriServiceRecord?>
) : Function0<Unit> {
    override operator fun invoke() {
        AgriServiceRepository.deleteRecord(case.id, record.id)
        // The shared state is reset only after the repository call has returned.
        setDeletingRecord(deletingRecord, null)
    }
}
