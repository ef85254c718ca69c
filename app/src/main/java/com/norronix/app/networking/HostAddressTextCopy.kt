package com.norronix.app.networking

import java.net.InetAddress

internal object HostAddressTextCopy : (InetAddress) -> CharSequence {
    /**
     * Falls back to toString when hostAddress yields null.
     */
    override fun invoke(address: InetAddress): CharSequence = address.hostAddress ?: address.toString()
}
