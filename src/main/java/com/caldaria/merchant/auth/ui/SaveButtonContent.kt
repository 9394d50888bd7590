/*
 * Draws the content of a text button: a small progress indicator while the saving state reads
 * true, and otherwise a Save or Edit label chosen by the editing state. It receives the row scope,
 * the Composer and the change mask that Compose passes to such content. It skips work when the
 * composer allows and wraps the body in trace events while tracing runs. The two branches sit in
 * separate replaceable groups, so Compose can switch between indicator and label without mixing
 * their slots.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

private class SaveButtonContent(
    private val isSavingState: MutableState<Boolean>,
    private val isEditingState: MutableState<Boolean>
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        textButtonScope: RowScope,
        composer: Composer,
        changed: Int
    ) {
        // When the change mask under 0x0051 equals 0x0010 and the composer is skipping, the
        // earlier content is kept by jumping to the group end. Returning here also bypasses
        // traceEventEnd, which fits because no trace was started.
        if ((changed and 0x0051) == 0x0010) {
            val shouldExecute = composer.skipping
            if (shouldExecute) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -2058449754,
                changed,
                -1,
                "com.caldaria.merchant.auth.ui.UserProfileScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (UserProfileScreen.kt:343)"
            )
        }
        if (`UserProfileScreen$lambda$18`(isSavingState)) {
            composer.startReplaceableGroup(1006754318)
            val modifier = androidx.compose.ui.Modifier.size(16.dp)
            CircularProgressIndicator(
                modifier = modifier,
                color = Color(0xFF6B46C1),
                strokeWidth = 2.dp
            )
            composer.endReplaceableGroup()
        } else {
            composer.startReplaceableGroup(1007120490)
            // The label shows the save string while editing and the edit string otherwise, in the
            // same colour as the indicator.
            Text(
                text = if (`UserProfileScreen$lambda$15`(isEditingState)) appString(R.string.save) else appString(R.string.edit),
                color = Color(0xFF6B46C1),
                fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
            )
            composer.endReplaceableGroup()
        }
        if (isTraceInProgress()) traceEventEnd()
    }
}
