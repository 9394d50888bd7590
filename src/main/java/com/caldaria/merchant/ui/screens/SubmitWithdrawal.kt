/*
 * Sends a withdrawal request with the current access token and reports the result by snackbar. On
 * success it closes the withdraw sheet, shows a confirmation and then passes all of the screen's
 * state holders to loadData. On failure the sheet stays open and only an error message is shown.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.CommissionRecord
import com.caldaria.merchant.data.model.CreateWithdrawalRequest
import com.caldaria.merchant.data.model.ReferralSummaryResponse
import com.caldaria.merchant.data.model.WithdrawalRequest
import com.caldaria.merchant.data.repository.ReferralRepository
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope

internal suspend fun submitWithdrawal(
    snackbarHostState: SnackbarHostState,
    amount: Double,
    accountName: String,
    accountNo: String,
    showWithdrawSheet: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    noPermission: MutableState<Boolean>,
    summary: MutableState<ReferralSummaryResponse?>,
    records: MutableState<List<CommissionRecord>>,
    withdrawals: MutableState<List<WithdrawalRequest>>
) {
    val token = ApiConfig.accessToken
    // A null or blank token ends the call before any request is made, and an expired-login message
    // is shown.
    if (token.isNullOrBlank()) {
        showSnackbarMessage(snackbarHostState, "登录状态已失效")
        return
    }
    ReferralRepository.createWithdrawal(
        token,
        CreateWithdrawalRequest(
            amount,
            "manual",
            accountName,
            accountNo
        )
    )
        .onSuccess {
            showWithdrawSheet.value = false
            showSnackbarMessage(snackbarHostState, "提现申请已提交")
            // Because showSnackbarMessage suspends until the snackbar is dismissed, loadData only
            // starts after the confirmation goes away.
            loadData(scope, snackbarHostState, loading, noPermission, summary, records, withdrawals)
        }
        .onFailure {
            // Uses the exception's message when there is one, otherwise a localized fallback
            // string.
            showSnackbarMessage(snackbarHostState, it.message ?: appString(R.string.auto_l10n_d05232f19bba))
        }
}
