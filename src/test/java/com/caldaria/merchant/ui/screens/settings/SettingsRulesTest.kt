/*
 * Tests settings actions and the desktop QR parser directly, without composing any screen. Each
 * action is built from MutableState holders that it reads and writes, then invoked, and the states
 * and recorded callbacks are checked afterwards. Robolectric supplies the Context that the
 * password action is given.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.caldaria.merchant.data.api.DeviceSessionItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SettingsRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun passwordDialogChecksItsFieldsInOrderAndSendsNothingUntilTheyPass() {
        val error = mutableStateOf("")
        val mode = mutableStateOf(PasswordDialogMode.CHANGE)
        val current = mutableStateOf("")
        val code = mutableStateOf("")
        val new = mutableStateOf("12345")
        val confirm = mutableStateOf("12345")
        var calls = 0
        // Dispatchers.Unconfined would run any launched coroutine on the calling thread at once;
        // calls counts invocations of all three callbacks.
        val submit = SubmitPasswordAction(
            hasPassword = true, scope = CoroutineScope(Dispatchers.Unconfined), dialogMode = mode, currentPassword = current,
            passwordError = error, resetCode = code, newPassword = new, confirmPassword = confirm, isSubmitting = mutableStateOf(false),
            onResetPasswordByEmail = { _, _, _ -> calls++; Result.success(Unit) }, email = "a@example.com",
            onChangePassword = { _, _ -> calls++; Result.success(Unit) }, onSetPassword = { calls++; Result.success(Unit) },
            context = context, showDialog = mutableStateOf(true), isSendingResetCode = mutableStateOf(false),
        )

        // The checks run in a fixed order. In change mode, an empty current password is reported
        // first. A five-character "12345" then fails the six-character minimum. Then a
        // confirmation differing by one character is caught.
        submit(); assertEquals("请输入当前密码", error.value)
        current.value = "old-secret"
        submit(); assertEquals("新密码至少需要 6 位", error.value)
        new.value = "secret123"; confirm.value = "secret124"
        submit(); assertEquals("两次密码不一致", error.value)
        mode.value = PasswordDialogMode.RESET
        // In reset mode the missing code is reported, even though the passwords still differ.
        submit(); assertEquals("请输入验证码", error.value)
        // No failed check reached any callback.
        assertEquals(0, calls)
    }

    @Test
    fun weChatCardsSetPasswordNeedsSixMatchingCharacters() {
        val password = mutableStateOf("12345")
        val confirm = mutableStateOf("12345")
        val error = mutableStateOf<String?>(null)
        val dialog = mutableStateOf(true)
        val sent = mutableListOf<String>()
        val action = SetPasswordConfirmAction({ sent += it }, password, error, confirm, dialog)

        // Five characters fail first; a six-plus password with a mismatched confirmation fails
        // next. Only the matching pair is sent, exactly once, and the dialog then closes.
        action(); assertEquals("密码至少6位", error.value)
        password.value = "secret123"
        action(); assertEquals("两次密码不一致", error.value)
        confirm.value = "secret123"
        action()
        assertEquals(listOf("secret123"), sent)
        assertFalse(dialog.value)
    }

    @Test
    fun inviteCodesKeepSixLettersOrDigitsInCapitals() {
        val code = mutableStateOf("")
        // "ab-12-cd-9" loses its hyphens ("ab12cd9"), is upper-cased, and is cut to six
        // characters, giving "AB12CD".
        InviteCodeFilter(code)("ab-12-cd-9")
        assertEquals("AB12CD", code.value)
    }

    @Test
    fun deviceFilterCountsActiveAndRevokedDevices() {
        // The last constructor argument is the revoked flag; the rest are fillers.
        fun device(id: String, revoked: Boolean) =
            DeviceSessionItem(id, id, id, "ANDROID", null, 0L, 0L, null, null, emptyList(), false, revoked)
        val count = FilterCountFunction(mutableStateOf(listOf(device("a", false), device("b", true), device("c", false))))
        // The counter is used as a String-to-Int function: a and c are active (2), b is revoked
        // (1), and ALL counts all three.
        assertEquals(listOf(2, 1, 3), listOf("ACTIVE", "REVOKED", "ALL").map(count))
    }

    @Test
    fun desktopLoginRefusesAQrTheCodeDoesNotAllow() {
        // The server parameter names an origin the parser rejects, so parse returns a failed
        // Result whose message is the user-facing text.
        val result = DesktopLoginQrParser.parse("heji://wechat-qr-login?state=0123abcd&server=https%3A%2F%2Fdesk.untrusted.example")
        assertTrue(result.isFailure)
        assertEquals("这不是云田电脑登录二维码", result.exceptionOrNull()?.message)
    }
}
