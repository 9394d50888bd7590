/*
 * Renders the display-name field for the create-new setup path. Each edit is written straight into
 * the shared displayName state. On the keyboard's Done action the field clears focus and then
 * hands the name to onCreateNew. A blank name is passed as null, which matches SetupSubmitAction,
 * so both submit routes give onCreateNew the same value.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * The AnimatedVisibility content as a class. The receiver scope is unused, and
 * all the field state comes from the constructor.
 */
internal class AnimatedSetupFormContent(
    private val displayName: MutableState<String>,
    private val focusManager: FocusManager,
    private val onCreateNew: (String?) -> Unit
) {
    
    /**
     * Used as the AnimatedVisibility content lambda. Each composition reads displayName.value, so
     * a change to that state from here or from a caller shows in the field on the next
     * recomposition.
     */
    @Composable
    operator fun invoke(receiver: AnimatedVisibilityScope) {
        
                        Column(
                            modifier = Modifier.padding(top = 16.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // clearFocus runs before onCreateNew, so the field no longer holds
                            // focus when the callback starts. A name made only of spaces, such as
                            // "   ", is sent as null rather than as the spaces themselves, while a
                            // non-blank name is sent untrimmed.
                            OutlinedTextField(
                                value = displayName.value,
                                onValueChange = { displayName.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text(appString(R.string.auto_l10n_9a34bf56990b)) },
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(
                                    imeAction = ImeAction.Done
                                ),
                                keyboardActions = KeyboardActions(
                                    onDone = {
                                        focusManager.clearFocus()
                                        onCreateNew(displayName.value.ifBlank { null })
                                    }
                                ),
                                shape = RoundedCornerShape(12.dp)
                            )
                        }
    }
}
