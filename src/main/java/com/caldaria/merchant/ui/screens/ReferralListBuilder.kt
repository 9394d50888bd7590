/*
 * Builds the referral screen's lazy list: summary, actions, info and poster cards, then a tab row,
 * then either commission records or withdrawal requests depending on the selected tab, and finally
 * a spacer. Every state holder belongs to the caller and is only borrowed here. The choice between
 * records and withdrawals is made by reading selectedTab.value each time invoke runs. The withdraw
 * button and the tab row write back into showWithdrawSheet and selectedTab, so the caller's own
 * reads of those holders react to these clicks.
 */
package com.caldaria.merchant.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.AccountTree
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.CommissionRecord
import com.caldaria.merchant.data.model.ReferralSummaryResponse
import com.caldaria.merchant.data.model.WithdrawalRequest
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the LazyListScope function type, so an instance can be passed directly as a
 * LazyColumn content block.
 */
internal class ReferralListBuilder(
    private val summary: MutableState<ReferralSummaryResponse?>,
    private val showWithdrawSheet: MutableState<Boolean>,
    private val posterBitmap: MutableState<Bitmap?>,
    private val clipboardManager: ClipboardManager,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val selectedTab: MutableState<Int>,
    private val records: MutableState<List<CommissionRecord>>,
    private val withdrawals: MutableState<List<WithdrawalRequest>>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            ReferralSummaryCard(summary.value)
        }
        lazyColumn.item {
            ReferralActionsCard(
                summary = summary.value,
                onWithdraw = { showWithdrawSheet.value = true }
            )
        }
        lazyColumn.item {
            ReferralInfoCard(summary.value)
        }
        lazyColumn.item {
            PosterCard(
                summary = summary.value,
                posterBitmap = posterBitmap,
                clipboardManager = clipboardManager,
                scope = scope,
                snackbarHostState = snackbarHostState
            )
        }
        lazyColumn.item {
            ReferralTabs(
                selectedTab = selectedTab.value,
                onSelectTab = { selectedTab.value = it }
            )
        }
        // Index 0 shows commission records; any other index, for example 1 or 2, shows
        // withdrawals.
        if (selectedTab.value == 0) {
            // An empty list becomes a single EmptyState item rather than no rows at all.
            if (records.value.isEmpty()) {
                lazyColumn.item {
                    EmptyState(
                        icon = Icons.Outlined.AccountTree,
                        title = appString(R.string.auto_l10n_f9af98d0b4b9),
                        subtitle = appString(R.string.auto_l10n_16f1e6522df4)
                    )
                }
            } else {
                // No key is given, so each row is identified by its position in the list.
                lazyColumn.items(records.value) { record ->
                    CommissionRow(record)
                }
            }
        } else {
            if (withdrawals.value.isEmpty()) {
                lazyColumn.item {
                    EmptyState(
                        icon = Icons.Outlined.AccountBalanceWallet,
                        title = appString(R.string.auto_l10n_02f2142af6d1),
                        subtitle = appString(R.string.auto_l10n_ffb83a22514d)
                    )
                }
            } else {
                lazyColumn.items(withdrawals.value) { request ->
                    WithdrawalRow(request)
                }
            }
        }
        // The spacer is added after every branch, so the list always ends with 12 dp of empty
        // space.
        lazyColumn.item {
            Spacer(modifier = Modifier.height(12.dp))
        }
    }
}
