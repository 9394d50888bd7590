/*
 * Both public dialogs pass a title and a LegalDocuments asset URL to one private AlertDialog,
 * which shows the page in a fixed-height WebView and closes only through onDismiss, from the close
 * button or a dismiss request.
 */
package com.caldaria.merchant.auth.ui

import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.LegalDocuments
import com.caldaria.merchant.utils.appString

/** 隐私政策全文（应用内置页面） */
@Composable
fun AppPrivacyPolicyDialog(onDismiss: () -> Unit) {
    LegalDocumentDialog(
        title = appString(R.string.settings_privacy_policy),
        url = LegalDocuments.PRIVACY_POLICY_ASSET,
        onDismiss = onDismiss
    )
}

/** 用户协议全文（应用内置页面） */
@Composable
fun LoginUserAgreementDialog(onDismiss: () -> Unit) {
    LegalDocumentDialog(
        title = "用户协议",
        url = LegalDocuments.USER_AGREEMENT_ASSET,
        onDismiss = onDismiss
    )
}

/**
 * The WebView is built once in factory and loadUrl runs only there, so a new url for an existing
 * view is not loaded; the 420.dp height bounds the page inside the dialog.
 */
@Composable
private fun LegalDocumentDialog(title: String, url: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            AndroidView(
                factory = { context -> WebView(context).apply { loadUrl(url) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(420.dp)
            )
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        }
    )
}
