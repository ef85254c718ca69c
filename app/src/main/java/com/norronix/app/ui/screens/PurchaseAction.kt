package com.norronix.app.ui.screens

import android.app.Activity
import androidx.compose.runtime.MutableState
import com.norronix.app.AkiViewModel
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PackageType
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.purchaseWith

/**
 * As a () -> Unit, this can be passed directly as a click handler.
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
        // A missing activity or a purchase already under way makes the tap do nothing, so double
        // taps never start two purchases.
        if (currentActivity != null && !isPurchasing.value) {
            isPurchasing.value = true
            purchaseError.value = null
            // Anything other than the monthly or yearly plan is bought as the lifetime package.
            val packageType = when (selectedPlan.value) {
                "Monthly" -> PackageType.MONTHLY
                "Yearly" -> PackageType.ANNUAL
                else -> PackageType.LIFETIME
            }
            // The first package of the matching type wins; an empty list leads to the unavailable
            // error.
            val targetPackage = storePackages.value.firstOrNull { pkg ->
                pkg.packageType == packageType
            }
            if (targetPackage == null) {
                // Clear the flag before returning, or later taps would be ignored as still
                // purchasing.
                isPurchasing.value = false
                purchaseError.value = "This plan is unavailable."
                return
            }
            Purchases.sharedInstance.purchaseWith(
                PurchaseParams.Builder(currentActivity, targetPackage).build(),
                onError = PurchaseErrorHandler(isPurchasing, purchaseError),
                onSuccess = PurchaseSuccessHandler(viewModel, onDismiss, isPurchasing, purchaseError),
            )
        }
    }

}
