package com.caldaria.merchant.auth.data.model

/**
 * 注册类型：店主创建新店铺，员工通过邀请码加入
 */
enum class RegisterType {
    /**
     * A new entry breaks exhaustive when expressions over this enum that lack else.
     */
    OWNER,  // 店主注册：创建新店铺
    STAFF   // 员工注册：通过邀请码加入
}
