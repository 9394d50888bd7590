/*
 * Closed set of approval states; each is a stateless singleton compared by identity.
 */
package com.caldaria.merchant.auth.ui

sealed class ApprovalState {
    object Idle : ApprovalState()
    object Pending : ApprovalState()
    object Approved : ApprovalState()
    object Rejected : ApprovalState()
    object Checking : ApprovalState()
}
