/*
 * Keeps the merchant app's login session and related user settings in one encrypted
 * SharedPreferences file, read and written by key. The access token, refresh token, expiry and
 * user id are stored as separate entries and rebuilt into an AuthToken on read. The User object is
 * stored as a JSON string. Both saveAuthToken and saveUser write the same user id entry, so
 * whichever runs last wins. clearAuth drops only the session entries, while clearAll wipes every
 * key, including role, shop and remembered email.
 */
package com.caldaria.merchant.auth.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.caldaria.merchant.auth.data.model.AuthToken
import com.caldaria.merchant.auth.data.model.User
import com.google.gson.Gson
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Singleton, so all callers share one master key and one preferences instance.
 */
@Singleton
class AuthDataStore @Inject constructor(
    private val context: Context
) {
    companion object {
        private const val PREFS_NAME = "auth_prefs"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_TOKEN_EXPIRES = "token_expires"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_DATA = "user_data"
        private const val KEY_REMEMBER_EMAIL = "remember_email"
        private const val KEY_AUTO_LOGIN = "auto_login"
        private const val KEY_USER_ROLE = "user_role"
        private const val KEY_USER_POSITION = "user_position"
        private const val KEY_USER_REALNAME = "user_realname"
        private const val KEY_SHOP_ID = "shop_id"
    }

    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * The file is opened or created here, at construction. Key names are encrypted with
     * deterministic AES256-SIV, so lookups by the same constant still match. Values are encrypted
     * with AES256-GCM.
     */
    private val encryptedPrefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        PREFS_NAME,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    private val gson = Gson()

    // 保存认证Token
    fun saveAuthToken(token: AuthToken) {
        // All four entries go into one editor and one asynchronous apply, so they are written
        // together.
        encryptedPrefs.edit().apply {
            putString(KEY_AUTH_TOKEN, token.accessToken)
            putString(KEY_REFRESH_TOKEN, token.refreshToken)
            putLong(KEY_TOKEN_EXPIRES, token.expiresAt)
            putString(KEY_USER_ID, token.userId)
            apply()
        }
    }

    // 获取认证Token
    fun getAuthToken(): AuthToken? {
        // Any missing string entry yields null rather than a partial token. A missing expiry reads
        // as 0, which hasValidAuth then treats as expired.
        val accessToken = encryptedPrefs.getString(KEY_AUTH_TOKEN, null) ?: return null
        val refreshToken = encryptedPrefs.getString(KEY_REFRESH_TOKEN, null) ?: return null
        val expiresAt = encryptedPrefs.getLong(KEY_TOKEN_EXPIRES, 0L)
        val userId = encryptedPrefs.getString(KEY_USER_ID, null) ?: return null

        return AuthToken(accessToken, refreshToken, expiresAt, userId)
    }

    // 保存用户信息
    fun saveUser(user: User) {
        val userJson = gson.toJson(user)
        encryptedPrefs.edit().apply {
            putString(KEY_USER_DATA, userJson)
            // Overwrites the id that saveAuthToken stored, which keeps the userId returned by
            // getAuthToken in step with the cached user.
            putString(KEY_USER_ID, user.id)
            apply()
        }
    }

    // 获取存储的用户信息（从本地缓存）
    fun getStoredUser(): User? {
        val userJson = encryptedPrefs.getString(KEY_USER_DATA, null) ?: return null
        // A stored JSON string that Gson cannot parse returns null instead of throwing.
        return try {
            gson.fromJson(userJson, User::class.java)
        } catch (e: Exception) {
            null
        }
    }

    // 保存记住的邮箱
    fun saveRememberedEmail(email: String) {
        encryptedPrefs.edit().putString(KEY_REMEMBER_EMAIL, email).apply()
    }

    // 获取记住的邮箱
    fun getRememberedEmail(): String? {
        return encryptedPrefs.getString(KEY_REMEMBER_EMAIL, null)
    }

    // 设置自动登录
    fun setAutoLogin(enabled: Boolean) {
        encryptedPrefs.edit().putBoolean(KEY_AUTO_LOGIN, enabled).apply()
    }

    // 是否启用自动登录
    fun isAutoLoginEnabled(): Boolean {
        return encryptedPrefs.getBoolean(KEY_AUTO_LOGIN, false)
    }

    // 清除认证信息
    fun clearAuth() {
        // Role, position, real name, shop id, remembered email and the auto-login flag survive
        // this call. Use clearAll or their own clear methods to drop them.
        encryptedPrefs.edit().apply {
            remove(KEY_AUTH_TOKEN)
            remove(KEY_REFRESH_TOKEN)
            remove(KEY_TOKEN_EXPIRES)
            remove(KEY_USER_ID)
            remove(KEY_USER_DATA)
            apply()
        }
    }

    // 清除所有数据
    fun clearAll() {
        encryptedPrefs.edit().clear().apply()
    }

    // 用户角色管理
    fun saveUserRole(role: String) {
        // Unlike the other setters, this uses commit, which writes synchronously and returns
        // whether the write succeeded. That result is logged.
        Log.d("AuthDataStore", "★★★ 已保存用户角色: $role, 写入成功: " + encryptedPrefs.edit().putString(KEY_USER_ROLE, role).commit())
    }

    fun getUserRole(): String? {
        return encryptedPrefs.getString(KEY_USER_ROLE, null)
    }

    fun clearUserRole() {
        encryptedPrefs.edit().remove(KEY_USER_ROLE).apply()
    }

    // 检查是否有有效的认证
    fun hasValidAuth(): Boolean {
        val token = getAuthToken() ?: return false
        // Adds 300000 ms (5 minutes), so a token close to expiry counts as invalid. For example, a
        // token whose expiresAt is four minutes ahead makes this return false.
        val now = System.currentTimeMillis() + 300000 // 5分钟缓冲
        return token.expiresAt > now
    }

    // 更新token过期时间
    fun updateTokenExpiry(expiresAt: Long) {
        // Only the expiry changes here. If no token is stored, getAuthToken still returns null.
        encryptedPrefs.edit().apply {
            putLong(KEY_TOKEN_EXPIRES, expiresAt)
            apply()
        }
    }

    // 保存用户职位信息
    fun saveUserPosition(position: String) {
        encryptedPrefs.edit().apply {
            putString(KEY_USER_POSITION, position)
            apply()
        }
    }

    // 获取用户职位，未保存时默认为"店员"
    fun getUserPosition(): String {
        // The elvis fallback repeats the default because getString is declared as returning a
        // nullable String.
        return encryptedPrefs.getString(KEY_USER_POSITION, "店员") ?: "店员"
    }

    // 保存用户真实姓名
    fun saveUserRealName(realName: String) {
        encryptedPrefs.edit().apply {
            putString(KEY_USER_REALNAME, realName)
            apply()
        }
    }

    // 获取用户真实姓名
    fun getUserRealName(): String? {
        return encryptedPrefs.getString(KEY_USER_REALNAME, null)
    }

    fun saveShopId(shopId: String) {
        encryptedPrefs.edit().apply {
            putString(KEY_SHOP_ID, shopId)
            apply()
        }
    }

    fun getShopId(): String? {
        return encryptedPrefs.getString(KEY_SHOP_ID, null)
    }

    /**
     * clearAuth leaves the shop id in place, so this is the only targeted way to remove it.
     */
    fun clearShopId() {
        encryptedPrefs.edit().remove(KEY_SHOP_ID).apply()
    }
}
