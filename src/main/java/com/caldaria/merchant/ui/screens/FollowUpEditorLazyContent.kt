/*
 * Builds the rows of a follow-up editor screen inside a LazyColumn. The caller owns every editable
 * value as a Compose state holder, and each row reads and writes those shared holders directly, so
 * edits reach the caller without a save step. Rows are added in a fixed order. Which optional rows
 * appear depends on typeState.value at the moment the content is built.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.Product
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles every input and state holder the rows need into one object. Because it implements
 * Function1<LazyListScope, Unit>, an instance can be passed wherever a LazyColumn content lambda
 * is expected. Being a private top-level class, it is visible only within this file.
 */
private class FollowUpEditorLazyContent(
    private val serviceTypeOptions: List<String>,
    private val typeState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val solutionState: MutableState<String>,
    private val feedbackState: MutableState<String>,
    private val operatorName: String,
    private val resultState: MutableState<String>,
    private val serviceCase: AgriServiceCase,
    private val imagesState: MutableState<List<PendingServicePhoto>>,
    private val photoTakenAtState: MutableLongState,
    private val imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    private val savingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val uploadErrorState: MutableState<String>,
    private val selectedProductsState: MutableState<Set<String>>,
    private val products: List<Product>,
    private val actualQuantityState: MutableState<String>,
    private val batchNumberState: MutableState<String?>,
    private val nextFollowUpAtState: MutableState<Long?>
) : Function1<LazyListScope, kotlin.Unit> {
    /**
     * Row count follows the type value. With "实际执行" there are 14 items, because the
     * selected-products and actual-quantity rows are added. With "结案归档" there are 11, because the
     * next-date row is dropped. Any other value gives 12.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item { FollowUpHeaderItem() }
        lazyColumn.item { FollowUpTypeItem(serviceTypeOptions, typeState) }
        lazyColumn.item { FollowUpDescriptionItem(descriptionState) }
        lazyColumn.item { FollowUpSolutionItem(solutionState) }
        lazyColumn.item { FollowUpFeedbackItem(feedbackState) }
        lazyColumn.item { FollowUpOperatorItem(operatorName) }
        // The result title is built inline rather than through a helper, with 8dp of space above
        // it to separate it from the operator row.
        lazyColumn.item {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "执行结果",
                style = MaterialTheme.typography.titleMedium
            )
        }
        // Each keystroke is written straight back into resultState. minLines = 3 together with
        // singleLine = false keeps the field multi-line.
        lazyColumn.item {
            OutlinedTextField(
                value = resultState.value,
                onValueChange = { resultState.value = it },
                label = { Text(text = "执行结果") },
                minLines = 3,
                modifier = Modifier
                    .fillMaxWidth(),
                enabled = true,
                readOnly = false,
                visualTransformation = VisualTransformation.None,
                keyboardOptions = androidx.compose.foundation.text.KeyboardOptions.Default,
                keyboardActions = androidx.compose.foundation.text.KeyboardActions.Default,
                singleLine = false,
                isError = false,
                supportingText = null,
                interactionSource = null,
                shape = androidx.compose.material3.OutlinedTextFieldDefaults.shape
            )
        }
        // The photo row shares savingState and uploadErrorState with the caller instead of holding
        // its own. It also receives the coroutine scope, context and picker launcher.
        lazyColumn.item {
            FollowUpPhotosItem(
                serviceCase = serviceCase,
                imagesState = imagesState,
                photoTakenAtState = photoTakenAtState,
                imagePicker = imagePicker,
                savingState = savingState,
                scope = scope,
                context = context,
                uploadErrorState = uploadErrorState
            )
        }
        // This row receives typeState, so a type change made here alters which conditional rows
        // are added below.
        lazyColumn.item { FollowUpTypeActions(typeState) }
        // Planned products are only shown for an actual execution
        if (typeState.value == "实际执行") {
            lazyColumn.item { FollowUpProductsSelected(serviceCase, selectedProductsState) }
        }
        // The product list appears for every type. It shares selectedProductsState with the
        // selected-products row, so both rows see the same set.
        lazyColumn.item { FollowUpProductList(products, selectedProductsState) }
        // The type comparisons are exact string matches, so any other spelling hides the quantity
        // and batch-number row.
        if (typeState.value == "实际执行") {
            lazyColumn.item { FollowUpActualQuantityItem(actualQuantityState, batchNumberState) }
        }
        // A closed and archived case needs no next follow-up date
        if (typeState.value != "结案归档") {
            lazyColumn.item { FollowUpNextDateItem(nextFollowUpAtState) }
        }
    }
}
