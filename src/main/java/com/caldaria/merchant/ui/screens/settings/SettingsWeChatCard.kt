/*
 * Renders a settings card showing whether a WeChat account is bound, with bind and unbind actions,
 * two dialogs and a helper that starts a bind request. The composable holds only dialog and
 * password-entry state. Bound status, password presence and loading come from the caller, and each
 * action goes back out through onBindWeChat, onUnbindWeChat or onSetPassword. Binding goes through
 * initiateWeChatBind, which registers a shared pending callback on WeChatAuthService before it
 * sends the request. Unbinding depends on a password: without one, the unbind action opens the
 * set-password dialog instead.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.service.WeChatAuthService
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString

/**
 * Shared by the icon background tint, status text, progress spinner and bind button below.
 */
private val WeChatGreen = Color(0xFF07C160)

/**
 * Draws from isWeChatBound, hasPassword and isLoading and never changes them itself, so the card
 * only changes after the caller passes new values. The embedded flag picks a compact row for use
 * inside another container. The default draws its own bordered surface and adds a hint when
 * unbound.
 */
@Composable
fun SettingsWeChatCard(
    isWeChatBound: Boolean,
    hasPassword: Boolean,
    isLoading: Boolean,
    onBindWeChat: (String) -> Unit,
    onUnbindWeChat: () -> Unit,
    onSetPassword: (String) -> Unit,
    weChatAuthService: WeChatAuthService,
    embedded: Boolean = false,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val colors = AppTheme.colors
    // These flags survive recomposition but reset if the card leaves composition. A tap on unbind
    // sets only one of them, chosen by hasPassword.
    var showUnbindDialog by remember { mutableStateOf(false) }
    var showSetPasswordDialog by remember { mutableStateOf(false) }

    // Kept as one lambda so the same rows can sit in a bare Column or in the padded Surface chosen
    // below.
    val cardContent: @Composable ColumnScope.() -> Unit = {
        if (embedded) {
                // Compact layout with a smaller icon, link-style buttons and no hint row for the
                // unbound state.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier.size(40.dp).clip(RoundedCornerShape(12.dp))
                            .background(if (isWeChatBound) WeChatGreen.copy(alpha = 0.1f) else Color(0xFFF5F7FA)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(hejiPainter(R.drawable.heji_settings_wechat), appString(R.string.auto_l10n_68406df395e4), Modifier.size(22.dp), tint = Color.Unspecified)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(appString(R.string.auto_l10n_68406df395e4), color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            if (isWeChatBound) appString(R.string.auto_l10n_3b06bd3dbc3d) else appString(R.string.auto_l10n_5a8f747bfc90),
                            color = colors.textSecondary,
                            fontSize = 12.sp,
                            lineHeight = 18.sp
                        )
                    }
                    // Loading takes priority over bound state, so no button is shown while a
                    // request runs and a second tap cannot start another.
                    if (isLoading) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = WeChatGreen, strokeWidth = 2.dp)
                    } else if (isWeChatBound) {
                        // With hasPassword false, this opens the set-password dialog instead of
                        // the confirm dialog. The user has to tap again once a password exists to
                        // reach unbind.
                        TextButton(
                            onClick = {
                                if (!hasPassword) showSetPasswordDialog = true else showUnbindDialog = true
                            },
                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)
                        ) {
                            Text(appString(R.string.auto_l10n_952abf92e10d), color = colors.error, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                        }
                    } else {
                        // Nothing is bound on this tap. onBindWeChat is called later from the
                        // callback that the helper registers.
                        TextButton(
                            onClick = { initiateWeChatBind(context, weChatAuthService, onBindWeChat) },
                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)
                        ) {
                            Text(appString(R.string.auto_l10n_0d69b4552b10), color = Color(0xFF2563EB), fontSize = 12.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
            } else {
            // Standalone card style
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp))
                        .background(if (isWeChatBound) WeChatGreen.copy(alpha = 0.1f) else Color(0xFFF3F4F6)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(hejiPainter(R.drawable.heji_settings_wechat), appString(R.string.auto_l10n_68406df395e4), Modifier.size(24.dp), tint = Color.Unspecified)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(appString(R.string.auto_l10n_ea9c5ab32782), color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Text(
                        if (isWeChatBound) appString(R.string.auto_l10n_b3addb5e3f54) else appString(R.string.auto_l10n_3bf179d8d045),
                        color = if (isWeChatBound) WeChatGreen else Color(0xFF9CA3AF),
                        fontSize = 12.sp
                    )
                }
                if (isLoading) {
                    CircularProgressIndicator(Modifier.size(24.dp), color = WeChatGreen, strokeWidth = 2.dp)
                } else if (isWeChatBound) {
                    TextButton(onClick = {
                        if (!hasPassword) showSetPasswordDialog = true else showUnbindDialog = true
                    }) { Text(appString(R.string.auto_l10n_952abf92e10d), color = Color(0xFFEF4444)) }
                } else {
                    Button(onClick = { initiateWeChatBind(context, weChatAuthService, onBindWeChat) },
                        colors = ButtonDefaults.buttonColors(containerColor = WeChatGreen),
                        shape = RoundedCornerShape(10.dp), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
                    ) { Text(appString(R.string.auto_l10n_0d69b4552b10), fontSize = 13.sp, fontWeight = FontWeight.Medium) }
                }
            }
            // Appears only in the standalone layout and only while unbound.
            if (!isWeChatBound) {
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().background(Color(0xFFF0FDF4), RoundedCornerShape(8.dp)).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(hejiPainter(R.drawable.heji_settings_about), null, Modifier.size(16.dp), tint = WeChatGreen)
                    Spacer(Modifier.width(8.dp))
                    Text(appString(R.string.auto_l10n_f3087ccd4af3), color = Color(0xFF166534), fontSize = 12.sp)
                }
            }
        }
    }

    // Embedded mode adds no padding, border or background and leaves those to the parent.
    // Standalone mode wraps the content in a rounded, bordered, shadowed Surface with 16dp inner
    // padding.
    if (embedded) {
        Column(modifier = modifier.fillMaxWidth(), content = cardContent)
    } else {
        Surface(
            modifier = modifier.fillMaxWidth().border(1.dp, colors.cardBorder, RoundedCornerShape(20.dp)),
            shape = RoundedCornerShape(20.dp),
            color = colors.cardBackground,
            shadowElevation = 6.dp
        ) { Column(Modifier.padding(16.dp), content = cardContent) }
    }

    // Unbind dialog
    if (showUnbindDialog) {
        // Confirming calls onUnbindWeChat and closes at once without waiting for a result. The
        // caller's isLoading and isWeChatBound then drive what the card shows.
        AlertDialog(onDismissRequest = { showUnbindDialog = false },
            confirmButton = { TextButton(onClick = { onUnbindWeChat(); showUnbindDialog = false }) { Text(appString(R.string.auto_l10n_952abf92e10d), color = colors.error) } },
            dismissButton = { TextButton(onClick = { showUnbindDialog = false }) { Text(appString(R.string.auto_l10n_d7a1088cce16)) } },
            title = { Text(appString(R.string.auto_l10n_03fd87d6a5c5)) },
            text = { Text(appString(R.string.auto_l10n_179e21f79fae)) }
        )
    }

    // Set password dialog
    if (showSetPasswordDialog) {
        // These remember calls sit inside the if, so the typed values and the error leave
        // composition when the dialog closes. Each reopen starts with empty fields.
        var password by remember { mutableStateOf("") }
        var confirmPassword by remember { mutableStateOf("") }
        var passwordError by remember { mutableStateOf<String?>(null) }
        // Confirm checks length first, then the match. For example, "abc12" fails the
        // six-character minimum even if the confirm field matches, and "abcdef" against "abcdeg"
        // passes length but fails the match. onSetPassword runs and the dialog closes only when
        // both checks pass.
        AlertDialog(onDismissRequest = { showSetPasswordDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    if (password.length < 6) passwordError = "Password must be at least 6 characters"
                    else if (password != confirmPassword) passwordError = "Passwords do not match"
                    else { onSetPassword(password); showSetPasswordDialog = false }
                }) { Text(appString(R.string.auto_l10n_0b34776ed2ab), color = Color(0xFF2563EB)) }
            },
            dismissButton = { TextButton(onClick = { showSetPasswordDialog = false }) { Text(appString(R.string.auto_l10n_d7a1088cce16)) } },
            title = { Text(appString(R.string.auto_l10n_6ac771da9001)) },
            text = {
                Column {
                    Text(appString(R.string.auto_l10n_5a667b1a4ee7), color = Color(0xFF6B7280), fontSize = 14.sp)
                    Spacer(Modifier.height(16.dp))
                    // Editing either field clears the error, so the message and red outline last
                    // only until the next keystroke.
                    OutlinedTextField(value = password, onValueChange = { password = it; passwordError = null }, modifier = Modifier.fillMaxWidth(), label = { Text("New Password") }, isError = passwordError != null, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(value = confirmPassword, onValueChange = { confirmPassword = it; passwordError = null }, modifier = Modifier.fillMaxWidth(), label = { Text("Confirm Password") }, isError = passwordError != null, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                    passwordError?.let { Spacer(Modifier.height(4.dp)); Text(it, color = Color(0xFFEF4444), fontSize = 12.sp) }
                }
            }
        )
    }

}

/**
 * Plain function, callable from any click handler with a Context. If the app is not installed it
 * shows a toast and returns before touching the pending callback.
 */
internal fun initiateWeChatBind(context: Context, weChatAuthService: WeChatAuthService, onBindWeChat: (String) -> Unit) {
    if (!weChatAuthService.isWeChatInstalled(context)) {
        Toast.makeText(context, appString(R.string.auto_l10n_551ef600afc2), Toast.LENGTH_SHORT).show()
        return
    }
    // A single shared companion field holds the callback, so a newer attempt replaces any earlier
    // one. It is set before sending so that it is already in place when a reply is handed to it.
    WeChatAuthService.pendingAuthCallback = { code -> onBindWeChat(code) }
    if (!weChatAuthService.sendAuthRequest(context)) {
        // A failed send clears the callback again, so nothing from this attempt stays registered.
        WeChatAuthService.pendingAuthCallback = null
        Toast.makeText(context, appString(R.string.auto_l10n_0855650ff4bc), Toast.LENGTH_SHORT).show()
    }
}
