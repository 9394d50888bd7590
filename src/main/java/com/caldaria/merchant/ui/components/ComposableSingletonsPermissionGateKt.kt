/*
 * Each of the five fields is a composable lambda with an empty body, created once on the object
 * and reusable wherever a slot must render nothing.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.Composable

/**
 * Empty placeholder composables used by PermissionGate.
 */
internal object `ComposableSingletons$PermissionGateKt` {
  internal val lambda_1: @Composable () -> Unit = {
  }

  internal val lambda_2: @Composable () -> Unit = {
  }

  internal val lambda_3: @Composable () -> Unit = {
  }

  internal val lambda_4: @Composable () -> Unit = {
  }

  internal val lambda_5: @Composable () -> Unit = {
  }
}
