package com.norronix.app

import android.util.Log
import com.revenuecat.purchases.CustomerInfo

// Combines the store entitlement with the backend flag and starts premium work when active.
class EntitlementInfoHandler(private val vm: AkiViewModel) : Function1<CustomerInfo, Unit> {
    override fun invoke(info: CustomerInfo) {
        val isSubscribed = info.entitlements["pro"]?.isActive == true
        vm.storePremium = isSubscribed
        // Either source grants premium, so the backend flag keeps it without an active store
        // entitlement.
        vm.isPremium = vm.storePremium || vm.backendPremium
        Log.d("AkiEntitlement", "isPremium=${vm.isPremium}")
        vm.isPremiumLoading = false
        // Cloud sync and license fetch start only for premium users.
        if (vm.isPremium) {
            vm.triggerCloudSync()
            vm.fetchLicenseKey()
        }
    }
}
