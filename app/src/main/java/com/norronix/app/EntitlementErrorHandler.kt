package com.norronix.app

import android.util.Log
import com.revenuecat.purchases.PurchasesError

// Treats a failed entitlement check as the free tier.
class EntitlementErrorHandler(private val vm: AkiViewModel) : Function1<PurchasesError, Unit> {
    override fun invoke(error: PurchasesError) {
        Log.w("AkiEntitlement", "RC check failed, defaulting to free")
        // Premium flags are left as they are; only the loading state ends.
        vm.isPremiumLoading = false
    }
}
