/*
 * Shows the shop's subscription page and takes a chosen plan through quoting and payment.
 * SubscriptionScreen loads the active plans and the shop's status once, and ranks plans with
 * professionalPlanLevel to pick one featured plan and compute the current level. All screen state
 * lives in MutableState holders that are passed into the item and action helpers, so those helpers
 * write straight into this screen's state. Choosing a plan runs selectProfessionalPlan, which
 * fetches a quote before SubscriptionPaymentDialog opens. Paying launches
 * createSubscriptionPayment, and QrCodePaymentDialog appears once a payment response exists and
 * its flag is set; finishing it refreshes the status from the server.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.CreatePaymentResponse
import com.caldaria.merchant.data.model.SubscriptionPlan
import com.caldaria.merchant.data.model.SubscriptionQuote
import com.caldaria.merchant.data.model.SubscriptionStatusResponse
import com.caldaria.merchant.data.repository.SubscriptionRepository
import com.caldaria.merchant.di.AuthRepositoryEntryPoint
import com.caldaria.merchant.di.SubscriptionRepositoryEntryPoint
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppTheme
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal val SubTextPrimary = Color(0xFF1F2937)
internal val SubTextSecondary = Color(0xFF6B7280)
internal val SubTextTertiary = Color(0xFF9CA3AF)
internal val SubDivider = Color(0xFFE5E7EB)

/**
 * Whole amounts drop the decimals and others keep two: 199.0 gives "199" and 19.9 gives "19.90".
 * String.format uses the default locale, so the decimal separator follows the device.
 */
