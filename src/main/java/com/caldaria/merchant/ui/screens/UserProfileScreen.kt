/*
 * Shows the signed-in user's profile and offers two separate edit flows plus an avatar upload.
 * Display name, business name and phone belong to the account: they are edited in place with the
 * Edit/Save button and saved through AuthRepository.updateUserProfile. Real name, phone and shop
 * name belong to the shop member: the edit card replaces the whole screen with
 * UserProfileScreenContent, which works on edit copies and saves through SaveShopNameAction.
 * Picking an image starts uploadAvatarAndUpdateProfile. Results come back through flags that one
 * effect turns into toasts.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.auth.ui.uploadAvatarAndUpdateProfile
import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.data.model.ShopRole
import com.caldaria.merchant.data.repository.ShopMemberRepository
import com.caldaria.merchant.data.repository.ShopRepository
import com.caldaria.merchant.di.AuthRepositoryEntryPoint
import com.caldaria.merchant.di.ShopMemberRepositoryEntryPoint
import com.caldaria.merchant.di.ShopRepositoryEntryPoint
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.ui.theme.AppTheme
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 个人资料：头像、昵称、店名与手机号；"编辑资料"打开门店成员资料（姓名、手机号、店铺名称）的编辑页。
 */
@Composable
fun UserProfileScreen(navController: NavController) {
    val context = LocalContext.current
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    val app = context.applicationContext
    val authRepository = remember { EntryPointAccessors.fromApplication(app, AuthRepositoryEntryPoint::class.java).authRepository() }
    val shopRepository = remember { EntryPointAccessors.fromApplication(app, ShopRepositoryEntryPoint::class.java).shopRepository() }
    val shopMemberRepository = remember { EntryPointAccessors.fromApplication(app, ShopMemberRepositoryEntryPoint::class.java).shopMemberRepository() }
    // Collected as state, so a change to the repository's user recomposes the screen.
    val currentUser = authRepository.currentUser.collectAsState()

    // This first group of state belongs to the member edit page. Most of it is handed to
    // UserProfileScreenContent and SaveShopNameAction, which read and write it.
    val showEditDialog = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(true) }
    val canRenameShop = remember { mutableStateOf(false) }
    val editShopName = remember { mutableStateOf("") }
    val saveError = remember { mutableStateOf("") }
    val shopId = remember { mutableStateOf("") }
    val shopName = remember { mutableStateOf("") }
    val shopNameFromDb = remember { mutableStateOf("") }
    val currentMember = remember { mutableStateOf<ShopMember?>(null) }
    val editRealName = remember { mutableStateOf("") }
    val editPhone = remember { mutableStateOf("") }
    val realName = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val dialogVisible = remember { mutableStateOf(false) }
    val position = remember { mutableStateOf("") }

    // Profile fields of the account (display name, business name, phone) and the avatar.
    val isEditing = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }
    val displayName = remember { mutableStateOf("") }
    val businessName = remember { mutableStateOf("") }
    val accountPhone = remember { mutableStateOf("") }
    val avatarUrl = remember { mutableStateOf("") }
    val showSuccessMessage = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val showErrorMessage = remember { mutableStateOf(false) }
    val isUploadingAvatar = remember { mutableStateOf(false) }
    val showAvatarOptions = remember { mutableStateOf(false) }

    // Keyed on the user id, so the fields reload only when a different user signs in. Updates to
    // the same user's data do not overwrite what is being typed.
    LaunchedEffect(currentUser.value?.id) {
        val user = currentUser.value
        displayName.value = user?.displayName ?: ""
        businessName.value = user?.businessName ?: ""
        accountPhone.value = user?.phone ?: ""
        avatarUrl.value = user?.avatarUrl ?: ""
    }

    // Runs once. Values from the shop member take precedence, and the account's values fill any
    // gaps. Only an OWNER member may rename the shop. The shop id comes from the member, or from
    // the repository when there is no member. If the shop lookup fails, the name stays blank.
    // isLoading is cleared even when no user id exists, which unlocks the edit card.
    LaunchedEffect(Unit) {
        val userId = authRepository.getCurrentUserId()
        if (userId != null) {
            val member = shopMemberRepository.getMemberByUserId(userId).getOrNull()
            currentMember.value = member
            realName.value = member?.realName ?: currentUser.value?.realName ?: ""
            phone.value = member?.phone ?: currentUser.value?.phone ?: ""
            position.value = member?.getPositionTitle() ?: currentUser.value?.position ?: ""
            canRenameShop.value = member?.role == ShopRole.OWNER
            val id = member?.shopId ?: authRepository.getCurrentShopId()
            if (id != null) {
                shopId.value = id
                shopRepository.getShopById(id).onSuccess {
                    shopName.value = it.name
                    shopNameFromDb.value = it.name
                }
            }
        }
        isLoading.value = false
    }

    // Both flags are keys. Resetting a flag after its toast runs the effect again with false
    // values, which does nothing, so each toast appears once per flag set.
    LaunchedEffect(showSuccessMessage.value, showErrorMessage.value) {
        if (showSuccessMessage.value) {
            Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show()
            showSuccessMessage.value = false
        }
        if (showErrorMessage.value) {
            Toast.makeText(context, errorMessage.value, Toast.LENGTH_SHORT).show()
            showErrorMessage.value = false
        }
    }

    // A null uri means the picker was cancelled, and that case only closes the options dialog.
    // Otherwise isUploadingAvatar is set before the upload starts, which hides the options dialog
    // and disables the avatar tap.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            isUploadingAvatar.value = true
            scope.launch {
                uploadAvatarAndUpdateProfile(
                    context, uri, authRepository, currentUser, avatarUrl,
                    showSuccessMessage, errorMessage, showErrorMessage, isUploadingAvatar, showAvatarOptions
                )
            }
        } else {
            showAvatarOptions.value = false
        }
    }

    // While the edit page is open it replaces the whole screen.
    if (showEditDialog.value) {
        // The edit page starts from the values shown; typing changes only the edit copies.
        LaunchedEffect(Unit) {
            editRealName.value = realName.value
            editPhone.value = phone.value
            editShopName.value = shopName.value
            saveError.value = ""
            dialogVisible.value = true
        }
        Box(Modifier.fillMaxSize().background(colors.pageBackground)) {
            UserProfileScreenContent(
                colors, showEditDialog, saving, isLoading, canRenameShop, editShopName, scope, saveError,
                authRepository, shopRepository, context, shopId, shopName, shopNameFromDb, currentMember,
                shopMemberRepository, editRealName, editPhone, realName, phone, dialogVisible, position
            ).Content()
        }
        // Returning here skips the profile layout and the avatar dialog while the edit page is
        // shown.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.pageBackground)
            .verticalScroll(rememberScrollState())
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(hejiPainter(R.drawable.heji_utility_back), contentDescription = null, tint = colors.textPrimary)
            }
            Text("个人资料", modifier = Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = colors.textPrimary)
            // Cancel appears only in editing mode and is disabled during a save, so it cannot
            // reset fields while a request is running.
            if (isEditing.value) {
                TextButton(
                    onClick = {
                        // Leaves editing without saving: the fields go back to the account's values.
                        displayName.value = currentUser.value?.displayName ?: ""
                        businessName.value = currentUser.value?.businessName ?: ""
                        accountPhone.value = currentUser.value?.phone ?: ""
                        isEditing.value = false
                    },
                    enabled = !isSaving.value
                ) { Text(stringResource(R.string.cancel)) }
            }
            // One button serves both steps: outside editing it enters editing mode, and inside it
            // saves. Empty fields are sent as null and the avatar as null, so this call leaves the
            // avatar to the upload flow.
            TextButton(
                onClick = {
                    if (isEditing.value) {
                        isSaving.value = true
                        scope.launch {
                            val result = authRepository.updateUserProfile(
                                displayName = displayName.value.takeIf { it.isNotEmpty() },
                                businessName = businessName.value.takeIf { it.isNotEmpty() },
                                phone = accountPhone.value.takeIf { it.isNotEmpty() },
                                avatarUrl = null
                            )
                            // isSaving is cleared before the result is checked, so both outcomes
                            // re-enable the buttons. On failure the screen stays in editing mode
                            // with the typed values.
                            isSaving.value = false
                            if (result.isSuccess) {
                                isEditing.value = false
                                showSuccessMessage.value = true
                            } else {
                                errorMessage.value = result.exceptionOrNull()?.message ?: "保存失败"
                                showErrorMessage.value = true
                            }
                        }
                    } else {
                        isEditing.value = true
                    }
                },
                enabled = !isSaving.value
            ) {
                if (isSaving.value) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    Text(if (isEditing.value) stringResource(R.string.save) else stringResource(R.string.edit))
                }
            }
        }

        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The avatar cannot be tapped during an upload, so a second picker cannot start.
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .clip(CircleShape)
                    .background(colors.chipBackground)
                    .clickable(enabled = !isUploadingAvatar.value) { showAvatarOptions.value = true },
                contentAlignment = Alignment.Center
            ) {
                // A blank URL shows the placeholder icon instead of loading an image.
                if (avatarUrl.value.isNotBlank()) {
                    AsyncImage(
                        model = avatarUrl.value,
                        contentDescription = stringResource(R.string.profile_avatar_cd),
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Icon(
                        hejiPainter(R.drawable.heji_utility_user),
                        contentDescription = stringResource(R.string.profile_avatar_cd),
                        modifier = Modifier.size(44.dp),
                        tint = colors.textSecondary
                    )
                }
                // The spinner is drawn over the current avatar while the upload runs.
                if (isUploadingAvatar.value) CircularProgressIndicator(modifier = Modifier.size(32.dp))
            }
            Spacer(Modifier.height(8.dp))
            Text(
                currentUser.value?.getDisplayNameOrEmail() ?: stringResource(R.string.profile_not_logged_in),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                color = colors.textPrimary
            )
            if (position.value.isNotBlank()) Text(position.value, fontSize = 13.sp, color = colors.textSecondary)
        }

        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            colors = CardDefaults.cardColors(containerColor = colors.cardBackground)
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = displayName.value,
                    onValueChange = { displayName.value = it },
                    label = { Text(stringResource(R.string.profile_display_name)) },
                    enabled = isEditing.value,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = businessName.value,
                    onValueChange = { businessName.value = it },
                    label = { Text("店铺名称") },
                    enabled = isEditing.value,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = accountPhone.value,
                    onValueChange = { accountPhone.value = it },
                    label = { Text(stringResource(R.string.profile_phone)) },
                    enabled = isEditing.value,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // The card cannot be tapped until the load effect finishes. This keeps the edit page from
        // copying values that are still empty.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clickable(enabled = !isLoading.value) { showEditDialog.value = true },
            colors = CardDefaults.cardColors(containerColor = colors.cardBackground)
        ) {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.profile_edit_title), fontWeight = FontWeight.Medium, color = colors.textPrimary)
                    // Only non-blank parts are joined: a name A and shop B give "A · B", one blank
                    // part leaves just the other, and both blank give an empty line.
                    Text(
                        listOf(realName.value, shopName.value).filter { it.isNotBlank() }.joinToString(" · "),
                        fontSize = 13.sp,
                        color = colors.textSecondary
                    )
                }
                Icon(hejiPainter(R.drawable.heji_utility_chevron_right), contentDescription = null, tint = colors.textTertiary)
            }
        }
        Spacer(Modifier.height(32.dp))
    }

    // Hidden during an upload, even while showAvatarOptions is still set.
    if (showAvatarOptions.value && !isUploadingAvatar.value) {
        AlertDialog(
            onDismissRequest = { showAvatarOptions.value = false },
            title = { Text(stringResource(R.string.profile_avatar_cd)) },
            text = { Text("从相册选择一张图片作为头像") },
            confirmButton = { TextButton(onClick = { pickAvatar.launch("image/*") }) { Text("选择图片") } },
            dismissButton = { TextButton(onClick = { showAvatarOptions.value = false }) { Text(stringResource(R.string.cancel)) } }
        )
    }
}

