/*
 * Configures the RevenueCat purchases SDK when the process starts, then schedules background EPG
 * syncing. onCreate calls initRevenueCat, which takes a device ID from DeviceIdentityManager as
 * the RevenueCat user ID and configures Purchases with it. Only after that does it call
 * setupBackgroundWorkers, so worker scheduling depends on the key check passing.
 */
package com.norronix.app

import android.app.Application
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.norronix.app.workers.EpgSyncWorker
import com.revenuecat.purchases.LogLevel
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import java.util.concurrent.TimeUnit

open class AkiApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        initRevenueCat()
    }

    private fun initRevenueCat() {
        // Only a blank key or the literal "PLACEHOLDER" fails this check; any other value is
        // passed to configure unchanged, whether or not it is valid.
        if (REVENUECAT_API_KEY.isBlank() || REVENUECAT_API_KEY == "PLACEHOLDER") {
            Log.w("AkiApp", "RevenueCat API key not configured. Skipping RC initialization.")
            return
        }

        
        // 1. Unique device ID used as the RevenueCat app user ID
        val customUserId = DeviceIdentityManager.getOrCreateDeviceID(this)

        // 2. Initialize RevenueCat SDK
        Purchases.logLevel = LogLevel.ERROR
        Purchases.configure(
            PurchasesConfiguration.Builder(this, REVENUECAT_API_KEY)
                .appUserID(customUserId)
                .build()
        )

        Log.d("AkiApp", "RevenueCat initialized for device: $customUserId")

        // 3. Setup background EPG sync worker
        setupBackgroundWorkers()
    }
    
    private fun setupBackgroundWorkers() {
        // Run EPG sync every 12 hours, only when network is connected
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // The periodic request runs at most once per 12-hour interval, and only once the CONNECTED
        // network constraint is met, so WorkManager may run it later than the interval.
        val epgSyncRequest = PeriodicWorkRequestBuilder<EpgSyncWorker>(
            12, TimeUnit.HOURS
        )
        .setConstraints(constraints)
        .build()

        // The work is enqueued under the fixed name "EpgSyncWorker" with KEEP, so on each later
        // app start the existing schedule stays as it is instead of restarting its 12-hour
        // interval.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "EpgSyncWorker",
            ExistingPeriodicWorkPolicy.KEEP,
            epgSyncRequest
        )
    }

    private companion object {
        const val REVENUECAT_API_KEY = "goog_YOUR_REVENUECAT_API_KEY"
    }
}
