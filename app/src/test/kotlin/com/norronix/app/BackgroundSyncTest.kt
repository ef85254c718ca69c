package com.norronix.app

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.norronix.app.data.AkiDatabase
import com.norronix.app.data.entities.EPGProgramEntity
import com.norronix.app.data.entities.SettingsEntity
import com.norronix.app.workers.EpgSyncWorker
import com.norronix.stubs.AppServerStandIn
import com.norronix.stubs.IptvProviderStandIn
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.setEntitlementActiveForTest
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Cloud sync and the guide sync worker against the app server's and the IPTV provider's stand-ins on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class BackgroundSyncTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val iptv = IptvProviderStandIn().start()
    private val server = AppServerStandIn().start()
    /**
     * Every store that newModel made, so tearDown and the restart step can end all live view
     * models.
     */
    private val stores = mutableListOf<ViewModelStore>()
    private val database get() = AkiDatabase.getDatabase(app)

    @Before
    fun emptyTheDatabase() = thread { database.clearAllTables() }.join()

    @After
    fun tearDown() {
        stores.forEach { it.clear() }
        // The entitlement is switched off so the next test starts unpaid.
        Purchases.setEntitlementActiveForTest("pro", false)
        iptv.stop()
        server.stop()
    }

    /** A view model in its own store, so clearing the store ends it as closing the app does. */
    private fun newModel() = ViewModelStore().let { store ->
        stores += store
        // Built by AndroidViewModelFactory, so the model is given the application.
        ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[AkiViewModel::class.java]
    }

    /**
     * Polls every 20 ms of real time, for at most 30 s. Each round first publishes Compose
     * snapshot writes, then runs main-looper work with the clock moved 100 ms ahead. For example,
     * a condition that is met on the fifth round has moved the shadow clock by 500 ms.
     */
    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            Snapshot.sendApplyNotifications()
            // The clock moves on too, so a sync that failed while other work ran reaches its retry 30 s later.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            // On timeout the message lists the server's stored keys and this device's ID, because
            // those keys end with that ID.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; the server holds ${server.synced.keys}, this device is ${DeviceIdentityManager.getOrCreateDeviceID(app)}" }
            Thread.sleep(20)
        }
    }

    private fun addSource(vm: AkiViewModel) {
        var added = false
        vm.addProvider("Fjord TV", "xtream", iptv.xtreamUrl, iptv.username, iptv.password) { added = true }
        // Waits for all three: the add callback, loading finished and a non-empty channel list.
        until("the source and its catalogue") { added && !vm.isLoading && vm.channels.isNotEmpty() }
    }

    /** The test's own call on the billing stand-in, then the view model's entitlement check. */
    private fun makePremium(vm: AkiViewModel) {
        Purchases.configure(PurchasesConfiguration.Builder(app, "test").appUserID("device").build())
        Purchases.setEntitlementActiveForTest("pro", true)
        // Runs last, so the model reads the entitlement that was just switched on.
        vm.checkEntitlement()
        until("premium") { vm.isPremium }
    }

    @Test
    fun premiumSyncSendsFavouritesAndSourcesAndAFreshDatabasePullsTheSourceBack() {
        // The server files each payload under a key ending in this ID, as the checks below show.
        val device = DeviceIdentityManager.getOrCreateDeviceID(app)
        val vm = newModel()
        addSource(vm)
        val (first, second) = vm.channels.take(2)
        vm.toggleFavorite(first.id)
        // A sync is triggered while unpaid. Once the favourite is saved locally, the server must
        // still hold nothing.
        vm.triggerCloudSync()
        until("the favourite saved") { vm.favoriteChannelIDs.value == listOf(first.id) }
        assertTrue("unpaid, nothing is sent: ${server.synced.keys}", server.synced.isEmpty())

        // Changed before going premium, so the first paid sync must send it; the payload has to
        // equal that exact one-field JSON.
        vm.updateSettings(SettingsEntity(epgAutoUpdateIntervalDays = 3))
        makePremium(vm)
        // A second favourite after going premium, so the favourites payload must hold both
        // entries.
        vm.toggleFavorite(second.id)
        until("the favourites, the settings and the source at the server") {
            server.synced["favorites/$device"]?.get("favorites")?.jsonArray?.size == 2 &&
                server.synced["settings/$device"]?.toString() == """{"settings":{"epg_auto_update_interval_days":3}}""" &&
                server.synced["providers/$device"]?.get("providers")?.jsonArray?.size == 1
        }
        val sent = server.synced.getValue("providers/$device").getValue("providers").jsonArray.single().jsonObject
        assertEquals(iptv.xtreamUrl, sent.getValue("endpoint").jsonPrimitive.content)

        // The app closes, its database is emptied, and it starts again on the same device.
        stores.forEach { it.clear() }
        // The old models are ended before the tables are emptied, so the fresh model starts with
        // nothing local.
        thread { database.clearAllTables() }.join()
        val fresh = newModel()
        makePremium(fresh)
        until("the source pulled back and downloaded") {
            fresh.providers.value.map { it.name } == listOf("Fjord TV") && fresh.channels.isNotEmpty()
        }
    }

    @Test
    fun guideWorkerStoresTheServersProgrammesForAFavouriteChannelsCategoryAndPrunesExpiredRows() {
        val vm = newModel()
        addSource(vm)
        val favourite = vm.channels.first { it.name == "Norro News" }
        // Any channel from another group, used to show that the worker leaves other categories
        // alone.
        val elsewhere = vm.channels.first { it.groupID != favourite.groupID }
        vm.toggleFavorite(favourite.id)
        until("the favourite saved") { vm.favoriteChannelIDs.value == listOf(favourite.id) }
        val dao = database.akiDao()
        // In seconds, matching the programme rows' epoch fields.
        val now = System.currentTimeMillis() / 1000
        val provider = vm.providers.value.single().id
        // A programme for the favourite that started 7200 s ago and ended 3600 s ago, which the
        // worker has to prune.
        runBlocking { dao.insertEPGPrograms(listOf(EPGProgramEntity("expired", favourite.id, "Last night", null, now - 7200, now - 3600, provider))) }

        // doWork is called on a built worker directly, so no WorkManager scheduling is involved.
        val result = runBlocking { TestListenableWorkerBuilder<EpgSyncWorker>(app).build().doWork() }

        assertEquals(ListenableWorker.Result.success(), result)
        val stored = runBlocking { dao.getEPGProgramsForChannel(favourite.id, 0) }
        assertTrue(stored.none { it.id == "expired" })
        // The worker's rows are the ones whose IDs start with cloud-.
        val cloud = stored.filter { it.id.startsWith("cloud-") }
        assertTrue("stored: ${stored.map { it.id }}", cloud.isNotEmpty())
        // The stand-in's window: from an hour back to a day ahead, so the programme on air now is there.
        assertTrue(cloud.any { it.startEpoch <= now && it.endEpoch > now && it.title.isNotBlank() })
        // A channel in another category receives no cloud rows.
        assertTrue(runBlocking { dao.getEPGProgramsForChannel(elsewhere.id, 0) }.none { it.id.startsWith("cloud-") })
    }
}