/** Closes the edit page. */
internal class IconClickAction(private val showEditDialog: MutableState<Boolean>) : () -> Unit {
    /**
     * Only the flag is cleared. The edit copies are left as they are, and the next opening
     * overwrites them.
     */
    override fun invoke() {
        showEditDialog.value = false
    }
}

@Composable
internal fun IconContent() {
    Icon(hejiPainter(R.drawable.heji_utility_back), contentDescription = null, tint = Color.White)
}

@Composable
internal fun ButtonLabel() {
    Text(stringResource(R.string.save), color = Color.White)
}

/** The edit cards slide in from a little above their place. */
internal fun SlideDown(): Int = -40

@Composable
internal fun EditFormContent(
    colors: AppColors,
    editRealName: MutableState<String>,
    saving: MutableState<Boolean>,
    editPhone: MutableState<String>,
    canRenameShop: MutableState<Boolean>,
    editShopName: MutableState<String>,
    saveError: MutableState<String>
) {
    // Every field is disabled while a save runs, so the values being saved cannot change
    // mid-request.
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = colors.cardBackground)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(
                value = editRealName.value,
                onValueChange = { editRealName.value = it },
                label = { Text("姓名") },
                enabled = !saving.value,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = editPhone.value,
                onValueChange = { editPhone.value = it },
                label = { Text(stringResource(R.string.profile_phone)) },
                enabled = !saving.value,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // The shop name field is shown only to owners, matching the rename check in
            // SaveShopNameAction.
            if (canRenameShop.value) {
                OutlinedTextField(
                    value = editShopName.value,
                    onValueChange = { editShopName.value = it },
                    label = { Text("店铺名称") },
                    enabled = !saving.value,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // An empty saveError hides the message; SaveShopNameAction clears it at the start of
            // each save.
            if (saveError.value.isNotBlank()) Text(saveError.value, color = colors.error, fontSize = 13.sp)
        }
    }
}

