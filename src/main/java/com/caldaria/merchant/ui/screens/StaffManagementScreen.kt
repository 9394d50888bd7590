/*
 * Renders the shop's staff management page in Jetpack Compose. StaffManagementScreen collects the
 * view model's UI state, loads it once and then polls it, and shows one of three things: a
 * spinner, a shop-creation form, or a lazy list of header, counts, invite code, pending applicants
 * and approved members. Cards only raise callbacks. List items store the tapped member in
 * selectedMember and raise one of four boolean flags held by the screen. The screen then shows the
 * matching dialog, whose confirm action calls the view model for that member and lowers the flag.
 * Snackbars report the state's message or error and any rise in pending applicants.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.data.model.ChangeType
import com.caldaria.merchant.data.model.ShopRole
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.ui.viewmodel.StaffManagementUiState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.ui.theme.localIsDarkTheme
import com.caldaria.merchant.ui.util.LayoutUtils
import com.caldaria.merchant.ui.viewmodel.StaffManagementViewModel
import kotlinx.coroutines.delay

/**
 * Entry composable for the page. The view model defaults to the Hilt instance bound to the current
 * navigation entry, so screens reached through the same entry share its state.
 */
@Composable
fun StaffManagementScreen(
    navController: NavController,
    viewModel: StaffManagementViewModel = hiltViewModel()
) {
    val colors = AppTheme.colors
    val isDark = localIsDarkTheme.current
    val isTablet = LayoutUtils.isTablet()
    val horizontalPadding = LayoutUtils.getHorizontalPadding()
    // Kept as a State object instead of being unwrapped with `by`. lazyListContent and the polling
    // loop can then read `.value` at use time and always see the latest emission, not a copy taken
    // during this composition.
    val uiState = viewModel.uiState.collectAsState()
    val clipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()

    // Dialog flags and the chosen member live here as remembered MutableState objects that are
    // passed down unwrapped. Items write into them, and this composable recomposes to show the
    // dialogs. They are plain remember, so they reset on configuration change.
    var showApprovalDialog = remember { mutableStateOf(false) }
    var showRoleChangeDialog = remember { mutableStateOf(false) }
    var showRemoveDialog = remember { mutableStateOf(false) }
    var showMemberChangeRequestDialog = remember { mutableStateOf(false) }
    var selectedMember = remember { mutableStateOf<ShopMember?>(null) }

    // Runs once when the screen enters composition and makes the first load; the polling effect
    // below only starts refreshing after its first delay.
    LaunchedEffect(Unit) { viewModel.loadData() }

    // 定时刷新员工列表
    LaunchedEffect(Unit) {
        // Loops until the screen leaves composition, which cancels the effect's coroutine at the
        // suspended delay. A refresh is skipped while a load is running or while the shop still
        // needs setup, so polls never stack onto an in-flight load.
        while (true) {
            delay(30_000L)
            if (!uiState.value.isLoading && !uiState.value.needsShopSetup) {
                viewModel.loadData()
            }
        }
    }

    // Restarts whenever either message or error changes. The message wins when both are set.
    // showSnackbar suspends until the snackbar is dismissed, and only then is clearMessage called,
    // so the next message cannot be shown on top of this one.
    LaunchedEffect(uiState.value.message, uiState.value.error) {
        val msg = uiState.value.message ?: uiState.value.error
        if (msg != null) {
            snackbarHostState.showSnackbar(msg)
            viewModel.clearMessage()
        }
    }

    // 跟踪 pending 数量变化
    val previousPendingCount = remember { mutableStateOf<Int?>(null) }
    // Restarts each time the pending list size changes. While the baseline is null the new size is
    // only recorded, so the first load never announces applicants. Example: baseline 2, a poll
    // returns 3, a snackbar appears and the baseline becomes 3. If a later poll returns 1, there
    // is no snackbar and the baseline becomes 1.
    LaunchedEffect(uiState.value.pendingMembers.size) {
        if (previousPendingCount.value != null) {
            val current = uiState.value.pendingMembers.size
            if (current > previousPendingCount.value!!) {
                snackbarHostState.showSnackbar(context.getString(R.string.staff_new_pending))
            }
        }
        // The baseline is written only when no load is in progress, so a size observed mid-load
        // never becomes the comparison point for the next change.
        if (!uiState.value.isLoading && previousPendingCount.value == null) {
            previousPendingCount.value = uiState.value.pendingMembers.size
        } else if (!uiState.value.isLoading) {
            previousPendingCount.value = uiState.value.pendingMembers.size
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = colors.pageBackground
    ) { padding ->
        when {
            // Loading takes priority over the setup and list branches. The spinner fills the whole
            // box and does not apply the scaffold padding.
            uiState.value.isLoading -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            // Shown instead of the list when the shop must be created first. The form's trimmed
            // name goes to the (String) -> Unit built by CreateShopAction from the view model.
            uiState.value.needsShopSetup -> {
                ShopSetupContent(
                    Modifier.padding(padding),
                    uiState.value.shopName,
                    uiState.value.currentUserId,
                    uiState.value.setupError,
                    CreateShopAction(viewModel)
                )
            }
            else -> {
                // The list body is built outside this composable. The state objects and the four
                // flags are handed over so item clicks can open dialogs here.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    content = lazyListContent(
                        uiState,
                        navController,
                        viewModel,
                        horizontalPadding,
                        clipboardManager,
                        coroutineScope,
                        snackbarHostState,
                        context,
                        colors,
                        selectedMember,
                        showApprovalDialog,
                        showRoleChangeDialog,
                        showRemoveDialog,
                        showMemberChangeRequestDialog
                    )
                )
            }
        }
    }

    // 对话框
    if (showApprovalDialog.value && selectedMember.value != null) {
        // Each dialog needs both its flag and a selected member. On confirm, selectedMember is
        // read at click time, the view model is called with the member's id and the chosen role,
        // and the flag is cleared. Dismissing clears only the flag and leaves selectedMember set.
        ApprovalDialog(selectedMember.value!!, { showApprovalDialog.value = false }, { role -> viewModel.approveMember(selectedMember.value!!.id, role); showApprovalDialog.value = false })
    }
    if (showRoleChangeDialog.value && selectedMember.value != null) {
        RoleChangeDialog(selectedMember.value!!, { showRoleChangeDialog.value = false }, { role -> viewModel.updateMemberRole(selectedMember.value!!.id, role); showRoleChangeDialog.value = false })
    }
    if (showMemberChangeRequestDialog.value && selectedMember.value != null) {
        // Unlike the other dialogs, this one passes the whole member object to
        // submitChangeRequest, together with the change type, the optional role, the account data,
        // the phone number and the reason collected in the dialog.
        MemberChangeRequestDialog(selectedMember.value!!, { showMemberChangeRequestDialog.value = false }, { changeType, role, accountData, phoneNumber, reason -> viewModel.submitChangeRequest(selectedMember.value!!, changeType, role, accountData, phoneNumber, reason); showMemberChangeRequestDialog.value = false })
    }
    if (showRemoveDialog.value && selectedMember.value != null) {
        RemoveConfirmDialog(selectedMember.value!!, { showRemoveDialog.value = false }, { viewModel.removeMember(selectedMember.value!!.id); showRemoveDialog.value = false })
    }
}

