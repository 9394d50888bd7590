/*
 * Holds one shared empty callback that does nothing when invoked.
 */
package com.caldaria.merchant.ui.screens

private val ApprovedMemberCardNoOp: () -> Unit = {}
