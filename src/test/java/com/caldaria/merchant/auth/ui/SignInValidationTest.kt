/*
 * Checks that the two registration validators return the message for the first field that fails,
 * in a fixed order, and null once every field passes. The owner form checks phone, code, password,
 * confirmation, then shop name; the staff form checks the invite code before anything else.
 */
package com.caldaria.merchant.auth.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SignInValidationTest {
    @Test
    fun ownerRegistrationNamesTheFirstMissingOrWrongField() {
        // With every field empty, only the phone message comes back, so checking stops at the
        // first failure.
        assertEquals("请输入11位手机号", SignInValidation.ownerRegistrationError("", "", "", "", "", ""))
        // The spaced number "138 0013 8000" passes the 11-digit phone check, so its spaces are not
        // counted. The code " " is still refused, so a blank code counts as missing.
        assertEquals("请输入验证码", SignInValidation.ownerRegistrationError("138 0013 8000", " ", "secret1", "secret1", "张三", "农资店"))
        // "abc" has 3 characters, below the 6 required; the matching confirmation does not help.
        assertEquals("密码至少6位", SignInValidation.ownerRegistrationError("13800138000", "123456", "abc", "abc", "张三", "农资店"))
        assertEquals("两次输入的密码不一致", SignInValidation.ownerRegistrationError("13800138000", "123456", "secret1", "secret2", "张三", "农资店"))
        assertEquals("请输入店铺名称", SignInValidation.ownerRegistrationError("13800138000", "123456", "secret1", "secret1", "张三", ""))
        assertNull(SignInValidation.ownerRegistrationError("13800138000", "123456", "secret1", "secret1", "张三", "农资店"))
    }

    @Test
    fun staffRegistrationChecksTheInviteCodeFirst() {
        // An invite code of only spaces counts as missing, not as the wrong length.
        assertEquals("请输入邀请码", SignInValidation.staffRegistrationError("  ", "13800138000", "123456", "secret1", "secret1", "李四"))
        // "AB12" has 4 characters, not 6.
        assertEquals("请输入6位邀请码", SignInValidation.staffRegistrationError("AB12", "13800138000", "123456", "secret1", "secret1", "李四"))
        // "AB-12C" has 6 characters but is still refused, so the hyphen is not accepted.
        assertEquals("请输入6位邀请码", SignInValidation.staffRegistrationError("AB-12C", "13800138000", "123456", "secret1", "secret1", "李四"))
        // " ab12cd " passes the code check, so surrounding spaces and lower case are accepted. The
        // empty name is reported next.
        assertEquals("请输入真实姓名", SignInValidation.staffRegistrationError(" ab12cd ", "13800138000", "123456", "secret1", "secret1", ""))
        assertNull(SignInValidation.staffRegistrationError(" ab12cd ", "13800138000", "123456", "secret1", "secret1", "李四"))
    }
}