/** The page below the scaffold: header, counts, invite code, pending applicants and the team. */
internal fun lazyListContent(
    uiState: State<StaffManagementUiState>,
    navController: NavController,
    viewModel: StaffManagementViewModel,
    horizontalPadding: Dp,
    clipboardManager: ClipboardManager,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    context: Context,
    colors: AppColors,
    selectedMember: MutableState<ShopMember?>,
    showApprovalDialog: MutableState<Boolean>,
    showRoleChangeDialog: MutableState<Boolean>,
    showRemoveDialog: MutableState<Boolean>,
    showMemberChangeRequestDialog: MutableState<Boolean>
): LazyListScope.() -> Unit = {
    item(key = "header", content = { ModernHeaderItem(uiState, navController, viewModel)(this) })
    item(key = "stats", content = { StatsSectionItem(uiState)(this) })
    if (uiState.value.canManageMembers) {
        // The invite card appears only for users allowed to manage members.
        item(
            key = "invite",
            content = { InviteCodeCardItem(horizontalPadding, uiState, clipboardManager, coroutineScope, snackbarHostState, context, viewModel)(this) }
        )
    }
    val pending = uiState.value.pendingMembers
    if (pending.isNotEmpty() && uiState.value.canManageMembers) {
        // The pending section needs at least one applicant and management rights; without either,
        // neither its header nor its rows appear.
        item(key = "pending_header", content = { SectionHeaderItem(colors, horizontalPadding, uiState)(this) })
        // Keys are prefixed "pending_" here and "member_" below, so the same id appearing in both
        // lists still yields distinct keys, which LazyColumn requires.
        items(
            count = pending.size,
            key = { index -> "pending_${pending[index].id}" },
            contentType = PendingItemContentTypeAt({ "pending" }, pending),
            itemContent = { index -> PendingMemberItem(pending, horizontalPadding, selectedMember, showApprovalDialog, viewModel)(this, index) }
        )
    }
    val approved = uiState.value.approvedMembers
    item(key = "team_header", content = { TeamSectionHeaderItem(colors, horizontalPadding, uiState)(this) })
    items(
        count = approved.size,
        key = { index -> "member_${approved[index].id}" },
        contentType = MemberItemContentTypeAt({ "member" }, approved),
        itemContent = { index -> MemberItem(approved, horizontalPadding, uiState, selectedMember, showRoleChangeDialog, showRemoveDialog, showMemberChangeRequestDialog)(this, index) }
    )
}

