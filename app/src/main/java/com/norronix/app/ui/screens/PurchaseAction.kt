/*
 * Buys the paywall's selected plan through the RevenueCat SDK and reports progress through Compose
 * state. PurchaseAction checks for an activity and an idle state, finds the store package that
 * matches the plan and starts the purchase. The SDK then calls exactly one of the two handlers.
 * Both handlers clear the isPurchasing flag they share with the action, so another purchase can
 * start only after the previous one ends.
 */
package com.norronix.app.ui.screens

import android.app.Activity
import androidx.compose.runtime.MutableState
import com.norronix.app.AkiViewModel
import com.norronix.app.EntitlementInfoHandler
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PackageType
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.StoreTransaction
import com.revenuecat.purchases.purchaseWith

/**
 * Holds the screen's state holders rather than their values, so each invoke reads the plan and
 * package list as they are at that moment.
 */
internal class PurchaseAction(
    private val activity: Activity?,
    private val isPurchasing: MutableState<Boolean>,
    private val purchaseError: MutableState<String?>,
    private val selectedPlan: MutableState<String>,
    private val storePackages: MutableState<List<Package>>,
    private val viewModel: AkiViewModel,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        val currentActivity = activity
        // With no activity, or while a purchase is pending, the call does nothing; the flag keeps
        // repeated taps from starting two purchases.
        if (currentActivity != null && !isPurchasing.value) {
            // Set before the lookup so the screen shows progress at once and any earlier error is
            // dropped.
            isPurchasing.value = true
            purchaseError.value = null
            // Anything other than the monthly or yearly plan is bought as the lifetime package.
            val packageType = when (selectedPlan.value) {
                "Monthly" -> PackageType.MONTHLY
                "Yearly" -> PackageType.ANNUAL
                else -> PackageType.LIFETIME
            }
            // The first package of the matching type is used. For example, "Weekly" maps to
            // LIFETIME and fails here if no lifetime package was loaded.
            val targetPackage = storePackages.value.firstOrNull { pkg ->
                pkg.packageType == packageType
            }
            if (targetPackage == null) {
                // Resetting the flag lets the user pick another plan and try again.
                isPurchasing.value = false
                purchaseError.value = "This plan is unavailable."
                return
            }
            // Returns at once; the flag stays true until a handler runs.
            Purchases.sharedInstance.purchaseWith(
                PurchaseParams.Builder(currentActivity, targetPackage).build(),
                onError = PurchaseErrorHandler(isPurchasing, purchaseError),
                onSuccess = PurchaseSuccessHandler(viewModel, onDismiss, isPurchasing, purchaseError),
            )
        }
    }
}

/** The paywall's Subscribe: one purchase of the selected plan. */
internal fun onSubscribe(
    activity: Activity?,
    isPurchasing: MutableState<Boolean>,
    purchaseError: MutableState<String?>,
    selectedPlan: MutableState<String>,
    storePackages: MutableState<List<Package>>,
    viewModel: AkiViewModel,
    onDismiss: () -> Unit,
) = PurchaseAction(activity, isPurchasing, purchaseError, selectedPlan, storePackages, viewModel, onDismiss).invoke()

/** A failed purchase ends the purchasing state and shows the store's message, unless the user cancelled. */
internal class PurchaseErrorHandler(
    private val isPurchasing: MutableState<Boolean>,
    private val purchaseError: MutableState<String?>,
) : (PurchasesError, Boolean) -> Unit {
    override fun invoke(error: PurchasesError, userCancelled: Boolean) {
        isPurchasing.value = false
        // On cancel, purchaseError stays null, since the action cleared it before starting.
        if (!userCancelled) purchaseError.value = error.message
    }
}

/** A completed purchase ends the purchasing state, takes the new entitlement as the store check does, and closes. */
internal class PurchaseSuccessHandler(
    private val viewModel: AkiViewModel,
    private val onDismiss: () -> Unit,
    private val isPurchasing: MutableState<Boolean>,
    private val purchaseError: MutableState<String?>,
) : (StoreTransaction?, CustomerInfo) -> Unit {
    override fun invoke(transaction: StoreTransaction?, customerInfo: CustomerInfo) {
        isPurchasing.value = false
        purchaseError.value = null
        EntitlementInfoHandler(viewModel).invoke(customerInfo)
        // Runs after the entitlement update, so the screen closes only once the new customer info
        // has been handed on.
        onDismiss()
    }
}
