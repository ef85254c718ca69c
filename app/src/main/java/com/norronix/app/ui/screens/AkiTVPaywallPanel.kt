/*
 * Draws a TV paywall: a header with a close action, a left column with the feature list and a
 * web-payment QR code, and a right column with three plan cards, a subscribe button, any purchase
 * error and a device-link button, above a terms footer. The panel keeps no state of its own. It
 * reads MutableState holders owned by the caller, writes selectedPlan, retry and
 * showLicenseDialog, and passes the purchase-related holders to onSubscribe. The chosen plan is
 * held as a display-name string that the cards set and the subscribe step maps to a PackageType.
 * Every focusable element takes a caller-supplied FocusRequester, so the caller can place D-pad
 * focus.
 */
package com.norronix.app.ui.screens

import android.app.Activity
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norronix.app.AkiViewModel
import com.norronix.app.ui.components.AkiTVFocusStyle
import com.norronix.app.ui.components.AkiTVFocusWrapper
import com.norronix.app.ui.components.AkiTVIconAction
import com.norronix.app.ui.components.AkiTVActionButton
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PackageType

/**
 * Stateless with respect to Compose: each holder passed in is both read and written here, so the
 * caller must keep the same instances across recompositions. The price lambda supplies the display
 * text for each PackageType.
 */