/**
 * Top bar with back and refresh. The subtitle joins shop name and member count, and adds the
 * pending count only when it is positive. Example: "店A", 5 and 2 give "店A · 5名成员 · 2人待审核", while a
 * pending count of 0 gives "店A · 5名成员".
 */
@Composable
internal fun ModernHeader(
    shopName: String,
    approvedCount: Int,
    pendingCount: Int,
    onBack: () -> Unit,
    onRefresh: () -> Unit
) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) {
            Icon(hejiPainter(R.drawable.heji_utility_back), contentDescription = null, tint = colors.textPrimary)
        }
        Column(modifier = Modifier.weight(1f)) {
            Text("员工管理", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = colors.textPrimary)
            Text(
                "$shopName · ${approvedCount}名成员" + if (pendingCount > 0) " · ${pendingCount}人待审核" else "",
                fontSize = 13.sp,
                color = colors.textSecondary
            )
        }
        IconButton(onClick = onRefresh) {
            Icon(hejiPainter(R.drawable.heji_utility_refresh), contentDescription = stringResource(R.string.retry), tint = colors.textSecondary)
        }
    }
}

/**
 * Draws five equal-width count cards in a fixed order: all, pending, owner, manager and staff. The
 * role labels come from ShopRole.displayName. Counts are shown exactly as passed; nothing here
 * computes them.
 */
@Composable
internal fun StatsSection(totalStaff: Int, pendingCount: Int, ownerCount: Int, managerCount: Int, staffCount: Int) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        listOf(
            "全部" to totalStaff,
            "待审核" to pendingCount,
            ShopRole.OWNER.displayName to ownerCount,
            ShopRole.MANAGER.displayName to managerCount,
            ShopRole.STAFF.displayName to staffCount
        ).forEach { (label, count) ->
            Card(
                modifier = Modifier.weight(1f),
                colors = CardDefaults.cardColors(containerColor = colors.cardBackground)
            ) {
                Column(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("$count", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = colors.textPrimary)
                    Text(label, fontSize = 12.sp, color = colors.textSecondary)
                }
            }
        }
    }
}

/**
 * Shows the invite code and its remaining hours. The hours are printed as given, with no clamping.
 * Copy is disabled while the code is blank, but refresh is always enabled so a blank code can be
 * regenerated.
 */
@Composable
internal fun ModernInviteCodeCard(
    inviteCode: String,
    remainingHours: Int,
    onCopy: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.colors
    Card(modifier = modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = colors.cardBackground)) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("邀请码", fontSize = 13.sp, color = colors.textSecondary)
                Text(inviteCode, fontSize = 24.sp, fontWeight = FontWeight.Bold, color = colors.primary)
                Text("${remainingHours}小时后过期", fontSize = 12.sp, color = colors.textTertiary)
            }
            TextButton(onClick = onCopy, enabled = inviteCode.isNotBlank()) { Text("复制") }
            IconButton(onClick = onRefresh) { ModernInviteCodeCardRetryIcon(colors) }
        }
    }
}

/**
 * The icon argument is a drawable resource id handed to hejiPainter, and the title is drawn as
 * "title (count)", for example "待审核 (3)".
 */
@Composable
internal fun SectionHeader(
    title: String,
    count: Int,
    icon: Int,
    iconColor: Color,
    modifier: Modifier = Modifier
) {
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(hejiPainter(icon), contentDescription = null, modifier = Modifier.size(20.dp), tint = iconColor)
        Spacer(Modifier.width(8.dp))
        Text("$title ($count)", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = AppTheme.colors.textPrimary)
    }
}

