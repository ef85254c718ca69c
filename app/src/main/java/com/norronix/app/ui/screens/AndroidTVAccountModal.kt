package com.norronix.app.ui.screens

/**
 * Identifies which of three account modals applies. No other values exist.
 */
private enum class AndroidTVAccountModal {
    DeviceID,
    BackendDevices,
    LicenseLink
}
