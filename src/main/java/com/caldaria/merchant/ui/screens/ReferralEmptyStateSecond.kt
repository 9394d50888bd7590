/*
 * Shows a second empty-state message for another referral list section.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * Same shape as ReferralEmptyStateFirst; only the string resource differs.
 */
@Composable
fun LazyItemScope.ReferralEmptyStateSecond() {
    EmptyState(appString(R.string.auto_l10n_0fec8eaf865e))
}
