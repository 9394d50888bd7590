/*
 * Shares the snapshot's restored order as a PDF to a fixed package, and shows a toast only on
 * failure.
 */
package com.caldaria.merchant.ui.screens

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.OrderSnapshot
import com.caldaria.merchant.ui.util.PrintHelper

/**
 * 分享订单快照PDF
 *
 * @param context 上下文
 * @param snapshot 订单快照信息
 */
internal suspend fun shareOrderSnapshotPdf(
	context: Context,
	snapshot: OrderSnapshot,
) {
	runCatching {
		PrintHelper(
			context as Activity
		).shareOrderPdf(
			snapshot.restoreOrder(),
			"com.tencent.mm"
		)
	}.getOrDefault(false).takeIf { !it }?.let {
		Toast.makeText(
			context,
			context.getString(R.string.od_share_order_pdf_fail, ""),
			Toast.LENGTH_SHORT
		).show()
	}
}
