// Stand-in for the RevenueCat billing service (com.revenuecat.purchases), which this build does not
// include. Only the members the app calls. It answers unpaid: no entitlement is active, the store
// offers no packages, and every purchase ends in an error. Only a test's own call to
// setEntitlementActiveForTest can make an entitlement active.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import androidx.annotation.VisibleForTesting

enum class LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR }

class PurchasesConfiguration private constructor(val context: Context, val apiKey: String, val appUserID: String?) {
    class Builder(private val context: Context, private val apiKey: String) {
        private var appUserID: String? = null
        fun appUserID(appUserID: String?) = apply { this.appUserID = appUserID }
        fun build() = PurchasesConfiguration(context, apiKey, appUserID)
    }
}

class Purchases private constructor(val configuration: PurchasesConfiguration) {
    companion object {
        var logLevel = LogLevel.INFO
        private var instance: Purchases? = null
        internal val activeEntitlements = mutableSetOf<String>()
        val isConfigured: Boolean get() = instance != null
        val sharedInstance: Purchases
            get() = instance ?: throw UninitializedPropertyAccessException("Purchases is not configured")

        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases(configuration).also { instance = it }
    }

    internal fun customerInfo() = CustomerInfo(
        configuration.appUserID.orEmpty(),
        EntitlementInfos(activeEntitlements.associateWith { EntitlementInfo(it, true) })
    )
}

/** Test-only: the one way an entitlement becomes active (or inactive again) in this stand-in. */
@VisibleForTesting
fun Purchases.Companion.setEntitlementActiveForTest(identifier: String, active: Boolean) {
    if (active) activeEntitlements += identifier else activeEntitlements -= identifier
}

class EntitlementInfo(val identifier: String, val isActive: Boolean)

class EntitlementInfos(val all: Map<String, EntitlementInfo>) {
    val active: Map<String, EntitlementInfo> get() = all.filterValues { it.isActive }
    operator fun get(identifier: String): EntitlementInfo? = all[identifier]
}

class CustomerInfo(val originalAppUserId: String, val entitlements: EntitlementInfos)

enum class PackageType { UNKNOWN, CUSTOM, LIFETIME, ANNUAL, SIX_MONTH, THREE_MONTH, TWO_MONTH, MONTHLY, WEEKLY }

class Price(val formatted: String, val amountMicros: Long, val currencyCode: String)

class StoreProduct(val id: String, val title: String, val price: Price)

class Package(val identifier: String, val packageType: PackageType, val product: StoreProduct, val offering: String)

class Offering(val identifier: String, val availablePackages: List<Package>)

class Offerings(val current: Offering?, val all: Map<String, Offering>) {
    operator fun get(identifier: String): Offering? = all[identifier]
}

class StoreTransaction(val orderId: String?, val productIds: List<String>, val purchaseTime: Long)

enum class PurchasesErrorCode(val description: String) {
    StoreProblemError("There was a problem with the store."),
    PurchaseNotAllowedError("The device or user is not allowed to make the purchase."),
}

class PurchasesError(val code: PurchasesErrorCode, val underlyingErrorMessage: String? = null) {
    val message: String get() = code.description
}

class PurchaseParams private constructor(val activity: Activity, val packageToPurchase: Package) {
    class Builder(private val activity: Activity, private val packageToPurchase: Package) {
        fun build() = PurchaseParams(activity, packageToPurchase)
    }
}

fun Purchases.getCustomerInfoWith(
    onError: (PurchasesError) -> Unit = {},
    onSuccess: (CustomerInfo) -> Unit,
) {
    onSuccess(customerInfo())
}

/** The stand-in store sells nothing, so there is no current offering. */
fun Purchases.getOfferingsWith(
    onError: (PurchasesError) -> Unit = {},
    onSuccess: (Offerings) -> Unit,
) {
    onSuccess(Offerings(null, emptyMap()))
}

/** Billing is not available in this build: every purchase ends in an error, never in a transaction. */
fun Purchases.purchaseWith(
    purchaseParams: PurchaseParams,
    onError: (PurchasesError, Boolean) -> Unit,
    onSuccess: (StoreTransaction?, CustomerInfo) -> Unit,
) {
    onError(PurchasesError(PurchasesErrorCode.PurchaseNotAllowedError, "Billing is not available in this build"), false)
}
