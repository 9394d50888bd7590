/*
 * Refreshes data from the server when the main navigation switches screens. The refresh runs only
 * if the API is configured, and the sync is launched on the IO dispatcher in the caller's scope.
 */
package com.caldaria.merchant.ui.navigation

import android.util.Log
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Helper function to sync data when navigating between screens
 */
internal fun CoroutineScope.mainNavigationSyncDataOnNavigate() {
    if (ApiConfig.isConfigured()) {
        Log.d("MainNavigation", "★★★ 切换导航，刷新数据...")
        launch(Dispatchers.IO) {
            try {
                ApiSyncService.syncNow()
            } catch (e: Exception) {
                // Failures are caught and logged here, so a failed refresh stays inside this
                // launched job.
                Log.e("MainNavigation", "导航刷新数据失败", e)
            }
        }
    }
}
