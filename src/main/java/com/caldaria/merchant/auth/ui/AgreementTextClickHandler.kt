/*
 * Routes a tap offset in the annotated agreement text to the matching link callback.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.ui.text.AnnotatedString

internal class AgreementTextClickHandler(
    private val agreementText: AnnotatedString,
    private val onViewUserAgreement: () -> Unit,
    private val onViewPrivacyPolicy: () -> Unit
) : (Int) -> Unit {
    override fun invoke(offset: Int) {
        // "UA" tags the user agreement link, "PP" the privacy policy link
        when {
            // The user agreement is checked first, so it wins when both tags cover the offset;
            // untagged offsets do nothing.
            agreementText.getStringAnnotations("UA", offset, offset).firstOrNull() != null -> onViewUserAgreement()
            agreementText.getStringAnnotations("PP", offset, offset).firstOrNull() != null -> onViewPrivacyPolicy()
        }
    }
}
