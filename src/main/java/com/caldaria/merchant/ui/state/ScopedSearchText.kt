package com.caldaria.merchant.ui.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * Search text is local UI state, but stale text must not survive a business switch. Keep the
 * typed value bound to the scope that produced it; when the context changes, render blank text
 * until the next value belongs to the active business.
 */
@Composable
fun rememberScopedSearchText(scope: BusinessScope): MutableState<String> {
    // Saved with its scope key so restored text can be checked against the active business.
    val saved = rememberSaveable(
        stateSaver = listSaver<Pair<String, String>, String>(
            save = { listOf(it.first, it.second) },
            restore = { it[0] to it[1] }
        )
    ) { mutableStateOf(scope.key to "") }
    // Resets the stored pair once composition commits under a new key.
    SideEffect {
        if (saved.value.first != scope.key) saved.value = scope.key to ""
    }
    // The getter checks the key itself, so text saved under another scope reads blank even before
    // SideEffect clears it.
    return remember(scope.key, saved) {
        object : MutableState<String> {
            override var value: String
                get() = saved.value.takeIf { it.first == scope.key }?.second.orEmpty()
                set(value) { saved.value = scope.key to value }

            override fun component1(): String = value
            override fun component2(): (String) -> Unit = { value = it }
        }
    }
}
