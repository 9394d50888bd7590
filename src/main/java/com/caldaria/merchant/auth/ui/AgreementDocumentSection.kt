/*
 * Pairs a section title with its styled text, visible only within this file.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.ui.text.AnnotatedString

private data class AgreementDocumentSection(
    val title: String,
    val content: AnnotatedString
)
