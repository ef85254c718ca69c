/*
 * Reads and writes the ID through the application context's preferences, so any Context passed in
 * reaches the same store.
 */
package com.norronix.app

import android.content.Context
import java.util.UUID

/**
 * The device's ID for the app's own server: a random UUID made on first use and kept in the app's
 * private preferences, so it stays the same across launches.
 */
object DeviceIdentityManager {
    /**
     * The lock on the object keeps two concurrent first calls from each creating and storing a
     * different ID.
     */
    @Synchronized
    fun getOrCreateDeviceID(context: Context): String {
        val preferences = context.applicationContext.getSharedPreferences("aki_device_identity", Context.MODE_PRIVATE)
        preferences.getString("device_id", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        // commit writes synchronously, so the ID is stored before it is returned.
        preferences.edit().putString("device_id", id).commit()
        return id
    }
}
