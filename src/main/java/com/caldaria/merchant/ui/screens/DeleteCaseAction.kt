/*
 * Confirm handler for deleting a case: it removes the case from AgriServiceRepository by id, sets
 * the shared delete-confirm flag to false, then pops the back stack to leave the screen.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.repository.AgriServiceRepository

internal class DeleteCaseAction(
    private val serviceCase: AgriServiceCase,
    private val navController: NavController,
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        AgriServiceRepository.deleteCase(serviceCase.id)
        setShowDeleteConfirm(showDeleteConfirm, false)
        navController.popBackStack()
    }
}
