/*
 * Holds users in an in-memory list and handles registration, login and enabling or disabling
 * accounts. Passwords are stored as a Base64 salt and a PBKDF2-HMAC-SHA256 hash joined by a colon.
 * Login re-derives the hash with the stored salt and compares the bytes. Enabling and disabling
 * replace the list entry with a copy, and each change then calls saveData.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.User
import com.caldaria.merchant.data.model.UserRole
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * 内存存储版本。
 */
object UserRepository {

    /**
     * Kept in registration order. Usernames are unique by exact, case-sensitive match.
     */
    private val users = mutableListOf<User>()

    /** 注册用户（不校验密码强度，仅做哈希存储） */
    fun register(username: String, password: String, role: UserRole = UserRole.USER): User? {
        // A duplicate username returns null and leaves the list unchanged.
        if (users.any { it.username == username }) return null
        val user = User(
            id = UUID.randomUUID().toString(),
            username = username,
            passwordHash = hashPassword(password),
            role = role
        )
        users.add(user)
        saveData()
        return user
    }

    /** 登录 */
    fun login(username: String, password: String): User? {
        // Because && short-circuits, the costly hash runs only for an enabled user whose name
        // matches. A disabled user or a wrong password gives null.
        return users.find { it.username == username && it.enabled && verifyPassword(password, it.passwordHash) }
    }

    private fun pbkdf2(password: String, salt: ByteArray): ByteArray {
        // 120000 iterations with a 256-bit key length give a 32-byte hash. The finally block wipes
        // the spec's password chars even if key derivation throws.
        val spec = PBEKeySpec(password.toCharArray(), salt, 120_000, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    private fun hashPassword(password: String): String {
        // A fresh 16-byte salt on each call makes the same password store differently for each
        // user.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val encoder = Base64.getEncoder()
        // 16 salt bytes encode to 24 chars and 32 hash bytes to 44 chars. Base64 has no colon, so
        // the split in verifyPassword yields exactly two parts.
        return encoder.encodeToString(salt) + ":" + encoder.encodeToString(pbkdf2(password, salt))
    }

    private fun verifyPassword(password: String, stored: String): Boolean {
        val parts = stored.split(":")
        // A malformed stored value returns false instead of throwing.
        if (parts.size != 2) return false
        val decoder = Base64.getDecoder()
        val salt = runCatching { decoder.decode(parts[0]) }.getOrNull() ?: return false
        val expected = runCatching { decoder.decode(parts[1]) }.getOrNull() ?: return false
        // isEqual checks every byte rather than stopping at the first difference. A length
        // mismatch returns false.
        return MessageDigest.isEqual(pbkdf2(password, salt), expected)
    }

    fun findById(id: String): User? = users.find { it.id == id }

    fun disableUser(id: String) {
        val idx = users.indexOfFirst { it.id == id }
        if (idx >= 0) {
            // An unknown id changes nothing and skips saveData.
            users[idx] = users[idx].copy(enabled = false)
            saveData()
        }
    }

    fun enableUser(id: String) {
        val idx = users.indexOfFirst { it.id == id }
        if (idx >= 0) {
            users[idx] = users[idx].copy(enabled = true)
            saveData()
        }
    }

    fun isAdmin(user: User): Boolean = user.role == UserRole.ADMIN

    /**
     * Returns a copy, so callers cannot change the internal list.
     */
    fun getAllUsers(): List<User> = users.toList()

    private fun loadData() {}
    private fun saveData() {}
}