internal fun formatPrice(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else String.format("%.2f", value)

/** Plans rank trial < monthly < quarterly < yearly < lifetime; a shop may not move down while its plan runs. */
internal fun professionalPlanLevel(name: String?): Int = when (name?.lowercase()) {
    // The name is lowercased first, so "Yearly" ranks 4. Null, empty and "free" rank 0, and any
    // name not listed ranks 2, the same as monthly.
    null, "", "free" -> 0
    "trial", "trial_30", "test" -> 1
    "monthly" -> 2
    "quarterly" -> 3
    "yearly", "annual" -> 4
    "lifetime" -> 5
    else -> 2
}

/**
 * 订阅：当前状态、7 天试用、vivo 优惠券、专业版方案与更多方案；选定方案后报价并以支付宝、微信或扫码支付，支付结果以服务器状态为准。
 */
@Composable
fun SubscriptionScreen(navController: NavController) {
    // The repositories come from Hilt entry points on the application context. remember keeps the
    // lookup to once per composition instead of once per recomposition.
    val context = LocalContext.current
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    val app = context.applicationContext
    val authRepository = remember { EntryPointAccessors.fromApplication(app, AuthRepositoryEntryPoint::class.java).authRepository() }
    val subscriptionRepository = remember {
        EntryPointAccessors.fromApplication(app, SubscriptionRepositoryEntryPoint::class.java).subscriptionRepository()
    }

    // These holders are the screen's shared state. The helpers below receive the holders
    // themselves rather than their values, so they can update them.
    val subscriptionStatus = remember { mutableStateOf<SubscriptionStatusResponse?>(null) }
    val plans = remember { mutableStateOf<List<SubscriptionPlan>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val isProcessingPayment = remember { mutableStateOf(false) }
    val trialApplicationSubmitted = remember { mutableStateOf(false) }
    val selectedPlan = remember { mutableStateOf<SubscriptionPlan?>(null) }
    val selectedQuote = remember { mutableStateOf<SubscriptionQuote?>(null) }
    val annualQuote = remember { mutableStateOf<SubscriptionQuote?>(null) }
    val showPaymentDialog = remember { mutableStateOf(false) }
    val paymentMethod = remember { mutableStateOf("wechat") }
    val paymentResponse = remember { mutableStateOf<CreatePaymentResponse?>(null) }
    val showQrCodeDialog = remember { mutableStateOf(false) }
    val showAllProfessionalPlans = remember { mutableStateOf(false) }

    // Runs once when the screen enters composition. Plans load first, keeping only active ones
    // ordered by sortOrder, and a failure stores its message for the error item. The status is
    // refreshed next. The spinner is cleared after both steps whether or not they succeeded.
    LaunchedEffect(Unit) {
        subscriptionRepository.getPlans()
            .onSuccess { plans.value = it.filter { plan -> plan.isActive }.sortedBy { plan -> plan.sortOrder } }
            .onFailure { errorState.value = it.message }
        refreshSubscriptionStatus(authRepository, subscriptionRepository, subscriptionStatus)
        isLoading.value = false
    }

    val status = subscriptionStatus.value
    // A missing, expired or inactive subscription counts as level 0, so an expired yearly shop
    // ranks as free and no plan is below it.
    val currentPlanLevel = if (status == null || status.isExpired || !status.hasSubscription) 0 else professionalPlanLevel(status.plan?.name)
    // Plans priced at zero are left out, so the free tier never appears as a purchasable card.
    val paidPlans = plans.value.filter { it.price > 0.0 }
    // A yearly or annual plan is preferred. Without one the highest-ranked plan is featured: from
    // monthly, quarterly and lifetime, lifetime (level 5) wins. On a tie, maxByOrNull keeps the
    // first plan.
    val featuredPlan = paidPlans.firstOrNull { professionalPlanLevel(it.name) == 4 } ?: paidPlans.maxByOrNull { professionalPlanLevel(it.name) }
    // featuredPlan is null only when paidPlans is empty, so otherPlans is then empty too.
    val otherPlans = paidPlans.filter { it.id != featuredPlan?.id }

    // Keyed on the featured plan's id, so the quote is fetched again only when a different plan
    // becomes featured. Without a shop id or token the effect stops quietly. A failed quote leaves
    // annualQuote as it was, which may still hold an earlier plan's quote, and the card then shows
    // that amount or the plan price.
    LaunchedEffect(featuredPlan?.id) {
        val plan = featuredPlan ?: return@LaunchedEffect
        val shopId = authRepository.getCurrentShopId() ?: return@LaunchedEffect
        val token = ApiConfig.accessToken ?: return@LaunchedEffect
        subscriptionRepository.getQuote(shopId, plan.id, token).onSuccess { annualQuote.value = it }
    }

    // The Box lets the loading spinner sit over the list instead of taking a row.
    Box(Modifier.fillMaxSize().background(colors.pageBackground)) {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // The hero helper returns item content, which is invoked here with this item scope.
            item(key = "hero") { SubscriptionScreenHeroContent(subscriptionStatus, navController)(this) }
            item(key = "trial") {
                SubscriptionStatusItem(
                    colors, subscriptionStatus, isProcessingPayment, trialApplicationSubmitted, scope,
                    authRepository, context, subscriptionRepository, errorState
                )
            }
            item(
                key = "coupon",
                content = { CouponCardItem(colors, isProcessingPayment, scope, authRepository, subscriptionRepository, context, subscriptionStatus, errorState)(this) }
            )
            if (featuredPlan != null) {
                item(key = "featured") {
                    FeaturedPlanItem(
                        featuredPlan, currentPlanLevel, annualQuote, subscriptionStatus, scope, authRepository,
                        context, subscriptionRepository, selectedPlan, selectedQuote, showPaymentDialog
                    )
                }
            }
            // The "more" row stays while other plans exist. Their rows are added only when
            // showAllProfessionalPlans is on.
            if (otherPlans.isNotEmpty()) {
                item(key = "more") { MorePlansItem(showAllProfessionalPlans) }
                if (showAllProfessionalPlans.value) {
                    // Keys get a "plan_" prefix, which keeps them apart from the fixed item keys.
                    // LazyColumn requires every key to be unique.
                    items(
                        count = otherPlans.size,
                        key = { index -> "plan_${otherPlans[index].id}" },
                        itemContent = subscriptionPlanItem(
                            otherPlans, currentPlanLevel, subscriptionStatus, scope, authRepository, context,
                            subscriptionRepository, selectedPlan, selectedQuote, showPaymentDialog
                        )
                    )
                }
            }
            item(key = "assurance") { SubscriptionErrorItem(subscriptionStatus, errorState) }
            item(key = "bottom") { Spacer(Modifier.height(24.dp)) }
        }
        // Visible only until the first load effect finishes.
        if (isLoading.value) CircularProgressIndicator(Modifier.align(Alignment.Center))
    }

    // Copying the state into a local lets the null check smart-cast plan for the dialog call.
    val plan = selectedPlan.value
    if (showPaymentDialog.value && plan != null) {
        SubscriptionPaymentDialog(
            plan = plan,
            quote = selectedQuote.value,
            isProcessing = isProcessingPayment.value,
            onDismiss = { showPaymentDialog.value = false },
            onPay = { method ->
                scope.launch {
                    createSubscriptionPayment(
                        method, authRepository, context, subscriptionRepository, isProcessingPayment, paymentMethod,
                        selectedPlan, paymentResponse, showPaymentDialog, scope, subscriptionStatus, showQrCodeDialog
                    )
                }
            }
        )
    }
    // Both the flag and a response are needed; a set flag with no response shows nothing.
    val response = paymentResponse.value
    if (showQrCodeDialog.value && response != null) {
        QrCodePaymentDialog(
            response = response,
            subscriptionRepository = subscriptionRepository,
            onDismiss = { showQrCodeDialog.value = false },
            onPaymentComplete = {
                showQrCodeDialog.value = false
                scope.launch { refreshSubscriptionStatus(authRepository, subscriptionRepository, subscriptionStatus) }
            }
        )
    }
}

/** Quotes the plan for this shop (an upgrade is credited), then opens the payment dialog. */
internal fun selectProfessionalPlan(
    scope: CoroutineScope,
    authRepository: AuthRepository,
    context: Context,
    subscriptionRepository: SubscriptionRepository,
    selectedPlanState: MutableState<SubscriptionPlan?>,
    selectedQuoteState: MutableState<SubscriptionQuote?>,
    showPaymentDialogState: MutableState<Boolean>,
    plan: SubscriptionPlan
) {
    // The quote is written before the plan and the flag. The dialog therefore opens with this
    // plan's quote and never shows the previous one. With no shop id or token, or when the quote
    // fails, the quote is null and the dialog falls back to the plan's own prices.
    scope.launch {
        val shopId = authRepository.getCurrentShopId()
        val token = ApiConfig.accessToken
        selectedQuoteState.value = if (shopId != null && token != null) {
            subscriptionRepository.getQuote(shopId, plan.id, token).getOrNull()
        } else {
            null
        }
        selectedPlanState.value = plan
        showPaymentDialogState.value = true
    }
}

@Composable
internal fun SubscriptionHero(status: SubscriptionStatusResponse?, onBack: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.primary)
            .padding(bottom = 20.dp)
    ) {
        IconButton(onClick = onBack) {
            Icon(hejiPainter(R.drawable.heji_utility_back), contentDescription = null, tint = Color.White)
        }
        Column(Modifier.padding(horizontal = 24.dp)) {
            Text("会员订阅", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // The order matters. No subscription is checked first, then expiry, then the remaining
            // days; a plan with no day count shows only its name.
            val line = when {
                status == null || !status.hasSubscription -> "当前为免费版：商品、客户、订单各限 5 条"
                status.isExpired -> "${status.plan?.displayName ?: "订阅"}已过期"
                status.daysRemaining != null -> "${status.plan?.displayName ?: "订阅"} · 剩余 ${status.daysRemaining} 天"
                else -> status.plan?.displayName ?: "已订阅"
            }
            Text(line, color = Color.White.copy(alpha = 0.9f), fontSize = 14.sp)
        }
    }
}

