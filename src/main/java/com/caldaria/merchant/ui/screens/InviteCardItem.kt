/*
 * Connects the invite card to shared state: poster generation stores its bitmap in posterBitmap,
 * and copying puts the invite message on the clipboard, then confirms with a snackbar.
 */
package com.caldaria.merchant.ui.screens

import android.graphics.Bitmap
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.caldaria.merchant.data.model.ReferralSummaryResponse
import com.caldaria.merchant.ui.util.ReferralPosterGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun InviteCardItem(
    summary: MutableState<ReferralSummaryResponse?>,
    posterBitmap: MutableState<Bitmap?>,
    clipboardManager: ClipboardManager,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    // Null whenever summary.value is null; passed to InviteCard unchanged.
    val code = summary.value?.code
    InviteCard(
        code = code,
        onGeneratePoster = { inviteCode ->
            posterBitmap.value = ReferralPosterGenerator.generate(inviteCode)
        },
        onCopyCode = { inviteCode ->
            clipboardManager.setText(AnnotatedString(buildInviteMessage(inviteCode)))
            scope.launch { snackbarHostState.showSnackbar("邀请文案已复制，可直接转发好友") }
        }
    )
}
