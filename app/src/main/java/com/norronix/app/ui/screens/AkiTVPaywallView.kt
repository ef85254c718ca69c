/*
 * Shows the subscription paywall as a dimmed full-screen overlay and keeps all of its state here,
 * passing it to AkiTVPaywallPanel as shared mutable holders. Offerings are fetched from the
 * Purchases SDK each time the retry counter changes, and the packages that come back feed the
 * price lookup the panel uses. A QR image of the web subscribe address is built once, off the main
 * thread. Focus starts on the yearly plan after the first frame, and Back is ignored while a
 * purchase runs. The panel is drawn only when the context leads to an Activity, which is handed to
 * the purchase flow.
 */
package com.norronix.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.norronix.app.AkiViewModel
import com.norronix.app.ui.components.AkiTVFocusStyle
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PackageType
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The web page the paywall's "Pay on the Web" and the Account screen's licence link point to. */
internal const val SUBSCRIBE_WEB_URL = "https://tvapp.example/subscribe"

/**
 * The paywall over the current screen: owns every state of [AkiTVPaywallPanel], loads the store's
 * offerings (again on each Retry), gives each plan's price, makes the web link's QR image and shows
 * the licence key dialog when the panel asks for it.
 */
@Composable
fun AkiTVPaywallView(viewModel: AkiViewModel, onDismiss: () -> Unit) {
    // Walks the wrapper chain to an Activity; when there is none, the surface stays empty.
    val activity = LocalContext.current.findActivity()
    val closeFocusRequester = remember { FocusRequester() }
    val monthlyFocusRequester = remember { FocusRequester() }
    val yearlyFocusRequester = remember { FocusRequester() }
    val lifetimeFocusRequester = remember { FocusRequester() }
    val subscribeFocusRequester = remember { FocusRequester() }
    val licenseFocusRequester = remember { FocusRequester() }
    // The holders are passed down as MutableState, so the panel writes the same values this
    // function watches, for example showLicenseDialog and retry.
    val isPurchasing = remember { mutableStateOf(false) }
    val qrBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val plansLoading = remember { mutableStateOf(true) }
    val storePackages = remember { mutableStateOf<List<Package>>(emptyList()) }
    // Yearly is preselected, which matches the initial focus requested below.
    val selectedPlan = remember { mutableStateOf("Yearly") }
    // The panel's Retry bumps this counter, and that is what reruns the offerings effect.
    val retry = remember { mutableStateOf(0) }
    val purchaseError = remember { mutableStateOf<String?>(null) }
    val showLicenseDialog = remember { mutableStateOf(false) }

    // Loading is set again on every run, so a retry shows progress even after an earlier failure.
    LaunchedEffect(retry.value) {
        plansLoading.value = true
        // Without a configured Purchases instance, nothing is fetched and the package list stays
        // as it was, empty at first, so every price shows a dash.
        if (Purchases.isConfigured) {
            // An error stores its message for the panel. Success takes the current offering's
            // packages, or an empty list when there is no current offering. Both paths clear the
            // loading flag.
            Purchases.sharedInstance.getOfferingsWith(
                onError = { error ->
                    purchaseError.value = error.message
                    plansLoading.value = false
                },
                onSuccess = { offerings ->
                    storePackages.value = offerings.current?.availablePackages.orEmpty()
                    plansLoading.value = false
                },
            )
        } else {
            plansLoading.value = false
        }
    }
    LaunchedEffect(Unit) {
        // A null result, meaning encoding failed, leaves the holder null.
        qrBitmap.value = withContext(Dispatchers.Default) { qrCodeBitmap(SUBSCRIBE_WEB_URL) }
    }
    LaunchedEffect(Unit) {
        // Waiting one frame lets the panel compose and attach the requester before focus is
        // requested; an unattached requester throws.
        withFrameNanos { }
        yearlyFocusRequester.requestFocus()
    }
    // While a purchase is in flight, Back does nothing, so the overlay cannot be dismissed
    // mid-purchase.
    BackHandler { if (!isPurchasing.value) onDismiss() }

    // Gives the formatted price of the first package of that type. A dash shows while loading,
    // after an error, or when the store offers no such package.
    val price: (PackageType) -> String = { type ->
        storePackages.value.firstOrNull { it.packageType == type }?.product?.price?.formatted ?: "—"
    }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f)), contentAlignment = Alignment.Center) {
        Surface(modifier = Modifier.fillMaxSize().padding(24.dp), shape = RoundedCornerShape(20.dp), color = AkiTVFocusStyle.surface) {
            if (activity != null) {
                AkiTVPaywallPanel(
                    onDismiss, closeFocusRequester, isPurchasing, qrBitmap, monthlyFocusRequester, yearlyFocusRequester,
                    lifetimeFocusRequester, subscribeFocusRequester, licenseFocusRequester, plansLoading, storePackages,
                    selectedPlan, retry, activity, purchaseError, viewModel, showLicenseDialog, price,
                )
            }
        }
    }
    if (showLicenseDialog.value) {
        // Closing the dialog only clears its flag, so the paywall stays open underneath.
        AkiTVLicenseKeyDialog(viewModel, onDismiss = { showLicenseDialog.value = false })
    }
}

/**
 * Follows baseContext through nested wrappers until it reaches an Activity, or a context that is
 * not a wrapper, which gives null.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/** A black-on-white QR image of [text], or null when it cannot be encoded. */
internal fun qrCodeBitmap(text: String, size: Int = 512): Bitmap? = runCatching {
    // encode returns a size-by-size bit matrix. Any failure, such as text too long for a QR code,
    // is caught by runCatching and becomes null.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    // Pixel i sits at column i % size and row i / size, matching the row-major order createBitmap
    // expects; with size 512, i = 1030 is column 6, row 2.
    val pixels = IntArray(size * size) { i -> if (matrix[i % size, i / size]) AndroidColor.BLACK else AndroidColor.WHITE }
    Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}.getOrNull()
