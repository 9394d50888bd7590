/*
 * Drives the shop setup screen through three flows: creating a shop, joining one with an invite
 * code, and signing in by email, which binds a pending WeChat identity when one is stored. Each of
 * the four launching actions starts a coroutine in viewModelScope, sets isLoading and clears
 * errorMessage, calls the repositories, and then writes a final state. That final state carries
 * either isSuccess with a successMessage, or an errorMessage taken from the failure's message or a
 * string resource. All screen state lives in one MutableStateFlow exposed read-only as uiState.
 */
package com.caldaria.merchant.auth.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.auth.data.model.AuthState
import com.caldaria.merchant.data.repository.ShopMemberRepository
import com.caldaria.merchant.data.repository.ShopRepository
import com.caldaria.merchant.utils.appString
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 用户配置店铺页面 ViewModel
 *
 * 功能：
 * - 店铺创建
 * - Invite Code 加入店铺
 * - 微信用户邮箱绑定
 */
@HiltViewModel
class ShopSetupViewModel @Inject constructor(
    private val shopRepository: ShopRepository,
    private val shopMemberRepository: ShopMemberRepository,
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Every update goes through copy on the current value, so any field that an update does not
     * name keeps its earlier value.
     */
    private val _uiState = MutableStateFlow(ShopSetupUiState())
    val uiState: StateFlow<ShopSetupUiState> = _uiState.asStateFlow()

    // ============ 店铺创建 ============

    fun createShop(
        shopName: String,
        realName: String? = null,
        phone: String? = null,
        address: String
    ) {
        viewModelScope.launch {
            // Loading is switched on before the user lookups, so the screen shows progress even
            // when the flow stops early for a missing login.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)

            // 先检查认证状态
            val authState = authRepository.authState.value
            val currentUser = authRepository.currentUser.value
            Log.d("ShopSetupVM", "创建店铺 - 认证状态: $authState")
            Log.d("ShopSetupVM", "创建店铺 - 当前用户: $currentUser")
            Log.d("ShopSetupVM", "创建店铺 - 真实姓名: $realName, 手机号: $phone")

            // 尝试从多个来源获取用户ID
            var userId = authRepository.getCurrentUserId()
            Log.d("ShopSetupVM", "创建店铺 - 用户ID: $userId")

            // 如果获取不到，尝试从 authState 获取
            if (userId == null) {
                // This fallback only yields an id when authState is Authenticated; any other state
                // leaves userId null.
                userId = (authState as? AuthState.Authenticated)?.user?.id
                Log.d("ShopSetupVM", "创建店铺 - 从状态获取用户ID: $userId")
            }

            // When neither source gives an id, the flow stops here and clears isLoading so the
            // screen leaves its loading state.
            if (userId == null) {
                _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = "用户未登录，请重新登录")
                return@launch
            }

            // createShopWithUserId is suspend, so it runs in this same coroutine and isLoading
            // stays true until it writes the final state.
            createShopWithUserId(shopName, userId, realName, phone, address)
        }
    }

    /**
     * 使用指定用户ID创建店铺
     */
    private suspend fun createShopWithUserId(
        shopName: String,
        userId: String,
        realName: String?,
        phone: String?,
        address: String
    ) {
        // 如果填写了真实姓名或手机号，先更新用户信息
        if (!realName.isNullOrBlank() || !phone.isNullOrBlank()) {
            // The profile update runs only if at least one value is non-blank. For example,
            // realName of spaces and a null phone skip it. A thrown exception is logged and does
            // not stop shop creation.
            try {
                authRepository.updateLocalUserInfo(
                    realName = realName,
                    phone = phone
                )
                Log.d("ShopSetupVM", "用户信息更新成功: realName=$realName, phone=$phone")
            } catch (e: Exception) {
                Log.e("ShopSetupVM", "更新用户信息失败", e)
                // 更新失败不阻断流程，继续创建店铺
            }
        }

        // 使用手机号作为联系电话
        val result = shopRepository.createShop(shopName, userId, address, phone)

        // fetchAndCacheShopId is called before the success state is published.
        if (result.isSuccess) {
            // 新店铺成为当前店铺，主页的数据按它加载
            authRepository.fetchAndCacheShopId(userId)
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                isSuccess = true,
                successMessage = "店铺创建成功"
            )
        } else {
            // When the failure carries no message, a localized string resource is used instead.
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                errorMessage = result.exceptionOrNull()?.message ?: appString(R.string.auto_l10n_e7a4ba67118f)
            )
        }
    }

    // ============ Invite Code 处理 ============

    fun validateAndJoinShop(inviteCode: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)

            // 先验证邀请码
            val validationResult = shopRepository.validateInviteCode(inviteCode)
            // getOrNull turns a failed Result into null, so a failed request and an invalid code
            // both reach the rejection branch below.
            val validation = validationResult.getOrNull()

            // The validation's own errorMessage is shown when there is one; otherwise the fixed
            // invalid-code text is used.
            if (validation == null || !validation.isValid) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = validation?.errorMessage ?: "邀请码无效"
                )
                return@launch
            }

            // A code reported as valid is still rejected when it names no shop.
            if (validation.shopId == null) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "邀请码无效"
                )
                return@launch
            }

            // 验证通过，调用 joinShop 申请加入
            joinShop(inviteCode)
        }
    }

    /**
     * Also called at the end of validateAndJoinShop, where it launches a second coroutine and sets
     * loading again. Only the invite code is passed on, not the validated shopId.
     */
    fun joinShop(inviteCode: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)

            // Unlike createShop, there is no fallback to authState here; a null id ends the flow.
            val userId = authRepository.getCurrentUserId()

            if (userId == null) {
                _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = "用户未登录")
                return@launch
            }

            // 获取用户信息
            val currentUser = authRepository.currentUser.value
            // Name fallback order: displayName, then the part of the email before "@", then a
            // fixed default label. For example, a user with no displayName and an email whose
            // local part is "li" applies as "li".
            val displayName = currentUser?.displayName ?: currentUser?.email?.substringBefore("@") ?: "微信用户"
            // A missing phone is sent as an empty string rather than null.
            val phone = currentUser?.phone ?: ""

            // 调用 applyToJoin 申请加入
            val result = shopMemberRepository.applyToJoin(inviteCode, displayName, phone)

            // Success here means the application was submitted; the message tells the user that
            // approval is still pending.
            if (result.isSuccess) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    isSuccess = true,
                    successMessage = "已申请加入店铺，等待审批"
                )
            } else {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = result.exceptionOrNull()?.message ?: appString(R.string.auto_l10n_fdfae74fc8c1)
                )
            }
        }
    }

    // ============ 微信用户邮箱绑定 ============

    fun bindEmailAccount(email: String, password: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)

            // 检查是否有待绑定的微信信息
            val pendingWeChat = authRepository.getPendingWeChatInfo()

            // With no pending WeChat info, this is a plain email login with no binding.
            if (pendingWeChat == null) {
                // 直接登录邮箱
                val result = authRepository.loginWithEmail(email, password)
                if (result.isSuccess) {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isSuccess = true,
                        successMessage = "登录成功"
                    )
                } else {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = result.exceptionOrNull()?.message ?: appString(R.string.auto_l10n_e64880a1b110)
                    )
                }
            } else {
                // 绑定微信到邮箱账户
                val result = authRepository.bindWeChatAndLogin(
                    email = email,
                    password = password,
                    wechatInfo = pendingWeChat
                )

                // Pending WeChat info is cleared only after a successful bind, so a failed attempt
                // keeps it for a retry.
                if (result.isSuccess) {
                    // 绑定成功，清除待绑定信息
                    authRepository.clearPendingWeChatInfo()
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isSuccess = true,
                        successMessage = "绑定成功"
                    )
                } else {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = result.exceptionOrNull()?.message ?: appString(R.string.auto_l10n_e64880a1b110)
                    )
                }
            }
        }
    }

    /**
     * Replaces the whole state at once, without a coroutine, so every flag and message returns to
     * the ShopSetupUiState defaults.
     */
    fun resetState() {
        _uiState.value = ShopSetupUiState()
    }
}
