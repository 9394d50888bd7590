/*
 * Shows the referral program: an invite code with copy and poster actions, a commission balance
 * with a withdrawal dialog, and tabs of commission and withdrawal records. loadData runs once when
 * the screen enters composition and writes into state holders owned by ReferralCenterScreen. The
 * screen shows a spinner, a not-enabled message or the list, depending on the loading and
 * noPermission flags. The withdrawal dialog submits through submitWithdrawal in the screen's
 * scope, and a poster bitmap stays in a dialog until it is cleared. Most composables below only
 * render their arguments and report taps through callbacks.
 */
package com.caldaria.merchant.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.CommissionRecord
import com.caldaria.merchant.data.model.ReferralSummaryResponse
import com.caldaria.merchant.data.model.WithdrawalRequest
import com.caldaria.merchant.data.repository.ReferralRepository
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 推荐中心：邀请码（复制邀请文案、生成海报）、佣金余额与提现、佣金记录和提现记录。
 */
@Composable
fun ReferralCenterScreen(navController: NavController) {
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val clipboardManager = LocalClipboardManager.current
    // loading starts true, so the spinner shows before loadData has run.
    val loading = remember { mutableStateOf(true) }
    val noPermission = remember { mutableStateOf(false) }
    val summary = remember { mutableStateOf<ReferralSummaryResponse?>(null) }
    val records = remember { mutableStateOf<List<CommissionRecord>>(emptyList()) }
    val withdrawals = remember { mutableStateOf<List<WithdrawalRequest>>(emptyList()) }
    val showWithdrawSheet = remember { mutableStateOf(false) }
    val posterBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val selectedTab = remember { mutableStateOf(0) }

    // Keyed on Unit, so data loads once per entry into composition, not on every recomposition.
    // loadData starts its own coroutine in the screen scope.
    LaunchedEffect(Unit) { loadData(scope, snackbarHostState, loading, noPermission, summary, records, withdrawals) }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = colors.pageBackground
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(hejiPainter(R.drawable.heji_utility_back), contentDescription = appString(R.string.back), tint = colors.textPrimary)
                }
                lambda1()
            }
            when {
                // loading is checked first, so the not-enabled state appears only after loading
                // has finished.
                loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                noPermission.value -> EmptyState(
                    icon = Icons.Outlined.Info,
                    title = "暂未开通推荐有礼",
                    subtitle = "开通订阅后即可邀请好友，获得佣金"
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    content = ReferralListBuilder(
                        summary, showWithdrawSheet, posterBitmap, clipboardManager, scope,
                        snackbarHostState, selectedTab, records, withdrawals
                    )
                )
            }
        }
    }

    // available falls back to 0 until the summary loads. Submission runs in a coroutine on the
    // screen scope and receives the same state holders that loadData fills.
    if (showWithdrawSheet.value) {
        WithdrawDialog(
            available = summary.value?.account?.availableBalance ?: 0.0,
            onDismiss = { showWithdrawSheet.value = false },
            onSubmit = { amount, accountName, accountNo ->
                scope.launch {
                    submitWithdrawal(
                        snackbarHostState, amount, accountName, accountNo, showWithdrawSheet, scope,
                        loading, noPermission, summary, records, withdrawals
                    )
                }
            }
        )
    }
    // A non-null bitmap opens the poster dialog, and dismissing or confirming clears it, which
    // closes the dialog. The image height is capped at 480 dp.
    posterBitmap.value?.let { bitmap ->
        AlertDialog(
            onDismissRequest = { posterBitmap.value = null },
            text = { Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp)) },
            confirmButton = { TextButton(onClick = { posterBitmap.value = null }, content = lambda8) }
        )
    }
}

/** Eligibility first; an eligible account then loads its summary, commission records and withdrawals. */
internal fun loadData(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    loading: MutableState<Boolean>,
    noPermission: MutableState<Boolean>,
    summary: MutableState<ReferralSummaryResponse?>,
    records: MutableState<List<CommissionRecord>>,
    withdrawals: MutableState<List<WithdrawalRequest>>
) {
    scope.launch {
        // Sets loading again, so every call, not only the first, shows the spinner until the end.
        loading.value = true
        val token = ApiConfig.accessToken
        // Without a token the account is treated as not enabled, and no request is made.
        if (token.isNullOrBlank()) {
            noPermission.value = true
            loading.value = false
            return@launch
        }
        // Each failure message is shown in its own coroutine, so waiting on the snackbar does not
        // hold up the loads that follow.
        val eligibility = ReferralRepository.checkEligibility(token)
            .onFailure { scope.launch { showSnackbarMessage(snackbarHostState, it.message ?: "加载失败") } }
        val eligible = eligibility.getOrNull()?.eligible == true
        // noPermission is true only when the check succeeded and said no. A failed check leaves it
        // false, so the list renders with empty data after the error snackbar.
        noPermission.value = eligibility.isSuccess && !eligible
        // The three loads run one after another, and a failing one does not stop the next.
        if (eligible) {
            ReferralRepository.getSummary(token)
                .onSuccess { summary.value = it }
                .onFailure { scope.launch { showSnackbarMessage(snackbarHostState, it.message ?: "加载失败") } }
            ReferralRepository.getRecords(token).onSuccess { records.value = it }
                .onFailure { scope.launch { showSnackbarMessage(snackbarHostState, it.message ?: "加载失败") } }
            ReferralRepository.getWithdrawals(token).onSuccess { withdrawals.value = it }
                .onFailure { scope.launch { showSnackbarMessage(snackbarHostState, it.message ?: "加载失败") } }
        }
        // Reached on every path after the token check, eligible or not.
        loading.value = false
    }
}