/**
 * The phone line is omitted when the applicant has no phone. Reject and review only invoke
 * callbacks; the decision itself happens in the approval dialog opened by onSelect.
 */
@Composable
internal fun ModernPendingMemberCard(
    member: ShopMember,
    onSelect: () -> Unit,
    onReject: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.colors
    Card(modifier = modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = colors.cardBackground)) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(member.realName, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = colors.textPrimary)
                member.phone?.let { Text(it, fontSize = 13.sp, color = colors.textSecondary) }
            }
            TextButton(onClick = onReject) { Text("拒绝", color = colors.error) }
            Button(onClick = onSelect) { Text("审核") }
        }
    }
}

/**
 * isSelf compares the member's userId with the signed-in user's id; when they match, "（我）" is
 * appended to the name. The role label is tinted with the role's own composeColor.
 */
@Composable
internal fun ModernMemberCard(
    member: ShopMember,
    currentUserId: String,
    canManageMembers: Boolean,
    onRoleChange: () -> Unit,
    onRemove: () -> Unit,
    onSubmitMemberChangeRequest: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.colors
    val isSelf = member.userId == currentUserId
    Card(modifier = modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = colors.cardBackground)) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    member.realName + if (isSelf) "（我）" else "",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = colors.textPrimary
                )
                Text(member.role.displayName, fontSize = 13.sp, color = member.role.composeColor)
            }
            // The owner's own row has no actions; managers act on others, and anyone may ask for a
            // change to their own record.
            if (canManageMembers && !isSelf && member.role != ShopRole.OWNER) {
                // Role change and removal always appear together, and only for a manager looking
                // at someone else who is not the owner.
                IconButton(onClick = onRoleChange) { ModernMemberCardChangeRoleIcon(colors) }
                IconButton(onClick = onRemove) { ModernMemberCardRemoveIcon(colors) }
            }
            // The edit icon appears only on the viewer's own row and never for the owner. An owner
            // viewing their own row therefore sees no buttons.
            if (isSelf && member.role != ShopRole.OWNER) {
                IconButton(onClick = onSubmitMemberChangeRequest) { ModernMemberCardEditIcon(colors) }
            }
        }
    }
}

/**
 * Form shown before a shop exists. remember(shopName) reseeds the field whenever shopName changes,
 * replacing anything typed. The button sends the trimmed name and is disabled while the name is
 * blank or no user id is known. setupError, when present, appears under the field.
 */
@Composable
internal fun ShopSetupContent(
    modifier: Modifier,
    shopName: String,
    currentUserId: String,
    setupError: String?,
    onCreateShop: (String) -> Unit
) {
    val colors = AppTheme.colors
    var name by remember(shopName) { mutableStateOf(shopName) }
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(stringResource(R.string.staff_create_shop), fontSize = 22.sp, fontWeight = FontWeight.Bold, color = colors.textPrimary)
        Text("创建店铺后即可邀请员工加入", fontSize = 14.sp, color = colors.textSecondary)
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("店铺名称") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        setupError?.let { Text(it, color = colors.error, fontSize = 13.sp) }
        Button(
            onClick = { onCreateShop(name.trim()) },
            enabled = name.isNotBlank() && currentUserId.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) { Text(stringResource(R.string.staff_create_shop)) }
    }
}

/**
 * Offers every ShopRole except OWNER, in enum order. Both the row and its radio button report the
 * role. If `selected` is OWNER, no radio button is checked.
 */
@Composable
private fun RoleChoices(selected: ShopRole, onSelect: (ShopRole) -> Unit) {
    Column {
        ShopRole.entries.filter { it != ShopRole.OWNER }.forEach { role ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onSelect(role) }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(selected = selected == role, onClick = { onSelect(role) })
                Column {
                    Text(role.displayName, fontWeight = FontWeight.Medium)
                    Text(role.description, fontSize = 12.sp, color = AppTheme.colors.textSecondary)
                }
            }
        }
    }
}

@Composable
internal fun ApprovalDialog(member: ShopMember, onDismiss: () -> Unit, onApprove: (ShopRole) -> Unit) {
    // The initial choice is the applicant's current role, except that OWNER is replaced by STAFF,
    // so approval can never hand out ownership. Keying on member.id resets the choice when a
    // different applicant is shown.
    var role by remember(member.id) { mutableStateOf(if (member.role == ShopRole.OWNER) ShopRole.STAFF else member.role) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("审核 ${member.realName}") },
        text = { RoleChoices(role) { role = it } },
        confirmButton = { Button(onClick = { onApprove(role) }) { Text("通过") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.staff_cancel)) } }
    )
}

