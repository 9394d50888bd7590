/*
 * Draws what sits inside a submit button's row. While loading, it shows a small white spinner.
 * Otherwise it shows bold text whose wording depends on the selected setup option.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * isLoading is a plain Boolean fixed at construction, so a change in loading state needs a new
 * instance. selectedOption is a state that is read again on each composition.
 */
private class SubmitButtonContent(
    private val isLoading: Boolean,
    private val selectedOption: MutableState<SetupOption?>
) : @Composable RowScope.() -> Unit {
    
    @Composable
    override fun invoke(receiver: RowScope) {
        
            // The spinner replaces the label entirely, so no text shows while loading.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                // The when covers both SetupOption values plus null, so it is exhaustive without
                // an else branch.
                Text(
                    text = when (selectedOption.value) {
                        SetupOption.BIND_EXISTING -> appString(R.string.auto_l10n_8d70a8391bdd)
                        SetupOption.CREATE_NEW -> appString(R.string.auto_l10n_4742b507b194)
                        null -> appString(R.string.auto_l10n_382f4b5559b3)
                    },
                    fontWeight = FontWeight.Bold
                )
            }
        
    }
}