@Composable
fun AkiTVPaywallPanel(onDismiss: () -> Unit, closeFocusRequester: FocusRequester, isPurchasing: androidx.compose.runtime.MutableState<Boolean>, qrBitmap: androidx.compose.runtime.MutableState<Bitmap?>, monthlyFocusRequester: FocusRequester, yearlyFocusRequester: FocusRequester, lifetimeFocusRequester: FocusRequester, subscribeFocusRequester: FocusRequester, licenseFocusRequester: FocusRequester, plansLoading: androidx.compose.runtime.MutableState<Boolean>, storePackages: androidx.compose.runtime.MutableState<List<Package>>, selectedPlan: androidx.compose.runtime.MutableState<String>, retry: androidx.compose.runtime.MutableState<Int>, activity: Activity, purchaseError: androidx.compose.runtime.MutableState<String?>, viewModel: AkiViewModel, showLicenseDialog: androidx.compose.runtime.MutableState<Boolean>, price: (PackageType) -> String) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "NorroNix Pro",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Disabled while a purchase is running, so the panel cannot be dismissed mid-purchase.
            AkiTVIconAction(
                label = "Close",
                icon = Icons.Default.Close,
                onClick = onDismiss,
                modifier = Modifier.focusRequester(closeFocusRequester),
                enabled = !isPurchasing.value,
            )
        }
        // weight(1f) gives this row all vertical space left over after the header and footer text.
        Row(modifier = Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FeaturesCard()
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The QR image appears only once the caller has supplied a bitmap. The "Pay on
                    // the Web" text beside it is shown either way.
                    qrBitmap.value?.let { bitmap ->
                        Image(bitmap = bitmap.asImageBitmap(), contentDescription = "Scan to subscribe", modifier = Modifier.size(112.dp))
                    }
                    Column(verticalArrangement = Arrangement.Top) {
                        Text("Pay on the Web", color = Color.White, fontSize = 14.sp)
                        Text("Scan with your phone to subscribe.\ntvapp.example/subscribe", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                    }
                }
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The three values are read once here, so all three cards and the checks below use
                // the same snapshot in this composition.
                val packages = storePackages.value
                val loadingPlans = plansLoading.value
                val busy = isPurchasing.value
                // A card is selectable only when no purchase is running, plans have finished
                // loading, and the store returned a package of that type. For example, if the
                // store returns only MONTHLY and ANNUAL packages, the Lifetime card is disabled.
                PaywallPlanCard(
                    available = !busy && !loadingPlans && packages.any { it.packageType == PackageType.MONTHLY },
                    name = "Monthly",
                    price = price(PackageType.MONTHLY),
                    period = "per month",
                    selected = selectedPlan.value == "Monthly",
                    onClick = { selectedPlan.value = "Monthly" },
                    focusRequester = monthlyFocusRequester,
                )
                PaywallPlanCard(
                    available = !busy && !loadingPlans && packages.any { it.packageType == PackageType.ANNUAL },
                    name = "Yearly",
                    price = price(PackageType.ANNUAL),
                    period = "per year",
                    selected = selectedPlan.value == "Yearly",
                    onClick = { selectedPlan.value = "Yearly" },
                    focusRequester = yearlyFocusRequester,
                )
                PaywallPlanCard(
                    available = !busy && !loadingPlans && packages.any { it.packageType == PackageType.LIFETIME },
                    name = "Lifetime",
                    price = price(PackageType.LIFETIME),
                    period = "one-time payment",
                    selected = selectedPlan.value == "Lifetime",
                    onClick = { selectedPlan.value = "Lifetime" },
                    focusRequester = lifetimeFocusRequester,
                )

                // The loading message and the retry button never show together, because their
                // conditions on loadingPlans are opposite.
                if (loadingPlans) {
                    Text("Loading store plans…", color = Color.White, fontSize = 12.sp)
                }
                // Shown only after loading has ended with no packages. Clicking just increments
                // the caller's retry counter; any reload depends on code that observes that value.
                if (!loadingPlans && packages.isEmpty()) {
                    AkiTVActionButton(label = "Retry store", onClick = { retry.value++ })
                }

                // Maps the selected name to a store type. Any string other than "Monthly" or
                // "Yearly", including an unexpected value, falls through to LIFETIME. For example,
                // "Yearly" maps to ANNUAL.
                val selectedPackageType = when (selectedPlan.value) {
                    "Monthly" -> PackageType.MONTHLY
                    "Yearly" -> PackageType.ANNUAL
                    else -> PackageType.LIFETIME
                }
                // Unlike the plan cards, this check does not include isPurchasing. The button
                // stays enabled during a purchase and shows the spinner instead of its label.
                val canSubscribe = !loadingPlans && packages.any { it.packageType == selectedPackageType }
                // The onClick passes the state holders themselves, not their values, so
                // onSubscribe can update purchasing, error and package state that this panel then
                // re-reads.
                AkiTVFocusWrapper(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .focusRequester(subscribeFocusRequester),
                    enabled = canSubscribe,
                    focusedScale = 1.03f,
                    shape = RoundedCornerShape(10.dp),
                    onClick = {
                        onSubscribe(
                            activity = activity,
                            isPurchasing = isPurchasing,
                            purchaseError = purchaseError,
                            selectedPlan = selectedPlan,
                            storePackages = storePackages,
                            viewModel = viewModel,
                            onDismiss = onDismiss,
                        )
                    },
                ) {
                    // The spinner replaces the label while purchasing.
                    if (isPurchasing.value) {
                        // Sized to 16dp so it fits inside the 44dp-high button without changing
                        // its layout.
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
                    } else {
                        Text("Subscribe", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
                // Shown only while the caller holds a non-null error. Long messages are cut to two
                // lines with an ellipsis so the buttons below stay in place.
                purchaseError.value?.let { error ->
                    Text(
                        text = error,
                        color = Color(0xFFFFB3BA),
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Only raises the caller's dialog flag; the dialog itself is not drawn here.
                // Disabled during a purchase, like the close action.
                AkiTVActionButton(
                    label = "Link your device",
                    onClick = { showLicenseDialog.value = true },
                    modifier = Modifier.fillMaxWidth().focusRequester(licenseFocusRequester),
                    enabled = !isPurchasing.value,
                    icon = Icons.Default.Key,
                )
            }
        }
        // Always shown, whatever the loading or purchase state.
        Text(
            text = "Recurring plans renew until cancelled through the store. Lifetime is a one-time purchase. By purchasing, you agree to our Terms of Service and Privacy Policy.",
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 12.sp,
        )
    }
}

/** What NorroNix Pro adds: the jobs that check for it. */
@Composable
private fun FeaturesCard() {
    Surface(color = Color.White.copy(alpha = 0.06f), shape = RoundedCornerShape(12.dp)) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The list is fixed, so every render draws the same three rows. The check icons have a
            // null contentDescription, so accessibility services read only the text.
            listOf(
                "More than one IPTV source",
                "Favourites and watch history synced to the cloud",
                "Your watchlist on every linked device",
            ).forEach { feature ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.CheckCircle, contentDescription = null, tint = AkiTVFocusStyle.cyan, modifier = Modifier.size(16.dp))
                    Text(feature, color = Color.White, fontSize = 12.sp)
                }
            }
        }
    }
}

/** One plan: name, price and period; a selected plan is outlined and checked. */
@Composable
private fun PaywallPlanCard(
    available: Boolean,
    name: String,
    price: String,
    period: String,
    selected: Boolean,
    onClick: () -> Unit,
    focusRequester: FocusRequester,
) {
    // enabled follows the caller's availability flag, so an unavailable plan cannot be clicked.
    // The content lambda's parameter is ignored, so the card's look does not change with focus
    // state. Only its border shows selection: 2dp cyan when selected, 1dp muted otherwise.
    AkiTVFocusWrapper(
        modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        focusedScale = 1.03f,
        enabled = available,
    ) { _ ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(if (selected) 2.dp else 1.dp, if (selected) AkiTVFocusStyle.cyan else AkiTVFocusStyle.mutedBorder, RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Weighting the name pushes the price and period column to the right edge.
            Text(name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.End) {
                Text(price, color = Color.White, fontSize = 14.sp)
                Text(period, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
            }
            // The check icon appears only on the selected card and carries a "Selected"
            // description, so the selection is also announced, not only drawn.
            if (selected) Icon(Icons.Default.CheckCircle, contentDescription = "Selected", tint = AkiTVFocusStyle.cyan, modifier = Modifier.size(18.dp))
        }
    }
}
