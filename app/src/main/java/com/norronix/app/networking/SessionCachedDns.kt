/*
 * Memoises the delegate's answer per hostname in a concurrent map; entries stay for the instance's
 * lifetime.
 */
package com.norronix.app.networking

import android.util.Log
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Dns

/**
 * Resolves each host once and reuses the addresses for the rest of this client's session, so a
 * portal's many requests keep to the same server.
 */
class SessionCachedDns(private val delegate: Dns = Dns.SYSTEM) : Dns {
    private val addresses = ConcurrentHashMap<String, List<InetAddress>>()

    /**
     * A failed delegate lookup throws before anything is stored, so the next call tries again. Two
     * first lookups of one host at the same time may both resolve, and the later result stays.
     */
    override fun lookup(hostname: String): List<InetAddress> = addresses[hostname] ?: delegate.lookup(hostname).also {
        addresses[hostname] = it
        Log.d("AkiDns", "Resolved $hostname to ${it.joinToString(transform = HostAddressText)}")
    }
}
