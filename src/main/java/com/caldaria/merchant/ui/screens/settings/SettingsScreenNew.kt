package com.caldaria.merchant.ui.screens.settings

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.service.WeChatAuthService
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.MemberStatus
import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.data.model.ShopMembership
import com.caldaria.merchant.di.AuthRepositoryEntryPoint
import com.caldaria.merchant.di.ShopMemberRepositoryEntryPoint
import com.caldaria.merchant.di.SubscriptionRepositoryEntryPoint
import com.caldaria.merchant.ui.screens.NavigateToStaffManagement
import com.caldaria.merchant.ui.screens.ReferralPromotionButtonContent
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.ui.theme.LocalIsDarkTheme
import com.caldaria.merchant.ui.theme.ThemeManager
import com.caldaria.merchant.utils.appString
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.launch

/** The activity behind a (possibly wrapped) context. */
internal fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/** Opens the desktop-login scanner when the camera may be used, otherwise asks for it first. */
internal fun openDesktopLoginScanner(
    context: Context,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showDesktopLoginScanner: MutableState<Boolean>,
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        showDesktopLoginScanner.value = true
    } else {
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }
}

/**
 * The settings tab: profile, shop and subscription, account security, the shop's tools, appearance,
 * about, logout and account deletion.
 */
@Composable
fun SettingsScreenNew(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = AppTheme.colors
    val authRepository = remember {
        EntryPointAccessors.fromApplication(context.applicationContext, AuthRepositoryEntryPoint::class.java).authRepository()
    }
    val shopMemberRepository = remember {
        EntryPointAccessors.fromApplication(context.applicationContext, ShopMemberRepositoryEntryPoint::class.java).shopMemberRepository()
    }
    val subscriptionRepository = remember {
        EntryPointAccessors.fromApplication(context.applicationContext, SubscriptionRepositoryEntryPoint::class.java).subscriptionRepository()
    }
    val authService = remember { ApiAuthService() }
    val weChatAuthService = remember { WeChatAuthService() }
    val themeManager = remember { ThemeManager.getInstance(context) }
    val themeMode = themeManager.themeMode.collectAsState()
    val brandTheme = themeManager.brandTheme.collectAsState()
    val currentUser = authRepository.currentUser.collectAsState()
    val memberships = authRepository.shopMemberships.collectAsState()

    val currentMember = remember { mutableStateOf<ShopMember?>(null) }
    val subscriptionPlanName = remember { mutableStateOf<String?>(null) }
    val subscriptionStatus = remember { mutableStateOf<String?>(null) }
    val daysRemaining = remember { mutableStateOf<Int?>(null) }
    val isLoadingShop = remember { mutableStateOf(true) }
    val isWeChatBound = remember { mutableStateOf(false) }
    val hasPassword = remember { mutableStateOf(true) }
    val isWeChatLoading = remember { mutableStateOf(false) }

    val showDeleteAccountDialog = remember { mutableStateOf(false) }
    val isDeletingAccount = remember { mutableStateOf(false) }
    val showLogoutDialog = remember { mutableStateOf(false) }
    val showShopSwitcher = remember { mutableStateOf(false) }
    val showJoinShopDialog = remember { mutableStateOf(false) }
    val isJoiningShop = remember { mutableStateOf(false) }
    val isRefreshingMemberships = remember { mutableStateOf(false) }
    val switchingShopId = remember { mutableStateOf<String?>(null) }
    val membershipActionId = remember { mutableStateOf<String?>(null) }
    val membershipPendingRemoval = remember { mutableStateOf<ShopMembership?>(null) }
    val inviteCode = remember { mutableStateOf("") }
    val showDesktopLoginScanner = remember { mutableStateOf(false) }
    val pendingDesktopLogin = remember { mutableStateOf<DesktopLoginQrPayload?>(null) }
    val isConfirmingDesktopLogin = remember { mutableStateOf(false) }
    val desktopLoginError = remember { mutableStateOf<String?>(null) }
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) showDesktopLoginScanner.value = true
    }

    LaunchedEffect(currentUser.value?.id) {
        val userId = currentUser.value?.id ?: return@LaunchedEffect
        shopMemberRepository.getMemberByUserId(userId).getOrNull()?.let { member ->
            currentMember.value = member
            subscriptionRepository.getSubscriptionStatus(member.shopId, ApiConfig.accessToken).getOrNull()?.let { response ->
                subscriptionPlanName.value = response.plan?.displayName
                subscriptionStatus.value = if (response.isExpired) "expired" else response.subscription?.status
                daysRemaining.value = response.daysRemaining
            }
        }
        isLoadingShop.value = false
        authService.getWeChatStatus().onSuccess { (bound, passwordSet) ->
            isWeChatBound.value = bound
            hasPassword.value = passwordSet
        }
    }

    val currentShop = memberships.value.firstOrNull { it.isCurrent }
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.pageBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SettingsProfileHeader(
            user = currentUser.value,
            avatarUri = null,
            realName = currentMember.value?.realName,
            onUserProfileClick = { navController.navigate("user_profile") },
        )
        SettingsQuickActions(
            shopName = currentShop?.shop?.name,
            shopCount = memberships.value.size,
            memberCount = 0,
            currentUserRole = currentMember.value?.role,
            isLoading = isLoadingShop.value,
            subscriptionPlanName = subscriptionPlanName.value,
            subscriptionStatus = subscriptionStatus.value,
            subscriptionDaysRemaining = daysRemaining.value,
            onShopClick = { navController.navigate("shop_info") },
            onShopSwitchClick = { showShopSwitcher.value = true },
            onSubscriptionClick = { navController.navigate("subscription") },
        )
        OutlinedButton(onClick = { navController.navigate("referral_center") }, modifier = Modifier.fillMaxWidth()) { ReferralPromotionButtonContent() }
        SettingsCard {
            SettingsAccountSection(
                weChatAuthService, colors, navController, isWeChatBound, hasPassword, isWeChatLoading,
                scope, authService, context, currentUser, authRepository, showDeleteAccountDialog,
            )
            SettingsToolEntryCard(
                title = stringResource(R.string.desktop_login_confirm_action),
                subtitle = stringResource(R.string.desktop_login_scan_security),
                iconRes = R.drawable.heji_settings_security,
                onOpen = OpenDesktopLoginScannerAction(desktopLoginError, context, cameraPermissionLauncher, showDesktopLoginScanner),
            )
        }
        SettingsCard {
            SettingsToolEntryCard("员工管理", "审核加入申请、设置角色与邀请码", R.drawable.heji_settings_staff, onOpen = NavigateToStaffManagement(navController))
            SettingsToolEntryCard("配送记录", "已送达批次、导出与车辆管理", R.drawable.heji_spot_delivery_records) { navController.navigate("delivery_records") }
            SettingsToolEntryCard("打印设置", "纸张、蓝牙打印机与小票内容", R.drawable.heji_settings_about) { navController.navigate("print_settings") }
            SettingsToolEntryCard(stringResource(R.string.settings_data_mgmt), stringResource(R.string.settings_full_backup_desc), R.drawable.heji_settings_backup) { navController.navigate("data_management") }
            SettingsToolEntryCard("回收站", stringResource(R.string.governance_recycle_empty_hint), R.drawable.heji_settings_restore) { navController.navigate("recycle_bin") }
            SettingsToolEntryCard(stringResource(R.string.governance_log_title), stringResource(R.string.governance_audit_empty_hint), R.drawable.heji_settings_security) { navController.navigate("audit_log") }
            SettingsToolEntryCard("同步诊断", stringResource(R.string.settings_cloud_sync), R.drawable.heji_utility_sync) { navController.navigate("sync_diagnostics") }
            SettingsToolEntryCard("库存健康", stringResource(R.string.governance_inventory_healthy_hint), R.drawable.heji_utility_success) { navController.navigate("inventory_health") }
            SettingsToolEntryCard("记事本", "记录经营中的事项", R.drawable.heji_settings_feedback, onOpen = NotepadNavigation(navController))
            SettingsToolEntryCard(stringResource(R.string.settings_help), "常见问题", R.drawable.heji_settings_about) { navController.navigate("help") }
        }
        MetaAetherAppearanceCard(
            isDarkTheme = LocalIsDarkTheme.current,
            themeMode = themeMode.value,
            brandTheme = brandTheme.value,
            onThemeModeChange = ThemeModeSelectionHandler(themeManager),
            onBrandThemeChange = BrandThemeSelectionHandler(themeManager),
        )
        MetaAetherAboutCard(onFeedbackClick = OpenFeedbackAction(navController))
        SettingsLogoutButton(onLogoutClick = { showLogoutDialog.value = true })
        SettingsVersionFooter()
    }

    if (showShopSwitcher.value) {
        AlertDialog(
            onDismissRequest = { showShopSwitcher.value = false },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.settings_shop_manage), modifier = Modifier.weight(1f))
                    IconButton(onClick = { scope.launch { RefreshShopMembershipsAction(authRepository, isRefreshingMemberships, context).run() } }) {
                        ShopSwitcherRefreshIndicator(isRefreshingMemberships.value)
                    }
                }
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    memberships.value.forEach { membership ->
                        val status = membership.member.status
                        Surface(shape = RoundedCornerShape(12.dp), color = if (membership.isCurrent) colors.primaryLight else colors.surfaceBackground) {
                            Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(membership.shop.name, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                                if (status != MemberStatus.APPROVED) JoinStatusLabel(status == MemberStatus.REJECTED)
                                if (status == MemberStatus.APPROVED && !membership.isCurrent) {
                                    TextButton(
                                        onClick = { scope.launch { SwitchShopAction(membership, authRepository, switchingShopId, context, showShopSwitcher).run() } },
                                        enabled = switchingShopId.value == null,
                                    ) { Text("切换") }
                                }
                                if (!membership.isCurrent) {
                                    TextButton(onClick = { membershipPendingRemoval.value = membership }) {
                                        MembershipActionLabel(status == MemberStatus.PENDING, status == MemberStatus.REJECTED, status == MemberStatus.APPROVED)
                                    }
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { inviteCode.value = ""; showJoinShopDialog.value = true }) { Text(stringResource(R.string.shop_join_submit)) } },
            dismissButton = { TextButton(onClick = { showShopSwitcher.value = false }) { Text(appString(R.string.cancel)) } },
        )
    }
    if (showJoinShopDialog.value) {
        AlertDialog(
            onDismissRequest = { showJoinShopDialog.value = false },
            title = { Text(stringResource(R.string.shop_join_submit)) },
            text = {
                OutlinedTextField(value = inviteCode.value, onValueChange = InviteCodeFilter(inviteCode), singleLine = true, placeholder = { Text("邀请码") })
            },
            confirmButton = {
                Button(
                    onClick = JoinShopSubmitAction({ code -> scope.launch { joinShop(authRepository, code, isJoiningShop, context, showJoinShopDialog, showShopSwitcher) } }, inviteCode),
                    enabled = inviteCode.value.length == 6 && !isJoiningShop.value,
                    content = JoinShopButtonContent(isJoiningShop.value),
                )
            },
            dismissButton = { TextButton(onClick = { showJoinShopDialog.value = false }) { Text(appString(R.string.cancel)) } },
        )
    }
    membershipPendingRemoval.value?.let { membership ->
        val status = membership.member.status
        AlertDialog(
            onDismissRequest = ClearMembershipPendingRemoval(membershipPendingRemoval),
            title = { Text(membership.shop.name) },
            confirmButton = {
                Button(
                    onClick = RemoveShopMembershipClickAction(scope, membership, authRepository, membershipActionId, context, membershipPendingRemoval),
                    enabled = membershipActionId.value == null,
                    content = MembershipButtonContent(status == MemberStatus.PENDING, status == MemberStatus.REJECTED, membershipActionId),
                )
            },
            dismissButton = { TextButton(onClick = ClearMembershipPendingRemoval(membershipPendingRemoval)) { Text(appString(R.string.cancel)) } },
        )
    }
    if (showDesktopLoginScanner.value) {
        DesktopLoginScannerDialog(
            onDismiss = { showDesktopLoginScanner.value = false },
            onScanned = { raw ->
                showDesktopLoginScanner.value = false
                DesktopLoginQrParser.parse(raw)
                    .onSuccess { pendingDesktopLogin.value = it }
                    .onFailure { desktopLoginError.value = it.message }
            },
        )
    }
    pendingDesktopLogin.value?.let { payload ->
        AlertDialog(
            onDismissRequest = ClearPendingDesktopLogin(pendingDesktopLogin),
            title = { Text(stringResource(R.string.desktop_login_confirm_action)) },
            text = { DesktopLoginSourceText(payload, colors) },
            confirmButton = {
                Button(
                    onClick = ConfirmDesktopLoginAction(scope, authService, payload, context, isConfirmingDesktopLogin, pendingDesktopLogin, desktopLoginError),
                    enabled = !isConfirmingDesktopLogin.value,
                ) { DesktopLoginButtonLabel(isConfirmingDesktopLogin) }
            },
            dismissButton = { TextButton(onClick = ClearPendingDesktopLogin(pendingDesktopLogin)) { Text(appString(R.string.cancel)) } },
        )
    }
    desktopLoginError.value?.let { message ->
        AlertDialog(
            onDismissRequest = ClearDesktopLoginError(desktopLoginError),
            title = { Text(stringResource(R.string.desktop_login_failed)) },
            text = { Text(message) },
            confirmButton = { TextButton(onClick = ClearDesktopLoginError(desktopLoginError)) { Text(appString(R.string.confirm)) } },
        )
    }
    if (showLogoutDialog.value) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog.value = false },
            title = { Text(stringResource(R.string.settings_logout)) },
            confirmButton = { TextButton(onClick = { scope.launch { logoutAction(authRepository, context, showLogoutDialog) } }) { Text(appString(R.string.confirm)) } },
            dismissButton = { TextButton(onClick = { showLogoutDialog.value = false }) { Text(appString(R.string.cancel)) } },
        )
    }
    if (showDeleteAccountDialog.value) {
        AccountDeletionDialog(
            isSubmitting = isDeletingAccount.value,
            onConfirm = { confirmation ->
                scope.launch { deleteAccountAction(authRepository, confirmation, context, isDeletingAccount, showDeleteAccountDialog) }
            },
            onDismiss = { showDeleteAccountDialog.value = false },
        )
    }
}
