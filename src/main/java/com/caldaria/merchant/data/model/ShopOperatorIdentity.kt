/*
 * Works out who the current shop operator is and how to label any operator by name and role. It
 * keeps a concurrent map of shop members keyed by user id, plus a remembered shop name. The map is
 * filled from explicit cache calls, from a repository fetch in refreshMembers, and from the auth
 * repository's published memberships each time current() runs. displayName and displayRole first
 * look at cached member data, then at stored values, and finally at the current operator.
 * Candidate names are rejected when they match a placeholder label, the shop name or the user's
 * business name.
 */
package com.caldaria.merchant.data.model

import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.di.AuthRepositoryEntryPoint
import com.caldaria.merchant.di.ShopMemberRepositoryEntryPoint
import dagger.hilt.android.EntryPointAccessors
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException

object ShopOperatorIdentity {
    @Volatile
    private var shopName: String? = null
    /**
     * Blank user ids are never stored here. Entries are removed only by replaceMembers.
     */
    private val membersByUserId = ConcurrentHashMap<String, ShopMember>()
    /**
     * firstPersonName rejects these exact trimmed strings, so they never count as a person's name.
     */
    private val placeholderNames = setOf("用户", "当前用户", "店铺成员", "微信用户", "历史数据", "系统", "客户", "店员")

    /**
     * Merges into the map, and a later member with the same userId overwrites an earlier one. A
     * null or blank shop name leaves the remembered name unchanged.
     */
    fun cacheMembers(members: List<ShopMember>, currentShopName: String? = null) {
        members.forEach { member -> if (member.userId.isNotBlank()) membersByUserId[member.userId] = member }
        currentShopName?.takeIf { it.isNotBlank() }?.let { shopName = it.trim() }
    }

    fun replaceMembers(members: List<ShopMember>, currentShopName: String? = null) {
        membersByUserId.clear()
        cacheMembers(members, currentShopName)
    }

    /**
     * Returns silently when there is no current shop or application, or when the fetch fails.
     * Cancellation is rethrown so coroutine cancellation still propagates. Passing null to
     * currentShopName keeps any already known shop name.
     */
    suspend fun refreshMembers() {
        val currentShopId = MerchantApplication.currentShopId ?: return
        val app = MerchantApplication.instance ?: return
        val members = runCatching {
            EntryPointAccessors.fromApplication(
                app.applicationContext,
                ShopMemberRepositoryEntryPoint::class.java
            ).shopMemberRepository().getMembersByShopId(currentShopId).getOrThrow()
        }.getOrElse { e -> if (e is CancellationException) throw e else return }
        // Replacing drops members no longer in the shop. The current user's own
        // membership is then re-added below.
        replaceMembers(members.filter { it.userId.isNotBlank() }, currentShopName(null))
        // Also cache the current user's own membership entry.
        currentMembership(authRepository())?.let { membership ->
            cacheMembers(listOf(membership.member), membership.shop.name)
        }
    }

    /**
     * The membership matching the current shop id overwrites the shop name and its own map entry.
     * Other memberships only fill gaps through putIfAbsent. An isCurrent membership with a
     * non-blank name is applied last, so it wins.
     */
    fun current(): ShopOperator {
        val userId = MerchantApplication.currentUserId
        val auth = authRepository()
        val user = auth?.currentUser?.value
        val membership = currentMembership(auth)
        // Sync the member cache and shop name from the published memberships.
        membership?.let {
            shopName = it.shop.name
            if (it.member.userId.isNotBlank()) {
                membersByUserId[it.member.userId] = it.member
            }
        }
        auth?.shopMemberships?.value?.forEach { item ->
            if (item.member.userId.isNotBlank()) {
                membersByUserId.putIfAbsent(item.member.userId, item.member)
            }
            if (item.isCurrent && item.shop.name.isNotBlank()) shopName = item.shop.name
        }
        val member = userId?.let { membersByUserId[it] } ?: membership?.member
        val name = firstPersonName(member?.realName, user?.realName, user?.username, user?.email?.substringBefore("@"), user?.displayName)
            ?: "店员"
        val role = member?.role ?: roleFromPosition(user?.position)
        return ShopOperator(userId, name, role)
    }

