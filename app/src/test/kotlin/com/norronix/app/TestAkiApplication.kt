/*
 * Installs the synchronous test WorkManager first and then runs AkiApplication's own startup, so
 * any work it enqueues lands in the test instance.
 */
package com.norronix.app

import androidx.work.testing.WorkManagerTestInitHelper

/**
 * Robolectric's application for every test (found by its name, Test + the manifest's application). Library manifests are
 * not merged here, so the startup provider that initialises WorkManager on a device never runs: the test WorkManager stands
 * in before the app's own onCreate schedules its worker.
 */
class TestAkiApplication : AkiApplication() {
    override fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(this)
        super.onCreate()
    }
}
