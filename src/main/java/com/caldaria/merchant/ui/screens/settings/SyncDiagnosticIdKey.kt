/*
 * Private to this file; it yields each diagnostic event's id as its key.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.data.api.SyncDiagnosticEvent

private object SyncDiagnosticIdKey : (SyncDiagnosticEvent) -> Any? {
    override fun invoke(event: SyncDiagnosticEvent): Any = event.id
}
