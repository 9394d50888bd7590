/*
 * Function object that turns a Uri into its string form.
 */
package com.caldaria.merchant.ui.components

import android.net.Uri

object UriToString : (Uri) -> CharSequence {
    override fun invoke(uri: Uri): CharSequence = uri.toString()
}
