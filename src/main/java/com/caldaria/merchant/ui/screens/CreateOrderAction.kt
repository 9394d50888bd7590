/*
 * Click handler that gives haptic feedback, then navigates to create_order with launchSingleTop so
 * repeated taps don't stack copies of that screen; with a null controller only the haptic runs,
 * and any exception is shown in a toast.
 */
package com.caldaria.merchant.ui.screens

internal class CreateOrderAction(private val view: android.view.View, private val navController: androidx.navigation.NavController?, private val context: android.content.Context, private val strCreateFailed: String) : () -> Unit {
    override fun invoke() {
        try {
            com.caldaria.merchant.ui.utils.HapticUtils.performClick(view)
            navController?.navigate("create_order") {
                launchSingleTop = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The exception message is put into strCreateFailed with String.format, and a null
            // message becomes an empty string.
            android.widget.Toast.makeText(context, String.format(strCreateFailed, e.message ?: ""), android.widget.Toast.LENGTH_SHORT).show()
        }
    }
}
