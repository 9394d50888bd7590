/*
 * Adds fixed vertical spacing between items of a referral lazy list.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.ReferralSpacer() {
    // Only the height is set, so this adds 24dp of vertical space without asking for any width.
    Spacer(Modifier.height(24.dp))
}
