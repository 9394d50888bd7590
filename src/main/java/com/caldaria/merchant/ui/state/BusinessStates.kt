package com.caldaria.merchant.ui.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import com.caldaria.merchant.di.AuthRepositoryEntryPoint
import com.caldaria.merchant.utils.BatchExpiry
import dagger.hilt.android.EntryPointAccessors
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay

/**
 * The signed-in user and shop; a shop switch or another login gives a new scope.
 */
@Composable
fun rememberBusinessScope(): BusinessScope {
    val context = LocalContext.current
    val authRepository = remember {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            AuthRepositoryEntryPoint::class.java
        ).authRepository()
    }
    val user by authRepository.currentUser.collectAsState()
    val shopId by authRepository.currentShopId.collectAsState()
    return remember(user?.id, shopId) { BusinessScope(user?.id, shopId) }
}

/**
 * The device's time zone and today's date in it; the date moves on at midnight.
 */
@Composable
fun rememberBusinessDay(): Pair<ZoneId, LocalDate> {
    val zone = remember { ZoneId.systemDefault() }
    var today by remember { mutableStateOf(LocalDate.now(zone)) }
    LaunchedEffect(zone) {
        while (true) {
            val nextMidnight = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            delay((nextMidnight - System.currentTimeMillis()).coerceAtLeast(1_000L))
            today = LocalDate.now(zone)
        }
    }
    return zone to today
}

/**
 * The current shop's batches that have expired or expire within BatchExpiry's window, reloaded
 * when the batches change, the business switches or the day turns.
 */
@Composable
fun rememberExpiryInventoryState(): ExpiryInventoryState {
    val scope = rememberBusinessScope()
    val (zone, today) = rememberBusinessDay()
    val batchVersion = remember { mutableIntStateOf(0) }
    DisposableEffect(Unit) {
        val observer: () -> Unit = { batchVersion.intValue += 1 }
        PurchaseBatchRepository.addObserver(observer)
        onDispose { PurchaseBatchRepository.removeObserver(observer) }
    }
    val version = batchVersion.intValue
    return remember(scope, today, version) {
        ExpiryInventoryState(
            scope = scope,
            today = today,
            batches = BatchExpiry.pending(PurchaseBatchRepository.getAllBatches(), scope.shopId, today, zone)
        )
    }
}
