/*
 * Returns a handler that does nothing when it is invoked.
 */
package com.caldaria.merchant.ui.screens

private fun NoOpAction(): () -> Unit = {}