@Composable
internal fun RoleChangeDialog(member: ShopMember, onDismiss: () -> Unit, onConfirm: (ShopRole) -> Unit) {
    // Starts on the member's current role, and confirm stays disabled until a different role is
    // picked, so an unchanged role is never submitted.
    var role by remember(member.id) { mutableStateOf(member.role) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.staff_change_role)) },
        text = { RoleChoices(role) { role = it } },
        confirmButton = {
            Button(onClick = { onConfirm(role) }, enabled = role != member.role) { Text(stringResource(R.string.staff_confirm_change)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.staff_cancel)) } }
    )
}

@Composable
internal fun RemoveConfirmDialog(member: ShopMember, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    val colors = AppTheme.colors
    // The cancel label's content is rebuilt only when the theme colors change, then invoked inside
    // the dismiss button's scope. The confirm label uses the error color.
    val cancelText = remember(colors) { RemoveConfirmCancelText(colors) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.staff_remove)) },
        text = { Text("确定将 ${member.realName} 移出店铺吗？") },
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.staff_remove), color = colors.error) } },
        dismissButton = { TextButton(onClick = onDismiss) { with(cancelText) { invoke() } } }
    )
}

@Composable
internal fun MemberChangeRequestDialog(
    member: ShopMember,
    onDismiss: () -> Unit,
    onSubmit: (ChangeType, ShopRole?, String?, String?, String) -> Unit
) {
    // The tab index and the reason are unkeyed, while the role, name and phone are reseeded per
    // member.id. Because the screen composes this dialog only while its flag is set, all of these
    // start fresh each time the dialog opens.
    val selectedTab = remember { mutableStateOf(0) }
    val newRole = remember(member.id) { mutableStateOf(member.role) }
    val newRealName = remember(member.id) { mutableStateOf(member.realName) }
    val newPhone = remember(member.id) { mutableStateOf(member.phone.orEmpty()) }
    val reason = remember { mutableStateOf("") }
    val tabs = remember { MemberChangeTabs(selectedTab) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.staff_request_change)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tab 0 shows the role choices, and any other tab shows the name and phone fields.
                // The reason field is always visible, and submit stays disabled until the reason
                // is non-blank.
                TabRow(selectedTabIndex = readSelectedTab(selectedTab)) { tabs() }
                if (readSelectedTab(selectedTab) == 0) {
                    // The action object built from the chosen role and the newRole state is
                    // invoked at once, so each tap updates the state right away.
                    RoleChoices(readNewRole(newRole)) { PrimaryRoleChoiceAction(it, newRole)() }
                } else {
                    OutlinedTextField(readNewRealName(newRealName), NewRealNameAction(newRealName), label = { Text("姓名") }, singleLine = true)
                    OutlinedTextField(readNewPhone(newPhone), NewPhoneAction(newPhone), label = { Text("手机号") }, singleLine = true)
                }
                OutlinedTextField(readReason(reason), ReasonAction(reason), label = { Text("申请原因") })
            }
        },
        confirmButton = {
            Button(
                onClick = MemberChangeSubmitAction(onSubmit, selectedTab, newRole, newRealName, newPhone, reason),
                enabled = readReason(reason).isNotBlank()
            ) { Text(stringResource(R.string.staff_submit)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.staff_cancel)) } }
    )
}

/**
 * Thin accessors over MutableState. A read inside a composable subscribes that composable to the
 * state, so a later write triggers its recomposition.
 */
internal fun readSelectedTab(state: MutableState<Int>): Int = state.value
internal fun writeSelectedTab(state: MutableState<Int>, value: Int) { state.value = value }
internal fun readNewRole(state: MutableState<ShopRole>): ShopRole = state.value
internal fun writeNewRole(state: MutableState<ShopRole>, value: ShopRole) { state.value = value }
internal fun readNewRealName(state: MutableState<String>): String = state.value
internal fun writeNewRealName(state: MutableState<String>, value: String) { state.value = value }
internal fun readNewPhone(state: MutableState<String>): String = state.value
internal fun writeNewPhone(state: MutableState<String>, value: String) { state.value = value }
internal fun readReason(state: MutableState<String>): String = state.value
internal fun writeReason(state: MutableState<String>, value: String) { state.value = value }
