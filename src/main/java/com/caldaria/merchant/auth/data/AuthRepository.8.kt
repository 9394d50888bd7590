package com.caldaria.merchant.auth.data

import com.caldaria.merchant.auth.data.model.User
import com.caldaria.merchant.data.api.ApiSyncServiceWrapper
import com.caldaria.merchant.data.model.ShopMembership
import com.caldaria.merchant.data.repository.ShopMemberRepository
import dagger.Lazy
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class AuthRepository @Inject constructor(
    private val authDataStore: AuthDataStore,
    private val shopMemberRepository: ShopMemberRepository,
    private val syncService: Lazy<ApiSyncServiceWrapper>
) {

    companion object

    private val _currentUser = MutableStateFlow<User?>(null)

    private val _userRole = MutableStateFlow<String?>(null)

    private val _shopMemberships = MutableStateFlow<List<ShopMembership>>(emptyList())

    private var _cachedShopId: String? = null

    suspend fun switchShop(shopId: String): Result<ShopMembership> = withContext(Dispatchers.IO) {
        val previousShopId = _cachedShopId

        val cachedMembership = _shopMemberships.value.firstOrNull { it.shop.id == shopId }
        // Returns early only when the shop is unchanged and its membership is already in the list;
        // a missing entry forces a full switch.
        if (previousShopId == shopId && cachedMembership != null) {
            return@withContext Result.success(cachedMembership)
        }

        // Pushes the current shop's data before leaving it and aborts before any state changes if
        // that fails. This is skipped on a first selection, when there is no previous shop.
        if (!previousShopId.isNullOrBlank()) {
            val prepareResult = syncService.get().syncAllData()
            if (!prepareResult.success) {
                return@withContext Result.failure(Exception("当前店铺数据尚未同步：${prepareResult.message}"))
            }
        }

        val result = shopMemberRepository.switchShop(shopId)
        if (result.isFailure) {
            return@withContext result
        }

        val membership = result.getOrThrow()
        // Shop id, role and receipt-year settings are switched before the cloud pull below.
        setCurrentShopId(membership.shop.id)
        _userRole.value = membership.member.role.name
        authDataStore.saveUserRole(membership.member.role.name)
        com.caldaria.merchant.utils.ReceiptYearSettingsStore.update(
            membership.shop.receiptYearStartMonth,
            membership.shop.receiptYearStartDay
        )

        _currentUser.value?.id?.let { userId ->
            loadUserDataFromLocal(userId, membership.shop.id)
        }

        val syncResult = syncService.get().pullDataFromCloud()
        // With no previous shop there is nothing to return to, so a failed pull still keeps the
        // target shop.
        if (syncResult.success || previousShopId.isNullOrBlank()) {
            refreshShopMemberships()
            Result.success(membership)
        } else {
            // Try to return to the previous shop; if that fails, the target shop stays active.
            val rollbackResult = shopMemberRepository.switchShop(previousShopId)
                .onSuccess { rolledBackMembership ->
                    setCurrentShopId(previousShopId)
                    _userRole.value = rolledBackMembership.member.role.name
                    authDataStore.saveUserRole(rolledBackMembership.member.role.name)
                    com.caldaria.merchant.utils.ReceiptYearSettingsStore.update(
                        rolledBackMembership.shop.receiptYearStartMonth,
                        rolledBackMembership.shop.receiptYearStartDay
                    )
                    _currentUser.value?.id?.let { userId ->
                        loadUserDataFromLocal(userId, previousShopId)
                    }
                }
            refreshShopMemberships()
            // A successful rollback is reported as a failure. If the rollback fails, the caller
            // gets success because the target shop is the one active.
            if (rollbackResult.isSuccess) {
                Result.failure(Exception("目标店铺数据同步失败，已返回原店铺：${syncResult.message}"))
            } else {
                Result.success(membership)
            }
        }
    }
}
