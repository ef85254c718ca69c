// Stand-in for the RevenueCat billing service (com.revenuecat.purchases), which this build does not
// include. Only the members the app calls. It answers unpaid: no entitlement is active, the store
// offers the monthly, annual and lifetime packages of its own price list, and every purchase ends
// in an error. Only a test's own call to
// setEntitlementActiveForTest can make an entitlement active.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import androidx.annotation.VisibleForTesting
import java.util.Locale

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

    /**
     * A null appUserID gives an empty originalAppUserId here, whereas RevenueCat assigns an
     * anonymous ID. The entitlements are only those a test switched on, and all of them are
     * active.
     */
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
    // Answers at once on the caller's thread and never calls onError, whereas the SDK fetches
    // customer info and can report an error.
    onSuccess(customerInfo())
}

/** The stand-in store's price list: package type, product id and price in micros of a US dollar. */
private val storePriceList = listOf(
    Triple(PackageType.MONTHLY, "norronix_pro_monthly", 4_990_000L),
    Triple(PackageType.ANNUAL, "norronix_pro_annual", 39_990_000L),
    Triple(PackageType.LIFETIME, "norronix_pro_lifetime", 99_990_000L),
)

/** One current offering, "default", with a package for each entry of the price list. */
fun Purchases.getOfferingsWith(
    onError: (PurchasesError) -> Unit = {},
    onSuccess: (Offerings) -> Unit,
) {
    val packages = storePriceList.map { (type, productId, micros) ->
        val price = Price(String.format(Locale.US, "$%.2f", micros / 1_000_000.0), micros, "USD")
        Package("\$rc_${type.name.lowercase()}", type, StoreProduct(productId, "NorroNix Pro", price), "default")
    }
    val offering = Offering("default", packages)
    onSuccess(Offerings(offering, mapOf(offering.identifier to offering)))
}

/** Billing is not available in this build: every purchase ends in an error, never in a transaction. */
fun Purchases.purchaseWith(
    purchaseParams: PurchaseParams,
    onError: (PurchasesError, Boolean) -> Unit,
    onSuccess: (StoreTransaction?, CustomerInfo) -> Unit,
) {
    onError(PurchasesError(PurchasesErrorCode.PurchaseNotAllowedError, "Billing is not available in this build"), false)
}