@Composable
internal fun FeaturedProfessionalPlan(
    plan: SubscriptionPlan,
    annualQuote: SubscriptionQuote?,
    isCurrentPlan: Boolean,
    canSelect: Boolean,
    onSubscribe: () -> Unit
) {
    val colors = AppTheme.colors
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = colors.cardBackground)
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(plan.displayName, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = colors.textPrimary)
            plan.description?.let { Text(it, fontSize = 13.sp, color = colors.textSecondary) }
            // A quote's payable amount, which may be lower after an upgrade credit, takes
            // precedence over the list price.
            Text("¥${formatPrice(annualQuote?.payableAmount ?: plan.price)}", fontSize = 28.sp, fontWeight = FontWeight.Black, color = colors.primary)
            // The original price is shown only when it is higher than the current price.
            plan.originalPrice?.takeIf { it > plan.price }?.let { Text("原价 ¥${formatPrice(it)}", fontSize = 12.sp, color = colors.textTertiary) }
            plan.features.forEach { Text("· $it", fontSize = 13.sp, color = colors.textSecondary) }
            // The button is disabled on the shop's current plan and wherever canSelect is false.
            Button(
                onClick = onSubscribe,
                enabled = canSelect && !isCurrentPlan,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = colors.primary)
            ) {
                if (isCurrentPlan) Text("当前方案") else FeaturedProfessionalChoosePlanText(canSelect, colors)
            }
        }
    }
}

