/*
 * Hands AndroidTVAccountModal.DeviceID to the supplied onOpenModal callback each time it is
 * invoked.
 */
package com.norronix.app.ui.screens

internal class OpenDeviceIdModalAction(
    private val onOpenModal: (AndroidTVAccountModal) -> Unit
) : () -> Unit {

    override fun invoke() {
        onOpenModal(AndroidTVAccountModal.DeviceID)
    }
}
