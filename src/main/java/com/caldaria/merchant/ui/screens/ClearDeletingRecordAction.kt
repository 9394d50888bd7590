/*
 * A no-argument callback that resets the shared deletingRecord state to null by calling
 * setDeletingRecord.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.AgriServiceRecord

private class ClearDeletingRecordAction(
    private val deletingRecord: MutableState<AgriServiceRecord?>
) : Function0<Unit> {
    override operator fun invoke() {
        setDeletingRecord(deletingRecord, null)
    }
}
