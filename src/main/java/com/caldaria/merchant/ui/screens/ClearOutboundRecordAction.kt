/*
 * A no-argument callback that resets the shared outboundRecord state to null by calling
 * setOutboundRecord.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.AgriServiceRecord

private class ClearOutboundRecordAction(
    private val outboundRecord: MutableState<AgriServiceRecord?>
) : Function0<Unit> {
    override operator fun invoke() {
        setOutboundRecord(outboundRecord, null)
    }
}
