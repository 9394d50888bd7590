/*
 * Holds the privacy policy and user agreement locations, each as a web URL and as a bundled asset
 * file.
 */
package com.caldaria.merchant.utils

object LegalDocuments {
    const val PRIVACY_POLICY_URL = "https://legal.example/privacy-policy.html"
    const val USER_AGREEMENT_URL = "https://legal.example/user-agreement.html"
    const val PRIVACY_POLICY_ASSET = "file:///android_asset/privacy-policy.html"
    const val USER_AGREEMENT_ASSET = "file:///android_asset/user-agreement.html"
}
