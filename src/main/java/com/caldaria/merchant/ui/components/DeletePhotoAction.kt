/*
 * A click handler bound to one photo; invoking it passes that photo to onPhotoDeleted.
 */
package com.caldaria.merchant.ui.components

internal class DeletePhotoAction(
    private val onPhotoDeleted: (DeliveryPhoto) -> Unit,
    private val photo: DeliveryPhoto,
) : () -> Unit {
    override fun invoke() {
        onPhotoDeleted(photo)
    }
}