@Composable
internal fun CompactProfessionalPlanRow(plan: SubscriptionPlan, isCurrentPlan: Boolean, isAvailable: Boolean, onAction: () -> Unit) {
    val colors = AppTheme.colors
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(plan.displayName, fontWeight = FontWeight.SemiBold, color = colors.textPrimary)
            // The duration suffix appears only for positive day counts: 29.0 and 30 days give "¥29
            // / 30天", while 0 days shows only the price.
            Text("¥${formatPrice(plan.price)}" + if (plan.durationDays > 0) " / ${plan.durationDays}天" else "", fontSize = 13.sp, color = colors.textSecondary)
        }
        OutlinedButton(onClick = onAction, enabled = isAvailable && !isCurrentPlan) {
            // The label mirrors the enabled rule: the current plan, a selectable plan, or a plan
            // that is unavailable.
            Text(if (isCurrentPlan) "当前方案" else if (isAvailable) "选择" else "不可降级")
        }
    }
}

@Composable
internal fun MorePlansDisclosure(showMore: Boolean, onClick: () -> Unit) {
    Text(
        if (showMore) "收起其他方案" else "查看更多方案",
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 24.dp, vertical = 10.dp),
        color = AppTheme.colors.primary,
        fontWeight = FontWeight.Medium
    )
}

@Composable
internal fun SubscriptionAssuranceCard(status: SubscriptionStatusResponse?) {
    Column(Modifier.padding(horizontal = 24.dp, vertical = 8.dp)) {
        Text("支付完成后立即生效，数据始终保留。", fontSize = 12.sp, color = SubTextSecondary)
        // The expiry note needs a subscription that has expired; a shop that never subscribed does
        // not see it.
        if (status?.hasSubscription == true && status.isExpired) {
            Text("订阅已过期，续费后恢复全部功能。", fontSize = 11.sp, color = SubTextTertiary)
        }
    }
}

@Composable
internal fun PriceDetailRow(label: String, value: String, highlight: Boolean = false) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, modifier = Modifier.weight(1f), color = SubTextSecondary, fontSize = 13.sp)
        Text(
            value,
            color = if (highlight) AppTheme.colors.primary else SubTextPrimary,
            fontSize = if (highlight) 16.sp else 13.sp,
            fontWeight = if (highlight) FontWeight.Bold else FontWeight.Normal
        )
    }
}

/** Price summary of the chosen plan and the two ways to pay. */
@Composable
internal fun SubscriptionPaymentDialog(
    plan: SubscriptionPlan,
    quote: SubscriptionQuote?,
    isProcessing: Boolean,
    onDismiss: () -> Unit,
    onPay: (String) -> Unit
) {
    // Each figure takes the quote first and falls back to the plan. With no quote, a price of 199
    // and an original price of 299 give listed 199, original 299, a saving of 100 and payable 199.
    val listed = quote?.listedPrice ?: plan.price
    val original = quote?.originalPrice ?: plan.originalPrice ?: listed
    val payable = quote?.payableAmount ?: listed
    val days = quote?.durationDays ?: plan.durationDays
    AlertDialog(
        onDismissRequest = { if (!isProcessing) onDismiss() },
        title = { Text("确认订单") },
        text = {
            PaymentDialogPriceSummary(
                plan = plan,
                durationText = if (days > 0) "${days}天" else "永久",
                originalPrice = original,
                discountedPrice = listed,
                directSaving = original - listed,
                listedPrice = listed,
                quote = quote,
                payablePrice = payable,
                annualAverage = if (days > 365) payable / (days / 365.0) else null
            )
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The method string passed to onPay is "wechat" or "alipay", and it goes straight
                // to createSubscriptionPayment.
                Button(onClick = { onPay("wechat") }, enabled = !isProcessing) { Text("微信支付") }
                Button(onClick = { onPay("alipay") }, enabled = !isProcessing) { Text("支付宝") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isProcessing) { Text("取消") } }
    )
}

/** Scan-to-pay: the code from the server and a button that asks the server whether it was paid. */
@Composable
internal fun QrCodePaymentDialog(
    response: CreatePaymentResponse,
    subscriptionRepository: SubscriptionRepository,
    onDismiss: () -> Unit,
    onPaymentComplete: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // While a check is running, the confirm button is disabled, so taps cannot start overlapping
    // checks.
    val isChecking = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("扫码支付") },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                // Coil loads the QR image from the URL in the payment response.
                AsyncImage(model = response.qrCodeUrl, contentDescription = null, modifier = Modifier.size(220.dp))
                Text("请使用微信扫码完成支付", fontSize = 13.sp, color = SubTextSecondary)
            }
        },
        confirmButton = {
            TextButton(
                onClick = QrCodePaymentDialogCheckAction(scope, subscriptionRepository, response.outTradeNo.orEmpty(), isChecking, onPaymentComplete, context),
                enabled = !isChecking.value
            ) { QrCodePaymentDialogButtonContent(isChecking)(this) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } }
    )
}
