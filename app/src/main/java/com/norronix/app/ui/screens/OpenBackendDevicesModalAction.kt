/*
 * Hands AndroidTVAccountModal.BackendDevices to the supplied callback, which decides how that
 * modal is shown.
 */
package com.norronix.app.ui.screens

internal class OpenBackendDevicesModalAction(
    private val onOpenModal: (AndroidTVAccountModal) -> Unit
) : () -> Unit {

    override fun invoke() {
        onOpenModal(AndroidTVAccountModal.BackendDevices)
    }
}
