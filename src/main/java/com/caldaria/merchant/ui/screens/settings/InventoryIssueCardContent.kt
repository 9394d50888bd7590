/*
 * Builds the expandable body of an inventory health issue card as a lambda in
 * AnimatedVisibilityScope, so a caller can pass it as animated content. It shows the issue detail,
 * then a side-by-side comparison of current and expected values when either one exists. Last comes
 * a repair button wired to onRepair, or a manual-check notice when the issue can't be repaired
 * automatically.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.InventoryHealthIssue

/**
 * Returns the content lambda instead of drawing at once. The color argument tints only the
 * current-value card, while the expected value is always shown in GovernanceGreen.
 */
internal fun InventoryIssueCardContent(
    issue: InventoryHealthIssue,
    onRepair: () -> Unit,
    color: Color
): @Composable AnimatedVisibilityScope.() -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            HorizontalDivider(color = GovernanceLine)
            Text(issue.detail, style = MaterialTheme.typography.bodySmall)
            // The whole row is skipped when both values are null, so no empty row takes space.
            if (issue.currentValue != null || issue.expectedValue != null) {
                Row(verticalAlignment = Alignment.Top) {
                    issue.currentValue?.let { current -> ValueComparisonCard(stringResource(R.string.governance_current_value), current.toString(), color, Modifier.weight(1f)) }
                    // The spacer appears only when both cards are shown. With a single card,
                    // weight(1f) lets that card fill the row alone.
                    if (issue.currentValue != null && issue.expectedValue != null) {
                        Spacer(Modifier.width(8.dp))
                    }
                    issue.expectedValue?.let { expected -> ValueComparisonCard(stringResource(R.string.governance_expected_value), expected.toString(), GovernanceGreen, Modifier.weight(1f)) }
                }
            }
            if (issue.canAutoRepair) {
                Button(
                    onClick = onRepair,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = GovernanceGreen),
                    shape = RoundedCornerShape(14.dp)
                ) {
                    Text("اعتماد العلاج")
                }
            } else {
                // The notice's second argument is true only when severity is exactly "CRITICAL".
                // Any other value, including other casing, gives false.
                GovernanceInlineNotice(stringResource(R.string.governance_manual_check_required), issue.severity == "CRITICAL")
            }
        }
}