/**
 * The code is inserted into the invitation text exactly as given.
 */
internal fun buildInviteMessage(inviteCode: String): String =
    "我在用这款农资店管理软件开单、管库存很方便，注册时填写我的邀请码 $inviteCode 即可享受优惠。"

/**
 * Yuan sign plus two decimals, formatted with the default locale.
 */
private fun yuan(value: Double) = "¥${String.format("%.2f", value)}"

/**
 * Minute-precision local time, shared by commission and withdrawal rows.
 */
private val recordTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)

@Composable
private fun ReferralCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = AppTheme.colors.cardBackground)
    ) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() } }
}

/**
 * The rate is a fraction and prints as a whole percentage. Example: 0.15 shows as 15%.
 */
@Composable
internal fun ReferralBrandHeader(currentRate: Double) {
    Text(
        "当前佣金比例 ${String.format("%.0f", currentRate * 100)}%",
        modifier = Modifier.padding(horizontal = 16.dp),
        color = AppTheme.colors.textSecondary
    )
}

/**
 * A missing summary or account shows 0 for every balance, and the withdraw button stays enabled
 * either way.
 */
@Composable
internal fun BalanceHero(summary: ReferralSummaryResponse?, onWithdrawClick: () -> Unit) {
    val colors = AppTheme.colors
    val account = summary?.account
    ReferralCard {
        Text("可提现余额", color = colors.textSecondary, fontSize = 13.sp)
        Text(yuan(account?.availableBalance ?: 0.0), fontSize = 28.sp, fontWeight = FontWeight.Black, color = colors.primary)
        Text("待入账 ${yuan(account?.pendingBalance ?: 0.0)} · 已提现 ${yuan(account?.withdrawnAmount ?: 0.0)}", fontSize = 12.sp, color = colors.textTertiary)
        Button(onClick = onWithdrawClick) { Text("申请提现") }
    }
}

/**
 * Rate header above total commission and successful referral count, both falling back to 0 without
 * a summary.
 */
@Composable
internal fun ReferralSummaryCard(summary: ReferralSummaryResponse?) {
    Column {
        ReferralBrandHeader(currentRate = summary?.currentRate ?: 0.0)
        Spacer(Modifier.height(8.dp))
        ReferralCard {
            Text("累计佣金 ${yuan(summary?.account?.totalCommission ?: 0.0)}", fontWeight = FontWeight.SemiBold, color = AppTheme.colors.textPrimary)
            Text("成功推荐 ${summary?.account?.successfulReferralOrders ?: 0} 单", fontSize = 13.sp, color = AppTheme.colors.textSecondary)
        }
    }
}

/**
 * Delegates to the balance card and passes the withdraw callback through unchanged.
 */
@Composable
internal fun ReferralActionsCard(summary: ReferralSummaryResponse?, onWithdraw: () -> Unit) {
    BalanceHero(summary = summary, onWithdrawClick = onWithdraw)
}

@Composable
internal fun ReferralInfoCard(summary: ReferralSummaryResponse?) {
    val colors = AppTheme.colors
    ReferralCard {
        Text("奖励规则", fontWeight = FontWeight.SemiBold, color = colors.textPrimary)
        Text("好友通过你的邀请码开通订阅，你可获得订阅金额 ${String.format("%.0f", (summary?.currentRate ?: 0.0) * 100)}% 的佣金。", fontSize = 13.sp, color = colors.textSecondary)
        // The next-rate hint appears only while a positive number of orders remains. Example:
        // ordersToNextRate 3 and nextRate 0.2 read as 3 more orders to reach 20%.
        if ((summary?.ordersToNextRate ?: 0) > 0) {
            Text(
                "再推荐 ${summary?.ordersToNextRate} 单，比例升至 ${String.format("%.0f", (summary?.nextRate ?: 0.0) * 100)}%",
                fontSize = 13.sp,
                color = colors.textSecondary
            )
        }
    }
}

@Composable
internal fun InviteCard(code: String?, onGeneratePoster: (String) -> Unit, onCopyCode: (String) -> Unit) {
    val colors = AppTheme.colors
    ReferralCard {
        Text("我的邀请码", color = colors.textSecondary, fontSize = 13.sp)
        Text(code ?: "—", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = colors.textPrimary)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both actions stay disabled while the code is null, and each passes the code itself
            // to its callback.
            Button(onClick = { code?.let(onCopyCode) }, enabled = code != null) { Text("复制邀请文案") }
            OutlinedButton(onClick = { code?.let(onGeneratePoster) }, enabled = code != null, content = lambda5)
        }
    }
}

