/*
 * Prints the order restored from a snapshot, and shows a toast with the error message on any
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
 * 打印订单快照
 *
 * @param context 上下文
 * @param snapshot 订单快照
 */
internal suspend fun exportOrderSnapshot(
	context: Context,
	snapshot: OrderSnapshot,
) {
	runCatching {
		// The cast throws if the context is not an Activity, and runCatching turns that into the
		// failure toast.
		PrintHelper(context as Activity)
			.printOrder(snapshot.restoreOrder())
	}.onFailure {
		Toast.makeText(
			context,
			it.message
				?: context.getString(R.string.od_export_fail, ""),
			Toast.LENGTH_SHORT
		).show()
	}
}
