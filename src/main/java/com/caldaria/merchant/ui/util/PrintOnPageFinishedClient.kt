/*
 * Starts system printing of a WebView's content once its page finishes loading, then shows a
 * toast.
 */
package com.caldaria.merchant.ui.util

import android.content.Context
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

class PrintOnPageFinishedClient(
    private val helper: PdfExportHelper,
    private val webView: WebView,
    private val fileName: String
) : WebViewClient() {
    /**
     * Printing waits for this callback so the adapter captures the loaded page.
     */
    override fun onPageFinished(view: WebView, url: String) {
        val printManager = helper.context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        // The adapter comes from the held webView, not the callback's view argument; fileName
        // names the print job too.
        val printAdapter = webView.createPrintDocumentAdapter(fileName)
        // Null attributes leave page settings to the print dialog.
        printManager.print(fileName, printAdapter, null)
        Toast.makeText(helper.context, appString(R.string.auto_l10n_497b99bf3c5a), Toast.LENGTH_LONG).show()
    }
}
