/*
 * Fills two Compose states from the role cached by AuthDataStore, and logs the value it read, null
 * included, before checking it.
 */
package com.caldaria.merchant.ui.navigation

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.auth.data.AuthDataStore

internal fun loadUserRole(
    context: Context,
    isDeliveryRole: MutableState<Boolean>,
    roleChecked: MutableState<Boolean>
) {
    val authDataStore = AuthDataStore(context)
    val role = authDataStore.getUserRole()
    Log.d("MainNavigation", "★★★ 内存角色为空，尝试读取缓存: $role")
    // Only a stored role updates the states, so a missing cache leaves roleChecked unchanged
    // rather than marking a non-delivery role; "delivery" sets isDeliveryRole true and "OTHER"
    // sets it false, because the comparison ignores case.
    if (role != null) {
        isDeliveryRole.value = role.equals("DELIVERY", ignoreCase = true)
        roleChecked.value = true
    }
}
