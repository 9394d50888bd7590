/*
 * Holds five fixed composable slot contents, four icons and one progress spinner, as fields of a
 * single object. Each lambda is built once when the object is initialised, and every read returns
 * that same instance. @JvmField exposes each one to Java as a plain static field with no getter.
 */
package com.caldaria.merchant.ui.screens.delivery.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.caldaria.merchant.R

object ComposableSingletonsProductComponents {
    @JvmField
    internal val lambda1: @Composable () -> Unit = {
        Icon(Icons.Filled.ShoppingCart, contentDescription = null)
    }

    /**
     * The tint reads MaterialTheme.colorScheme.error each time the icon composes, so it follows
     * whatever theme encloses the call site.
     */
    @JvmField
    internal val lambda2: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ico_x),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error
        )
    }

    @JvmField
    internal val lambda3: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, contentDescription = null)
    }

    /**
     * Draws the same Add icon as lambda3, but it is a separate instance, so a reference comparison
     * with lambda3 is false.
     */
    @JvmField
    internal val lambda4: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, contentDescription = null)
    }

    @JvmField
    internal val lambda5: @Composable () -> Unit = {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
    }
}
