/*
 * Picks the action text for a shop membership row from three state flags and draws it as a small
 * semibold Text, callable only inside the caller's Row scope.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R

@Composable
internal fun RowScope.MembershipActionLabel(
    isPending: Boolean,
    isRejected: Boolean,
    isApproved: Boolean
) {
    // One label per membership state:
    //   - Pending  → withdraw the request
    //   - Rejected → clear the entry
    //   - Otherwise → leave the shop
    val text = when {
        isPending  -> stringResource(R.string.shop_membership_withdraw)
        isRejected -> stringResource(R.string.shop_membership_clear)
        else       -> stringResource(R.string.shop_membership_leave)
    }
    // Color is chosen apart from the text: rejected or approved both get the first color and every
    // other case gets the second. So with isPending and isRejected both true, the text is the
    // withdraw string while the color is the rejected one.
    val label = if (isRejected) Color(0xFFDC4C4C) else if (isApproved) Color(0xFFDC4C4C) else Color(0xFFD97706)
    Text(
        text = text,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        color = label
    )
}
