/*
 * Loads the current user's shop and its member list into one observable screen state, and writes
 * shop edits back through the shop repository. Every method launches in viewModelScope and changes
 * state only through copy inside update, so any field a step doesn't name keeps its previous
 * value. loadShopInfo must first succeed with a shop, because both update methods read the shop
 * from the current state and return silently when it is null. Results and errors reach the screen
 * through message, which stays set until clearMessage is called.
 */
package com.caldaria.merchant.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.data.model.MemberStatus
import com.caldaria.merchant.data.model.ShopRole
import com.caldaria.merchant.data.repository.ShopMemberRepository
import com.caldaria.merchant.data.repository.ShopRepository
import com.caldaria.merchant.utils.appString
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ShopInfoViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val shopRepository: ShopRepository,
    private val shopMemberRepository: ShopMemberRepository
) : ViewModel() {

    /**
     * This is the only mutable source of screen state. The UI observes the read-only view below.
     */
    private val _uiState = MutableStateFlow(ShopInfoUiState())
    val uiState: StateFlow<ShopInfoUiState> = _uiState.asStateFlow()

    /**
     * Chains user id, then shop, then members. Any stage that fails or finds nothing ends the load
     * with isLoading cleared.
     */
    fun loadShopInfo() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            val userId = authRepository.getCurrentUserId()
            if (userId == null) {
                _uiState.update { it.copy(isLoading = false, message = appString(R.string.settings_not_logged_in)) }
                return@launch
            }

            shopRepository.getUserShop(userId)
                .onSuccess { shop ->
                    if (shop == null) {
                        // A user with no shop is not treated as an error: the state ends with shop
                        // null and no message.
                        _uiState.update { it.copy(isLoading = false, shop = null) }
                        return@onSuccess
                    }
                    val membersResult = shopMemberRepository.getMembersByShopId(shop.id)
                    // If loading members fails, the shop is still shown, with the fallback owner
                    // label, zero members and no edit rights.
                    membersResult.onSuccess { members ->
                        val approved = members.filter { it.status == MemberStatus.APPROVED }
                        val owner = approved.find { it.userId == shop.ownerId }
                        val currentMember = approved.find { it.userId == userId }
                        // The role is null when the user is not an approved member, which also
                        // leaves canEditShop false.
                        val role = currentMember?.role
                        _uiState.update {
                            // Only the OWNER and MANAGER roles grant editing. The owner name falls
                            // back to a fixed label when the shop's owner is not among the
                            // approved members.
                            it.copy(
                                isLoading = false,
                                shop = shop,
                                ownerName = owner?.realName ?: "老板",
                                memberCount = approved.size,
                                currentUserRole = role,
                                canEditShop = role == ShopRole.OWNER || role == ShopRole.MANAGER
                            )
                        }
                    }.onFailure { e ->
                        _uiState.update { it.copy(
                            isLoading = false,
                            shop = shop,
                            ownerName = "老板",
                            memberCount = 0,
                            currentUserRole = null,
                            canEditShop = false
                        ) }
                    }

                }
                .onFailure { e ->
                    _uiState.update {
                        // A repository failure clears any shop from the state and shows the
                        // exception's message, or a generic string when there is none.
                        it.copy(
                            isLoading = false,
                            shop = null,
                            message = e.message ?: appString(R.string.auto_l10n_02f591fbeb97)
                        )
                    }
                }
        }
    }

    /**
     * The UI calls this after showing a message, so the same text isn't shown again.
     */
    fun clearMessage() {
        _uiState.update { it.copy(message = null) }
    }

    /**
     * Unlike updateShopInfo, this never sets isLoading, so the screen keeps its current content
     * while the request runs.
     */
    fun updateReceiptYearSettings(month: Int, day: Int) {
        viewModelScope.launch {
            val currentShop = _uiState.value.shop ?: return@launch
            val result = shopRepository.updateReceiptYearSettings(currentShop.id, month, day)
            result.onSuccess { updatedShop ->
                _uiState.update {
                    it.copy(
                        shop = updatedShop,
                        message = appString(R.string.auto_l10n_19c81bea6cd3)
                    )
                }
            }.onFailure { e ->
                _uiState.update {
                    it.copy(message = e.message ?: appString(R.string.auto_l10n_02f591fbeb97))
                }
            }
        }
    }

    fun updateShopInfo(
        name: String,
        address: String,
        phone: String,
        province: String = "",
        city: String = "",
        county: String = "",
        township: String = "",
        street: String = ""
    ) {
        viewModelScope.launch {
            val currentShop = _uiState.value.shop ?: return@launch
            // isLoading is set only after the shop check passes, so a missing shop never leaves
            // the screen stuck loading.
            _uiState.update { it.copy(isLoading = true) }

            // Blank optional fields become null before sending, while name is passed as given. For
            // example, a phone of "  " is sent as null.
            val result = shopRepository.updateShop(
                shopId = currentShop.id,
                name = name,
                address = address.ifBlank { null },
                phone = phone.ifBlank { null },
                province = province.ifBlank { null },
                city = city.ifBlank { null },
                county = county.ifBlank { null },
                township = township.ifBlank { null },
                street = street.ifBlank { null }
            )

            // The returned shop replaces the held one, so the screen shows what the repository
            // stored.
            result.onSuccess { updatedShop ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        shop = updatedShop,
                        message = appString(R.string.auto_l10n_952a11301b8e)
                    )
                }
            }.onFailure { e ->
                _uiState.update {
                    // The failure text is a formatted string that takes the exception's message,
                    // possibly null, as its argument.
                    it.copy(
                        isLoading = false,
                        message = appString(R.string.auto_l10n_147c2447f576, e.message)
                    )
                }
            }
        }
    }
}
