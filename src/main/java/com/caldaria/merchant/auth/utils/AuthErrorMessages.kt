/*
 * Turns raw authentication error strings into Chinese prompts for users, using case-insensitive
 * substring checks where the first matching branch wins. The register and login mappers try their
 * own narrower rules first and then hand off to getFriendlyMessage, which returns the input
 * unchanged when nothing matches. getRegisterApiErrorMessage puts HTTP status checks in front of
 * the register mapper. The object holds no state.
 */
package com.caldaria.merchant.auth.utils

/**
 * 认证错误友好消息映射
 * 将英文错误信息转换为中文友好提示
 */
object AuthErrorMessages {

    /**
     * 根据错误信息获取友好的中文提示
     */
    fun getFriendlyMessage(error: String): String {
        // Branch order matters, since a message holding several keywords gets the first match. The
        // blank check sits late, but a blank string contains none of the earlier keywords, so it
        // still reaches that branch.
        return when {
            // 登录相关错误
            error.contains("Invalid login credentials", ignoreCase = true) ->
                "邮箱或密码错误，请检查后重试"
            error.contains("Email not confirmed", ignoreCase = true) ->
                "请先验证邮箱后再登录"
            error.contains("User not found", ignoreCase = true) ->
                "该用户不存在，请先注册"

            // 注册相关错误
            error.contains("User already registered", ignoreCase = true) ->
                "该邮箱已被注册，请直接登录"
            error.contains("Email address is invalid", ignoreCase = true) ->
                "邮箱格式不正确"
            // The prompt always says 6 characters, whatever minimum length the incoming message
            // states.
            error.contains("Password should be at least", ignoreCase = true) ->
                "密码至少需要6位字符"
            error.contains("Signup requires a valid password", ignoreCase = true) ->
                "请输入有效的密码"

            // 网络相关错误
            error.contains("Network", ignoreCase = true) ||
            error.contains("timeout", ignoreCase = true) ||
            error.contains("Unable to resolve host", ignoreCase = true) ->
                "网络连接失败，请检查网络后重试"
            // A message such as "Failed to connect: timeout" is caught by the network branch
            // above, not here.
            error.contains("Failed to connect", ignoreCase = true) ->
                "无法连接到服务器，请稍后重试"

            // Token 相关错误
            error.contains("Invalid token", ignoreCase = true) ||
            error.contains("Token expired", ignoreCase = true) ->
                "登录已过期，请重新登录"
            // "Invalid refresh token" does not contain the substring "Invalid token", so the token
            // branch above does not take it and this branch is reachable.
            error.contains("Invalid refresh token", ignoreCase = true) ->
                "会话已失效，请重新登录"

            // 权限相关错误
            error.contains("Access denied", ignoreCase = true) ||
            error.contains("Unauthorized", ignoreCase = true) ->
                "访问被拒绝，请重新登录"

            // API 相关错误
            error.contains("Invalid API key", ignoreCase = true) ->
                "服务配置错误，请联系管理员"
            error.contains("unsupported_grant_type", ignoreCase = true) ->
                "认证方式不支持，请更新应用"

            // 解析错误
            error.contains("解析失败", ignoreCase = true) ||
            error.contains("parse", ignoreCase = true) ->
                "数据格式错误，请重试"

            // 未知错误
            error.contains("Unknown error", ignoreCase = true) ->
                "未知错误，请稍后重试"

            // 空错误消息
            error.isBlank() ->
                "操作失败，请重试"

            // 默认返回原错误
            else -> error
        }
    }

    /**
     * 注册错误专用映射
     * 提供更准确的注册相关错误提示
     */
    fun getRegisterErrorMessage(error: String): String {
        // Chinese messages that already contain both keywords pass through unchanged. Any message
        // that mentions "password" gets the fixed requirement text, unless an earlier branch
        // matched. "Email address is invalid" does not contain "invalid email", so it falls
        // through to the general mapping.
        return when {
            // 手机号已注册（中文消息，直接返回原错误）
            error.contains("手机号") && error.contains("已注册") ->
                error

            // 邮箱已注册（中文消息，直接返回原错误）
            error.contains("邮箱") && error.contains("已注册") ->
                error

            // 邮箱/手机号已注册（英文）
            error.contains("already registered", ignoreCase = true) ->
                "该账号已被注册"

            // 邮箱格式不正确
            error.contains("invalid email", ignoreCase = true) ->
                "邮箱格式不正确"

            // 密码要求
            error.contains("password", ignoreCase = true) ->
                "密码不符合要求（至少8位，包含大小写字母和数字）"

            // 其他错误使用通用映射
            else -> getFriendlyMessage(error)
        }
    }

    /**
     * 注册 API 错误专用映射
     * 根据错误消息和 HTTP 状态码给出注册错误提示
     * @param error 错误消息
     * @param statusCode HTTP 状态码
     */
    fun getRegisterApiErrorMessage(error: String, statusCode: Int): String {
        // A 500 status overrides any message. A non-blank message overrides 409, so ("", 409)
        // gives the conflict prompt, while ("x", 409) ends in getFriendlyMessage and returns "x".
        return when {
            // 500 服务器错误
            statusCode == 500 -> "服务器错误，请稍后重试"

            // 使用统一的注册错误映射
            error.isNotBlank() -> getRegisterErrorMessage(error)

            // 409 冲突错误
            statusCode == 409 -> "注册信息存在冲突，请检查邮箱和手机号"

            // 默认错误提示
            else -> "注册失败，请检查输入信息"
        }
    }

    /**
     * 登录错误专用映射
     * 提供更准确的登录相关错误提示
     */
    fun getLoginErrorMessage(error: String): String {
        // Matching the bare word "credentials" catches more messages than the general mapping's
        // "Invalid login credentials" check.
        return when {
            // 凭据错误
            error.contains("credentials", ignoreCase = true) ->
                "邮箱或密码错误"

            // 邮箱未验证
            error.contains("not confirmed", ignoreCase = true) ->
                "请先验证邮箱"

            // 其他错误使用通用映射
            else -> getFriendlyMessage(error)
        }
    }
}