@Composable
internal fun PosterCard(
    summary: ReferralSummaryResponse?,
    posterBitmap: MutableState<Bitmap?>,
    clipboardManager: ClipboardManager,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    // The latest summary is copied into a remembered state on every recomposition, so the invite
    // item reads a holder that tracks this parameter.
    val summaryState = remember { mutableStateOf(summary) }
    summaryState.value = summary
    InviteCardItem(summaryState, posterBitmap, clipboardManager, scope, snackbarHostState)
}

@Composable
internal fun ReferralTabs(selectedTab: Int, onSelectTab: (Int) -> Unit) {
    // Two fixed tabs that report index 0 or 1.
    TabRow(selectedTabIndex = selectedTab, modifier = Modifier.padding(horizontal = 16.dp)) {
        Tab(selected = selectedTab == 0, onClick = { onSelectTab(0) }, text = { Text("佣金记录") })
        Tab(selected = selectedTab == 1, onClick = { onSelectTab(1) }, text = { Text("提现记录") })
    }
}

@Composable
internal fun CommissionRow(record: CommissionRecord) {
    val colors = AppTheme.colors
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp)) {
        Column(Modifier.weight(1f)) {
            // Shows the payment amount and the rate as a percentage, with the commission credited
            // on the right.
            Text("订阅 ${yuan(record.paymentAmount)} × ${String.format("%.0f", record.commissionRate * 100)}%", color = colors.textPrimary, fontSize = 14.sp)
            Text(recordTimeFormat.format(Date(record.createdAt)), color = colors.textTertiary, fontSize = 12.sp)
        }
        Text("+${yuan(record.commissionAmount)}", color = colors.success, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun WithdrawalRow(request: WithdrawalRequest) {
    val colors = AppTheme.colors
    // Known status codes map to display labels, and any other code is shown as it is.
    val status = when (request.status) {
        "pending" -> "审核中"
        "approved" -> "已通过"
        "paid" -> "已打款"
        "rejected" -> "已拒绝"
        else -> request.status
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp)) {
        Column(Modifier.weight(1f)) {
            Text("${request.accountName} ${request.accountNo}", color = colors.textPrimary, fontSize = 14.sp)
            // requestedAt is used when it is positive and createdAt otherwise, so a request
            // without a request time still shows a date.
            Text(recordTimeFormat.format(Date(request.requestedAt.takeIf { it > 0 } ?: request.createdAt)), color = colors.textTertiary, fontSize = 12.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(yuan(request.amount), color = colors.textPrimary, fontWeight = FontWeight.SemiBold)
            Text(status, color = colors.textSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * Info icon, the title and a blank subtitle, which the full version then leaves out.
 */
@Composable
internal fun EmptyState(title: String) {
    EmptyState(icon = Icons.Outlined.Info, title = title, subtitle = "")
}

@Composable
internal fun EmptyState(icon: ImageVector, title: String, subtitle: String) {
    val colors = AppTheme.colors
    Column(
        Modifier.fillMaxWidth().padding(vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(40.dp), tint = colors.textTertiary)
        Spacer(Modifier.height(8.dp))
        Text(title, color = colors.textSecondary, fontWeight = FontWeight.Medium)
        if (subtitle.isNotBlank()) Text(subtitle, color = colors.textTertiary, fontSize = 12.sp)
    }
}

/** Amount up to the available balance, and the account (name and number) the money goes to. */
@Composable
internal fun WithdrawDialog(available: Double, onDismiss: () -> Unit, onSubmit: (Double, String, String) -> Unit) {
    // Inputs are held as raw text; an amount that is not a number parses to null.
    val amount = remember { mutableStateOf("") }
    val accountName = remember { mutableStateOf("") }
    val accountNo = remember { mutableStateOf("") }
    val value = amount.value.toDoubleOrNull()
    // The server checks the amount against the balance and answers why it refuses.
    val valid = value != null && value > 0.0 && accountName.value.isNotBlank() && accountNo.value.isNotBlank()
    // Confirm sends the parsed amount with the trimmed name and account. The 0.0 fallback is never
    // sent, because the button is enabled only when the amount parsed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("申请提现") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("可提现 ${yuan(available)}", color = AppTheme.colors.textSecondary)
                OutlinedTextField(amount.value, { amount.value = it }, label = { Text("提现金额") }, singleLine = true)
                OutlinedTextField(accountName.value, { accountName.value = it }, label = { Text("收款人姓名") }, singleLine = true)
                OutlinedTextField(accountNo.value, { accountNo.value = it }, label = { Text("收款账号") }, singleLine = true)
            }
        },
        confirmButton = { TextButton(onClick = { onSubmit(value ?: 0.0, accountName.value.trim(), accountNo.value.trim()) }, enabled = valid, content = lambda9) },
        dismissButton = { TextButton(onClick = onDismiss, content = lambda6) }
    )
}
