/*
 * Hands AndroidTVAccountModal.LicenseLink to onOpenModal on each call; the modal it requests is
 * fixed.
 */
package com.norronix.app.ui.screens

internal class OpenLicenseLinkModalAction(
    private val onOpenModal: (AndroidTVAccountModal) -> Unit
) : () -> Unit {

    override fun invoke() {
        onOpenModal(AndroidTVAccountModal.LicenseLink)
    }
}
