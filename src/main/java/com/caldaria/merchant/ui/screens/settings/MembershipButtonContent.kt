/*
 * Builds the row content for a membership action button. It shows a spinner whenever a membership
 * action is running, and picks its label from the membership's state.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R

internal fun MembershipButtonContent(
    isPending: Boolean,
    isRejected: Boolean,
    membershipActionId: MutableState<String?>,
): @Composable RowScope.() -> Unit = {
        if (membershipActionId.value != null) {
            // The spinner reads the shared membershipActionId rather than this button's own
            // membership, so it appears on every button built with that same state while any
            // removal runs.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(7.dp))
        }
        Text(
            stringResource(
                when {
                    // Pending is checked before rejected, so a membership flagged as both shows
                    // withdraw; neither flag gives leave.
                    isPending -> R.string.shop_membership_withdraw
                    isRejected -> R.string.shop_membership_clear
                    else -> R.string.shop_membership_leave
                }
            )
        )
}
