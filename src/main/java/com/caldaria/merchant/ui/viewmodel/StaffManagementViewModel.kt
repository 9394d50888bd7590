/*
 * Holds the state for a staff management screen: it works out which shop the signed-in user
 * belongs to, loads that shop's members, invite code and pending change requests, and exposes the
 * result as one immutable StaffManagementUiState flow. loadData is the central path, and every
 * action calls it again after success so the lists reflect the server. currentShopId is set only
 * by loadData and createShop, and the invite code and change request actions need it, so loadData
 * (or a successful createShop) must run before them. Failures go into error, setupError or message
 * rather than being thrown.
 */
package com.caldaria.merchant.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.viewModelScope
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.data.model.ChangeType
import com.caldaria.merchant.data.model.MemberChangeRequest
import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.data.model.ShopRole
import com.caldaria.merchant.data.repository.MemberChangeRequestRepository
import com.caldaria.merchant.data.repository.ShopMemberRepository
import com.caldaria.merchant.data.repository.ShopRepository
import com.caldaria.merchant.utils.appString
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 员工管理 ViewModel
 */
@HiltViewModel
class StaffManagementViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val shopRepository: ShopRepository,
    private val shopMemberRepository: ShopMemberRepository,
    private val memberChangeRequestRepository: MemberChangeRequestRepository
) : ViewModel() {

    /**
     * Each change replaces the whole state through update with copy, so fields not named in a copy
     * keep their previous values.
     */
    private val _uiState = MutableStateFlow(StaffManagementUiState())
    val uiState: StateFlow<StaffManagementUiState> = _uiState.asStateFlow()

    /**
     * Stays null until a shop is resolved; refreshInviteCode and submitChangeRequest silently do
     * nothing while it is null.
     */
    private var currentShopId: String? = null

    /**
     * 加载当前用户所属店铺和员工数据
     */
    fun loadData() {
        viewModelScope.launch {
            // Clears error and setupError at the start of every load, so an action that calls
            // loadData after success also wipes any earlier error; message is left as is.
            _uiState.update { it.copy(isLoading = true, error = null, setupError = null) }

            val userId = authRepository.getCurrentUserId()
            Log.d("StaffManagement", "当前用户ID: $userId")
            // Without a user ID nothing else is queried, and currentShopId keeps whatever value it
            // had before.
            if (userId == null) {
                _uiState.update { it.copy(isLoading = false, error = appString(R.string.profile_not_logged_in)) }
                return@launch
            }

            // 首先检查用户是否为店铺成员
            val memberResult = shopMemberRepository.getMemberByUserId(userId)
            // A failed lookup and a missing member both become null here, so a network error is
            // treated the same as "not a member" and falls through to the owner check below.
            val userMember = memberResult.getOrNull()
            Log.d("StaffManagement", "成员信息: member=${userMember?.realName}, status=${userMember?.status}, shopId=${userMember?.shopId}")
            
            // Membership is checked before ownership. A member record of any status leads here,
            // whether pending or approved, as the lookup does not filter by status.
            if (userMember != null) {
                // 用户是某个店铺的成员（待审核或已通过）
                val shopResult = shopRepository.getShopById(userMember.shopId)
                val memberShop = shopResult.getOrNull()
                // If the member's shop cannot be loaded, control falls through to getUserShop
                // rather than stopping with an error.
                if (memberShop != null) {
                    Log.d("StaffManagement", "成员所属店铺: ${memberShop.name}")
                    currentShopId = memberShop.id
                    
                    // 获取该店铺的所有成员
                    val membersResult = shopMemberRepository.getMembersByShopId(memberShop.id)
                    // A failed members query shows as empty lists instead of an error. Members
                    // with any status other than PENDING or APPROVED appear in neither list.
                    val shopMembers = membersResult.getOrNull() ?: emptyList()
                    val pending = shopMembers.filter { it.status == com.caldaria.merchant.data.model.MemberStatus.PENDING }
                    val approved = shopMembers.filter { it.status == com.caldaria.merchant.data.model.MemberStatus.APPROVED }
                    
                    // Any role other than OWNER or MANAGER gives canManageMembers = false.
                    val isManager = userMember.role == ShopRole.OWNER || userMember.role == ShopRole.MANAGER

                    // 获取待审批的修改申请
                    val pendingReqs = memberChangeRequestRepository.getPendingRequests(memberShop.id).getOrNull() ?: emptyList()
                    
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            needsShopSetup = false,
                            currentUserId = userId,
                            currentUserRole = userMember.role,
                            canManageMembers = isManager,
                            shopName = memberShop.name,
                            pendingChangeRequests = pendingReqs,
                            inviteCode = memberShop.inviteCode,
                            inviteCodeRemainingHours = memberShop.getInviteCodeRemainingHours(),
                            pendingMembers = pending,
                            approvedMembers = approved,
                            lastRefreshTime = System.currentTimeMillis()
                        )
                    }
                    // Skips the owner lookup, so a user who is both a member somewhere and owns a
                    // shop sees the shop from their member record.
                    return@launch
                }
            }

            // 检查用户是否为店铺创建者
            val shopResult = shopRepository.getUserShop(userId)
            // Reached when the user has no member record or their member shop could not be loaded.
            val shop = shopResult.getOrNull()
            Log.d("StaffManagement", "获取店铺结果: shop=${shop?.name}, error=${shopResult.exceptionOrNull()?.message}")
            
            if (shop != null) {
                currentShopId = shop.id

                // 获取成员列表
                val membersResult = shopMemberRepository.getMembersByShopId(shop.id)
                val members = membersResult.getOrNull() ?: emptyList()
                val pending = members.filter { it.status == com.caldaria.merchant.data.model.MemberStatus.PENDING }
                val approved = members.filter { it.status == com.caldaria.merchant.data.model.MemberStatus.APPROVED }

                // 从成员列表中获取当前用户的角色
                val currentMember = approved.find { it.userId == userId }
                // The role comes only from approved members. If the user is not among them, they
                // are treated as OWNER because getUserShop returned this shop for them. For
                // example, an approved MANAGER entry gives MANAGER, and no entry gives OWNER; both
                // give canManageMembers = true.
                val role = currentMember?.role ?: ShopRole.OWNER
                val isManager = role == ShopRole.OWNER || role == ShopRole.MANAGER

                // 获取待审批的修改申请
                val pendingReqResult = memberChangeRequestRepository.getPendingRequests(shop.id)
                val pendingReqs = pendingReqResult.getOrNull() ?: emptyList()
                Log.d("StaffManagement", "待审批的修改申请: ${pendingReqs.size}条")

                _uiState.update {
                    it.copy(
                        isLoading = false,
                        needsShopSetup = false,
                        currentUserId = userId,
                        currentUserRole = role,
                        canManageMembers = isManager,
                        shopName = shop.name,
                        inviteCode = shop.inviteCode,
                        inviteCodeRemainingHours = shop.getInviteCodeRemainingHours(),
                        pendingMembers = pending,
                        approvedMembers = approved,
                        pendingChangeRequests = pendingReqs,
                        lastRefreshTime = System.currentTimeMillis()
                    )
                }
            } else {
                // 未找到所属店铺
                if (userMember != null) {
                    // A user who has a member record but whose shop was found by neither lookup
                    // gets an error instead of the create-shop screen, so they cannot create a
                    // second shop from here.
                    _uiState.update { it.copy(isLoading = false, error = appString(R.string.auto_l10n_504900e06923)) }
                } else {
                    // 显示"请先创建店铺"界面
                    // 同时尝试从用户信息中获取店名（用于引导创建）
                    val currentUser = authRepository.currentUser.value
                    // The name offered for the new shop is picked in order: businessName, then
                    // displayName, then the fixed default.
                    val suggestedShopName = currentUser?.businessName ?: currentUser?.displayName ?: "我的店铺"
                    // needsShopSetup becomes true only here, when the user has neither a member
                    // record nor a shop of their own.
                    _uiState.update {
                        // Only isLoading, currentUserId, shopName and needsShopSetup change, so
                        // older member lists and invite code fields in the state stay as they
                        // were.
                        it.copy(
                            isLoading = false,
                            currentUserId = userId,
                            shopName = suggestedShopName,
                            needsShopSetup = true
                        )
                    }
                }
            }
        }
    }

    /**
     * 创建店铺
     */
    fun createShop(shopName: String) {
        viewModelScope.launch {
            // Shop creation errors go to setupError, the field the setup screen shows, not error.
            _uiState.update { it.copy(isLoading = true, setupError = null) }

            val userId = authRepository.getCurrentUserId()
            if (userId == null) {
                _uiState.update { it.copy(isLoading = false, setupError = "未登录") }
                return@launch
            }

            // 获取用户的真实姓名
            val currentUser = authRepository.currentUser.value
            // This name is written onto the new owner's member record after creation, with the
            // displayName or a fixed fallback.
            val realName = currentUser?.displayName ?: "老板"

            // On success isLoading is not reset here; the loadData call at the end of this branch
            // sets it back to false.
            val result = shopRepository.createShop(shopName, userId)
            result.onSuccess { shop ->
                currentShopId = shop.id
                // 更新老板的真实姓名
                val memberResult = shopMemberRepository.getMemberByUserId(userId)
                val member = memberResult.getOrNull()
                // Looks up the member record by user ID after creation and renames it; if none is
                // found, or the rename fails, the result is ignored and creation still counts as a
                // success.
                if (member != null) {
                    shopMemberRepository.updateMemberRealName(member.id, realName)
                }
                _uiState.update {
                    it.copy(
                        message = appString(R.string.auto_l10n_9bc72c643ce4)
                    )
                }
                // 重新加载数据
                loadData()
            }.onFailure { error ->
                val userFriendlyError = when {
                    // The message is matched by substring in order, so a message containing both
                    // "42P01" and "401" takes the first branch. Any other message is shown raw,
                    // with a string resource used only when the message is null.
                    error.message?.contains("42P01") == true -> appString(R.string.auto_l10n_107cde814952)
                    error.message?.contains("401") == true -> appString(R.string.auto_l10n_47e865139200)
                    else -> error.message ?: appString(R.string.auto_l10n_e7a4ba67118f)
                }
                // Only the failure path clears isLoading itself.
                _uiState.update { it.copy(isLoading = false, setupError = userFriendlyError) }
            }
        }
    }

    /**
     * 刷新邀请码
     */
    fun refreshInviteCode() {
        viewModelScope.launch {
            // Needs a shop already resolved by loadData or createShop.
            val shopId = currentShopId ?: return@launch
            val result = shopRepository.refreshInviteCode(shopId)
            result.onSuccess { newCode ->
                _uiState.update {
                    // The remaining time is set locally to 24 hours instead of being read back
                    // from the shop, and the list of members is not reloaded.
                    it.copy(
                        inviteCode = newCode,
                        inviteCodeRemainingHours = 24,
                        message = appString(R.string.auto_l10n_08da272d0fdd)
                    )
                }
            }.onFailure { error ->
                _uiState.update { it.copy(error = error.message) }
            }
        }
    }

    /**
     * 审核通过成员
     */
    fun approveMember(memberId: String, role: ShopRole) {
        viewModelScope.launch {
            val result = shopMemberRepository.approveMember(memberId, role)
            result.onSuccess {
                _uiState.update { it.copy(message = appString(R.string.auto_l10n_16d1eceeee86)) }
                // The full reload moves the approved member from pendingMembers to
                // approvedMembers.
                loadData()
            }.onFailure { error ->
                _uiState.update { it.copy(error = error.message) }
            }
        }
    }

    /**
     * 拒绝成员
     */
    fun rejectMember(memberId: String) {
        viewModelScope.launch {
            val result = shopMemberRepository.rejectMember(memberId)
            result.onSuccess {
                _uiState.update { it.copy(message = appString(R.string.auto_l10n_2ea14eaf524c)) }
                loadData()
            }.onFailure { error ->
                _uiState.update { it.copy(error = error.message) }
            }
        }
    }

    /**
     * 修改成员角色
     */
    fun updateMemberRole(memberId: String, role: ShopRole) {
        viewModelScope.launch {
            val result = shopMemberRepository.updateMemberRole(memberId, role)
            result.onSuccess {
                _uiState.update { it.copy(message = appString(R.string.auto_l10n_436429fcc2b2)) }
                loadData()
            }.onFailure { error ->
                _uiState.update { it.copy(error = error.message) }
            }
        }
    }

    /**
     * 移除成员
     */
    fun removeMember(memberId: String) {
        viewModelScope.launch {
            val result = shopMemberRepository.removeMember(memberId)
            result.onSuccess {
                _uiState.update { it.copy(message = appString(R.string.auto_l10n_fe9d285b0616)) }
                loadData()
            }.onFailure { error ->
                _uiState.update { it.copy(error = error.message) }
            }
        }
    }

    /**
     * 显示消息
     */
    fun showMessage(message: String) {
        // Callers can show their own text through the same message field the actions use.
        _uiState.update { it.copy(message = message) }
    }

    /**
     * 清除消息
     */
    fun clearMessage() {
        // Dismisses both message and error together, so showing one and clearing it also drops the
        // other.
        _uiState.update { it.copy(message = null, error = null) }
    }

    /**
     * 审批修改申请
     */
    fun approveChangeRequest(request: MemberChangeRequest) {
        viewModelScope.launch {
            // Without a signed-in user the request is neither approved nor applied, and no
            // feedback is set.
            val userId = authRepository.getCurrentUserId() ?: return@launch
            val result = memberChangeRequestRepository.approveRequest(request.id, userId)
            result.onSuccess {
                // 执行实际的修改
                val applyResult = applyChangesToMember(request)
                // The list is reloaded only when both steps succeed, so after a failed apply the
                // request can still be listed until the next load.
                applyResult.onSuccess {
                    _uiState.update { it.copy(message = appString(R.string.auto_l10n_b68e21cb9bd1)) }
                    loadData()
                }.onFailure { error ->
                    _uiState.update { it.copy(error = appString(R.string.auto_l10n_146cb0abce36, error.message)) }
                }
            }.onFailure { error ->
                _uiState.update { it.copy(error = appString(R.string.auto_l10n_ebb94846246d, error.message)) }
            }
        }
    }

    /**
     * 拒绝修改申请
     */
    fun rejectChangeRequest(request: MemberChangeRequest, rejectReason: String) {
        viewModelScope.launch {
            val userId = authRepository.getCurrentUserId() ?: return@launch
            // The user ID and reason are passed to the repository as given; a blank reason is not
            // checked here.
            val result = memberChangeRequestRepository.rejectRequest(request.id, userId, rejectReason)
            result.onSuccess {
                _uiState.update { it.copy(message = appString(R.string.auto_l10n_f26435807332)) }
                loadData()
            }.onFailure { error ->
                _uiState.update { it.copy(error = appString(R.string.auto_l10n_8f6280f1cfcf, error.message)) }
            }
        }
    }

    /**
     * 提交修改申请
     */
    fun submitChangeRequest(
        member: ShopMember,
        changeType: ChangeType,
        newRole: ShopRole? = null,
        newRealName: String? = null,
        newPhone: String? = null,
        reason: String
    ) {
        viewModelScope.launch {
            // Needs currentShopId from an earlier load; the request is tied to that shop, not to
            // member.shopId.
            val shopId = currentShopId ?: return@launch
            // The old values come from the ShopMember snapshot the caller passes in, so a stale
            // snapshot records stale old values next to the new ones.
            val result = memberChangeRequestRepository.submitChangeRequest(
                memberId = member.id,
                shopId = shopId,
                changeType = changeType,
                oldRole = member.role,
                newRole = newRole,
                oldRealName = member.realName,
                newRealName = newRealName,
                oldPhone = member.phone,
                newPhone = newPhone,
                reason = reason
            )
            result.onSuccess {
                _uiState.update { it.copy(message = appString(R.string.auto_l10n_9930efc64b01)) }
                loadData()
            }.onFailure { error ->
                _uiState.update { it.copy(error = appString(R.string.auto_l10n_31a6afac2b1d, error.message)) }
            }
        }
    }

    /**
     * 将修改应用到成员（内部方法）
     */
    private suspend fun applyChangesToMember(request: MemberChangeRequest): Result<Unit> {
        // Applies at most one change per request: a non-null newRole wins and newRealName is then
        // ignored. A request with neither set counts as applied without any repository call.
        return try {
            when {
                request.newRole != null -> {
                    shopMemberRepository.updateMemberRole(request.memberId, request.newRole)
                }
                request.newRealName != null -> {
                    shopMemberRepository.updateMemberRealName(request.memberId, request.newRealName)
                }
                else -> Result.success(Unit)
            }
        } catch (e: Exception) {
            // Turns thrown exceptions into a failed Result so that approveChangeRequest handles
            // them in its onFailure branch like any repository failure.
            Result.failure(e)
        }
    }
}
