/*
 * Confirms a scanned desktop QR login with the auth service and reflects the outcome in three
 * shared Compose states. The confirming flag drives the button label, the pending payload keeps
 * the confirmation shown, and the error state holds a message for the screen to display.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.utils.appString

internal suspend fun confirmDesktopLogin(authService: ApiAuthService, payload: DesktopLoginQrPayload, context: Context, isConfirmingDesktopLogin: MutableState<Boolean>, pendingDesktopLogin: MutableState<DesktopLoginQrPayload?>, desktopLoginError: MutableState<String?>) {
    // The flag is raised before the request starts, and only payload.state is sent to the service.
    isConfirmingDesktopLogin.setIsConfirmingDesktopLogin(true); authService.confirmDesktopQrLogin(payload.state).onSuccess {
        isConfirmingDesktopLogin.setIsConfirmingDesktopLogin(false); pendingDesktopLogin.setPendingDesktopLogin(null)
        Toast.makeText(context, appString(R.string.desktop_login_success), Toast.LENGTH_LONG).show()
    }.onFailure { error ->
        isConfirmingDesktopLogin.setIsConfirmingDesktopLogin(false); pendingDesktopLogin.setPendingDesktopLogin(null)
        // Both outcomes clear the flag and the payload. A failure also stores the error message,
        // or the fallback string when the message is null.
        desktopLoginError.setDesktopLoginError(error.message ?: appString(R.string.desktop_login_failed))
    }
}
