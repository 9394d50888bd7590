/*
 * Drives the registration screen for two roles: an owner flow that creates an account and then a
 * shop, and a staff flow that needs an invite code validated beforehand and then files a join
 * request that waits for approval. Each flow runs in viewModelScope, sets registerState to Loading
 * and, at the first failing step, publishes Error and stops, so later steps run only after earlier
 * ones succeed. After the account is created, both flows bind any pending WeChat login info before
 * going on. validateInviteCode must fill inviteCodeValidation before registerAsStaff runs, and
 * checkApprovalStatus later reads the member record to move approvalState.
 */
package com.caldaria.merchant.auth.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.auth.data.model.AuthState
import com.caldaria.merchant.auth.data.model.InviteCodeValidation
import com.caldaria.merchant.auth.data.model.RegisterRequest
import com.caldaria.merchant.data.repository.ShopMemberRepository
import com.caldaria.merchant.data.repository.ShopRepository
import com.caldaria.merchant.utils.appString
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class RegisterViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val shopRepository: ShopRepository,
    private val shopMemberRepository: ShopMemberRepository
) : ViewModel() {

    /**
     * Starts as Idle; the owner flow ends in Success and the staff flow ends in PendingApproval,
     * while any failed step in either flow ends in Error.
     */
    private val _registerState = MutableStateFlow<RegisterState>(RegisterState.Idle)
    val registerState: StateFlow<RegisterState> = _registerState.asStateFlow()

    /**
     * Null means either that no code has been validated yet or that the last validation call
     * failed; registerAsStaff treats null the same as an invalid code.
     */
    private val _inviteCodeValidation = MutableStateFlow<InviteCodeValidation?>(null)
    val inviteCodeValidation: StateFlow<InviteCodeValidation?> = _inviteCodeValidation.asStateFlow()

    /**
     * Changed only by checkApprovalStatus and never cleared by resetState.
     */
    private val _approvalState = MutableStateFlow<ApprovalState>(ApprovalState.Pending)
    val approvalState: StateFlow<ApprovalState> = _approvalState.asStateFlow()

    private var pendingShopId: String? = null

    val authState: StateFlow<AuthState> = authRepository.authState

    /**
     * 老板注册 — 注册 + 创建店铺
     * @param phone 手机号
     * @param verifyCode 短信验证码
     */
    fun registerAsOwner(
        email: String, password: String, realName: String,
        shopName: String,
        phone: String, shopAddress: String? = null,
        referralCode: String? = null,
        verifyCode: String
    ) {
        viewModelScope.launch {
            _registerState.value = RegisterState.Loading

            try {
                // A blank referral code is sent as null, for example "  " trims to "" and becomes
                // null.
                val registerResult = authRepository.registerWithEmail(
                    RegisterRequest(
                        email = email, password = password, displayName = realName,
                        phone = phone,
                        referralCode = referralCode?.trim()?.takeIf { it.isNotEmpty() },
                        verifyCode = verifyCode
                    )
                )

                if (registerResult.isFailure) {
                    _registerState.value = RegisterState.Error(
                        registerResult.exceptionOrNull()?.message ?: appString(R.string.auth_register_failed)
                    )
                    return@launch
                }

                val user = registerResult.getOrThrow()
                // onFailure is inline, so return@launch inside its lambda ends the coroutine;
                // without it, shop creation would still run after a failed bind.
                bindPendingWeChatRegistration(phone, password).onFailure { error ->
                    _registerState.value = RegisterState.Error(
                        error.message ?: appString(R.string.auth_wechat_registration_bind_failed)
                    )
                    return@launch
                }

                // The shop is owned by the id of the user just registered; if this step fails, the
                // account already exists.
                val shopResult = shopRepository.createShop(
                    name = shopName,
                    ownerId = user.id,
                    address = shopAddress,
                    phone = phone
                )
                if (shopResult.isFailure) {
                    _registerState.value = RegisterState.Error(
                        shopResult.exceptionOrNull()?.message ?: appString(R.string.auto_l10n_e7a4ba67118f)
                    )
                    return@launch
                }

                // 填充店主成员记录的真实姓名
                val ownerMember = shopMemberRepository.getMemberByUserId(user.id).getOrNull()
                // A missing member is tolerated: a failed lookup becomes null through getOrNull
                // and the name update is skipped, and the result of the update itself is not
                // checked.
                if (ownerMember != null) {
                    shopMemberRepository.updateMemberRealName(ownerMember.id, realName)
                }
                // 同步更新本地用户姓名
                authRepository.updateLocalUserInfo(realName = realName)
                // 新店铺成为当前店铺，主页的数据按它加载
                authRepository.fetchAndCacheShopId(user.id)

                _registerState.value = RegisterState.Success
            } catch (e: Exception) {
                // Also catches exceptions thrown by repository calls or by getOrThrow, so the
                // state never stays stuck on Loading.
                _registerState.value = RegisterState.Error(
                    e.message ?: appString(R.string.auth_register_failed)
                )
            }
        }
    }

    /**
     * 员工注册 — 注册 + 提交加入申请
     * @param phone 手机号
     * @param verifyCode 短信验证码
     */
    fun registerAsStaff(
        email: String, password: String, realName: String,
        phone: String, inviteCode: String,
        verifyCode: String
    ) {
        viewModelScope.launch {
            _registerState.value = RegisterState.Loading

            try {
                // Reads whatever validateInviteCode stored last; this check runs before any
                // account is created, so a missing or invalid code stops the flow with no
                // registration call made.
                val validation = _inviteCodeValidation.value
                if (validation == null || !validation.isValid || validation.shopId == null) {
                    _registerState.value = RegisterState.Error(appString(R.string.auto_l10n_fbea415d92b8))
                    return@launch
                }

                val registerResult = authRepository.registerWithEmail(
                    RegisterRequest(
                        email = email, password = password, displayName = realName,
                        phone = phone,
                        verifyCode = verifyCode
                    )
                )
                if (registerResult.isFailure) {
                    _registerState.value = RegisterState.Error(
                        registerResult.exceptionOrNull()?.message ?: appString(R.string.auth_register_failed)
                    )
                    return@launch
                }

                bindPendingWeChatRegistration(phone, password).onFailure { error ->
                    _registerState.value = RegisterState.Error(
                        error.message ?: appString(R.string.auth_wechat_registration_bind_failed)
                    )
                    return@launch
                }

                // The join request uses the inviteCode argument, while the shop id kept at the end
                // comes from the stored validation.
                val joinResult = shopMemberRepository.applyToJoin(
                    inviteCode = inviteCode,
                    realName = realName,
                    phone = phone
                )
                if (joinResult.isFailure) {
                    _registerState.value = RegisterState.Error(
                        joinResult.exceptionOrNull()?.message ?: appString(R.string.auto_l10n_1aa5157fb03f)
                    )
                    return@launch
                }

                pendingShopId = validation.shopId
                _registerState.value = RegisterState.PendingApproval
            } catch (e: Exception) {
                _registerState.value = RegisterState.Error(
                    e.message ?: appString(R.string.auth_register_failed)
                )
            }
        }
    }

    /**
     * Returns success without any call when no pending WeChat info is stored. Otherwise it binds
     * with the trimmed phone and the password, and turns a failure into an IllegalStateException
     * with the repository message or a fallback string.
     */
    private suspend fun bindPendingWeChatRegistration(
        phone: String,
        password: String
    ): Result<Unit> {
        val wechatInfo = authRepository.getPendingWeChatInfo() ?: return Result.success(Unit)
        authRepository.bindWeChatAndLogin(
            email = phone.trim(),
            password = password,
            wechatInfo = wechatInfo
        ).onFailure { error ->
            return Result.failure(
                IllegalStateException(
                    error.message ?: appString(R.string.auth_wechat_registration_bind_failed)
                )
            )
        }
        // Runs only after a successful bind, so a failed bind leaves the pending info stored.
        authRepository.clearPendingWeChatInfo()
        return Result.success(Unit)
    }

    /**
     * 发送注册验证码，回调返回重发倒计时秒数
     */
    fun sendRegisterCode(phone: String, callback: (Result<Int>) -> Unit) {
        viewModelScope.launch {
            val result = authRepository.sendRegisterCode(phone)
            // map converts only a success into its resend delay, so a failure reaches the callback
            // unchanged; the callback runs inside viewModelScope.
            callback(result.map { it.resendAfterSeconds })
        }
    }

    fun validateInviteCode(code: String) {
        viewModelScope.launch {
            val result = shopRepository.validateInviteCode(code)
            // Any failure becomes null, which looks the same as a code that was never validated.
            _inviteCodeValidation.value = result.getOrNull()
        }
    }

    fun checkApprovalStatus() {
        viewModelScope.launch {
            // Checking is shown while the lookups run; a missing user id puts the state back to
            // Pending.
            _approvalState.value = ApprovalState.Checking
            val userId = authRepository.getCurrentUserId()
            if (userId == null) {
                _approvalState.value = ApprovalState.Pending
                return@launch
            }
            val member = shopMemberRepository.getMemberByUserId(userId).getOrNull()
            // The enum name is lowercased so it matches the strings below, for example APPROVED
            // becomes "approved"; a missing member gives null and falls through to Pending.
            val status = member?.status?.name?.lowercase()
            // 审批通过后该店铺成为当前店铺，主页的数据按它加载
            if (status == "approved") authRepository.fetchAndCacheShopId(userId)
            _approvalState.value = when (status) {
                "approved" -> ApprovalState.Approved
                "rejected" -> ApprovalState.Rejected
                else -> ApprovalState.Pending
            }
        }
    }

    /**
     * Clears the registration result and the invite validation, so a later staff registration
     * needs validateInviteCode to run again.
     */
    fun resetState() {
        _registerState.value = RegisterState.Idle
        _inviteCodeValidation.value = null
    }

    fun register(request: RegisterRequest) {
        viewModelScope.launch {
            authRepository.registerWithEmail(request)
        }
    }
}