@Composable
internal fun ShopNameSection(
    colors: AppColors,
    canRenameShop: MutableState<Boolean>,
    shopName: MutableState<String>,
    position: MutableState<String>
) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = colors.cardBackground)) {
        Column(Modifier.padding(16.dp)) {
            Text("店铺", fontSize = 13.sp, color = colors.textSecondary)
            // A blank name shows a dash instead of an empty line.
            Text(shopName.value.ifBlank { "—" }, fontSize = 16.sp, fontWeight = FontWeight.Medium, color = colors.textPrimary)
            if (position.value.isNotBlank()) Text(position.value, fontSize = 13.sp, color = colors.textSecondary)
            // Non-owners are told why no rename field appears.
            if (!canRenameShop.value) Text("只有老板可以修改店铺名称", fontSize = 12.sp, color = colors.textTertiary)
        }
    }
}

/**
 * 保存资料：老板可改店名（PATCH 店铺），成员姓名与手机号写到门店成员；全部成功后关闭编辑页。
 */
internal class SaveShopNameAction(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val saveError: MutableState<String>,
    private val authRepository: AuthRepository,
    private val shopRepository: ShopRepository,
    private val context: Context,
    private val shopId: MutableState<String>,
    private val canRenameShop: MutableState<Boolean>,
    private val editShopName: MutableState<String>,
    private val shopName: MutableState<String>,
    private val shopNameFromDb: MutableState<String>,
    private val currentMember: MutableState<ShopMember?>,
    private val shopMemberRepository: ShopMemberRepository,
    private val editRealName: MutableState<String>,
    private val editPhone: MutableState<String>,
    private val realName: MutableState<String>,
    private val phone: MutableState<String>,
    private val showEditDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * saving is set and the error cleared before the coroutine starts, so the form locks on the
     * same tap.
     */
    override fun invoke() {
        saving.value = true
        saveError.value = ""
        scope.launch {
            // Both names are trimmed. A rename is sent only for an owner with a known shop id and
            // a name that differs from the last server name: "  Shop " against "Shop" sends
            // nothing.
            val newShopName = editShopName.value.trim()
            if (canRenameShop.value && shopId.value.isNotBlank() && newShopName != shopNameFromDb.value) {
                val renamed = shopRepository.renameShop(shopId.value, newShopName)
                val shop = renamed.getOrNull()
                // A failed rename stops the save before the member step and keeps the edit page
                // open with the error.
                if (shop == null) {
                    saveError.value = renamed.exceptionOrNull()?.message ?: "保存店铺名称失败"
                    saving.value = false
                    return@launch
                }
                // Both copies take the server's returned name, so the next comparison is made
                // against what the server saved.
                shopName.value = shop.name
                shopNameFromDb.value = shop.name
            }
            // The rename is saved before this step, so a later member failure leaves the new shop
            // name saved while the page shows the error.
            val member = currentMember.value
            val newRealName = editRealName.value.trim()
            val newPhone = editPhone.value.trim()
            // Without a member, changed name or phone values cannot be saved and produce an error.
            // Unchanged values let the save go on.
            if (member == null && (newRealName != realName.value || newPhone != phone.value)) {
                saveError.value = "保存资料失败"
                saving.value = false
                return@launch
            }
            if (member != null && (newRealName != realName.value || newPhone != phone.value)) {
                // A blank phone is sent as null, and the local copy of the member is updated the
                // same way.
                val updated = shopMemberRepository.updateMemberInfo(member.id, newRealName, newPhone.ifBlank { null })
                if (updated.isFailure) {
                    saveError.value = updated.exceptionOrNull()?.message ?: "保存资料失败"
                    saving.value = false
                    return@launch
                }
                currentMember.value = member.copy(realName = newRealName, phone = newPhone.ifBlank { null })
                authRepository.updateUserRealName(newRealName)
            }
            // The displayed values take the trimmed edits even when nothing changed, so spaces
            // typed around them disappear.
            realName.value = newRealName
            phone.value = newPhone
            saving.value = false
            // The edit page closes only after every required step has succeeded.
            showEditDialog.value = false
            Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show()
        }
    }
}