    /**
     * A known id belonging to someone else falls back to the sole cached member or the
     * placeholder, never to the current user. A null or blank id, or the current user's id, uses
     * the current operator's name. Each current() call re-syncs the cache.
     */
    fun displayName(operatorId: String?, storedName: String?): String =
        firstPersonName(operatorId?.let { membersByUserId[it]?.realName }, storedName)
            ?: if (!operatorId.isNullOrBlank() && operatorId != current().id) soleMemberName() ?: "店员" else firstPersonName(current().name) ?: soleMemberName() ?: "店员"

    /**
     * The current operator's role is used only when no id is given or when the id is the current
     * user's.
     */
    fun displayRole(operatorId: String?, storedRole: String?): ShopRole? =
        operatorId?.let { membersByUserId[it]?.role }
            ?: parseRole(storedRole)
            ?: current().let { operator -> operator.role.takeIf { operatorId == null || operatorId == operator.id } }

    /**
     * The membership's shop name is stored back into shopName. The businessName fallback is not
     * stored.
     */
    private fun currentShopName(auth: AuthRepository?): String? =
        shopName?.takeIf { it.isNotBlank() }
            ?: (auth ?: authRepository()).let { repository ->
                currentMembership(repository)?.shop?.name?.also { shopName = it }
                    ?: repository?.currentUser?.value?.businessName?.takeIf { it.isNotBlank() }
            }

    /**
     * Returns null when no shop is selected or when no published membership has that shop id.
     */
    private fun currentMembership(auth: AuthRepository?): ShopMembership? {
        val shopId = MerchantApplication.currentShopId ?: return null
        return auth?.shopMemberships?.value?.firstOrNull { it.shop.id == shopId }
    }

    /**
     * Example: ("", "Shop A" while the shop is named "Shop A", " Wang ") returns "Wang".
     */
    private fun firstPersonName(vararg values: String?): String? =
        values.mapNotNull { value ->
            value?.trim()?.takeIf { it.isNotBlank() && !isShopLikeName(it) }
        }.firstOrNull()

    private fun isShopLikeName(name: String): Boolean {
        if (name in placeholderNames) return true
        val guardShop = currentShopName(null)
        if (!guardShop.isNullOrBlank() && name == guardShop) return true

        // The user's business name is treated as a shop label, not a person.
        return authRepository()?.currentUser?.value?.businessName?.trim()?.takeIf { it.isNotBlank() }?.let { name == it } == true
    }

    /**
     * Returns a name only when exactly one distinct member is cached. With zero members, or two or
     * more, it returns null.
     */
    private fun soleMemberName(): String? {
        val member = membersByUserId.values.distinctBy { it.userId }.singleOrNull()
        return firstPersonName(member?.realName)
    }

    private fun parseRole(raw: String?): ShopRole? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        // Example: "manager" matches MANAGER by name. A displayName must match exactly.
        return ShopRole.entries.firstOrNull { it.name.equals(value, ignoreCase = true) || it.displayName == value }
    }

    /**
     * Only these exact trimmed labels map to a role. Any other position yields null.
     */
    private fun roleFromPosition(position: String?): ShopRole? = when (position?.trim()) {
        "老板" -> ShopRole.OWNER
        "店长" -> ShopRole.MANAGER
        "配送员" -> ShopRole.DELIVERY
        "库管" -> ShopRole.WAREHOUSE
        "店员" -> ShopRole.STAFF
        else -> null
    }

    /**
     * Any exception during the entry-point lookup yields null, so callers treat authentication
     * data as absent.
     */
    private fun authRepository(): AuthRepository? = try {
        MerchantApplication.instance?.applicationContext?.let {
            EntryPointAccessors.fromApplication(it, AuthRepositoryEntryPoint::class.java).authRepository()
        }
    } catch (e: Exception) {
        null
    }
}
