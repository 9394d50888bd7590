/*
 * Pushes an edited user profile to the server, first uploading the avatar when it is given as a
 * local path. On success it writes the saved user into the current-user and auth-state holders and
 * into the data store. Every error is only logged.
 */
package com.caldaria.merchant.auth.data

import com.caldaria.merchant.auth.data.model.AuthState
import com.caldaria.merchant.auth.data.model.User
import com.caldaria.merchant.data.api.ApiStorageService

/**
 * 辅助方法：更新本地用户信息到服务器
 * @param avatarUrl 头像路径或服务器URL（本地路径时上传）
 * @param localUpdatedUser 本地更新后的用户信息
 * @param currentUser 当前用户信息
 */
internal suspend fun AuthRepository.updateLocalUserInfoStep(
    avatarUrl: String?,
    localUpdatedUser: User,
    currentUser: User
) {
        try {
            // 如果 avatarUrl 是本地路径，上传到服务器
            var serverAvatarUrl = if (!avatarUrl.isNullOrBlank()) {
                // Any value starting with "http", including https, counts as a server URL and
                // skips the upload.
                if (avatarUrl.startsWith("http")) {
                    // 已经是服务器URL，直接使用
                    avatarUrl
                } else {
                    // 本地路径，上传到服务器
                    val uploadedUrl = ApiStorageService.uploadUserAvatar(avatarUrl, currentUser.id)
                    // A null upload result falls back to localUpdatedUser.avatarUrl, not to the
                    // local path.
                    uploadedUrl ?: localUpdatedUser.avatarUrl // 上传失败时使用原URL
                }
            } else {
                // 没有提供头像，使用更新后的头像
                localUpdatedUser.avatarUrl
            }

            val updatedUser = localUpdatedUser.copy(avatarUrl = serverAvatarUrl)
            val serverResult = authService.updateProfile(updatedUser)
            
            // On failure the in-memory and stored user stay unchanged, and nothing is retried.
            if (serverResult.isSuccess) {
                // 服务器更新成功，使用服务器返回的数据
                val savedUser = serverResult.getOrNull() ?: updatedUser
                _currentUser.value = savedUser
                _authState.value = AuthState.Authenticated(savedUser)
                authDataStore.saveUser(savedUser)
                android.util.Log.i("AuthRepository", "✅ 用户信息已同步到云端服务器")
            } else {
                // 服务器同步失败，仅记录日志
                android.util.Log.w("AuthRepository", "⚠️ 用户信息同步到云端失败: ${serverResult.exceptionOrNull()?.message}")
            }
        } catch (e: Exception) {
            android.util.Log.e("AuthRepository", "❌ 用户信息同步异常", e)
        }
}
