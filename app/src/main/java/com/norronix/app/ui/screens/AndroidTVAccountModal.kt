/*
 * Three modal kinds, as bare constants that carry no data of their own.
 */
package com.norronix.app.ui.screens

internal enum class AndroidTVAccountModal {
    DeviceID,
    BackendDevices,
    LicenseLink
}
