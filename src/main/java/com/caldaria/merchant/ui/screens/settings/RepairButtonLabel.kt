/*
 * Provides row contents for buttons. One variant, for the repair-all button, shows a sync icon and
 * the number of auto-repairable issues. The other, for dialog confirm buttons, swaps its text for
 * a spinner while a repair runs.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.InventoryHealthResult
import com.caldaria.merchant.ui.components.hejiPainter

/**
 * The count is taken on every composition. For example, 3 repairable out of 5 issues formats the
 * string with 3. The icon keeps its drawable colours through Color.Unspecified and has no content
 * description, since the text names the action.
 */
internal fun RepairButtonLabel(
    data: InventoryHealthResult
): @Composable RowScope.() -> Unit = {
        Icon(
            hejiPainter(R.drawable.heji_utility_sync),
            contentDescription = null,
            modifier = Modifier.size(26.dp),
            tint = Color.Unspecified
        )
        Spacer(Modifier.width(8.dp))
        val count = data.issues.count { it.canAutoRepair }
        Text(stringResource(R.string.governance_repair_all_safe, count), fontWeight = FontWeight.Bold)
}

/** Confirm-button content of the repair dialogs: a spinner replaces the text while repairing. */
internal fun RepairButtonLabel(repairing: MutableState<Boolean>): @Composable RowScope.() -> Unit = {
    if (repairing.value) {
        // repairing.value is read during composition, so turning it false brings the confirm text
        // back.
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Text(stringResource(R.string.confirm))
    }
}
