/*
 * Lays out a centred dialog body from constructor values: a bold title, a dimmed scan hint, an
 * optional scannable image, the link text and a Close button. The class is itself a composable
 * lambda, so an instance can be passed wherever a @Composable () -> Unit slot is expected. Each
 * invoke() rebuilds the column and keeps no state between compositions.
 */
package com.norronix.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norronix.app.ui.components.AkiTVActionButton

/**
 * The caller supplies close so that a requestFocus() call on it lands on the Close button.
 */
internal class AccountLinkDialogContent(
    private val title: String,
    private val bitmap: Bitmap?,
    private val url: String,
    private val onDismiss: () -> Unit,
    private val close: FocusRequester
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("Scan with your phone to open this link.", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                // When bitmap is null the image is skipped, and the URL text follows the hint
                // directly.
                bitmap?.let { Image(bitmap = it.asImageBitmap(), contentDescription = "Scan to open $title", modifier = Modifier.size(156.dp)) }
                // Only a leading mailto: is removed, so an email link shows just the part after
                // the scheme and an https link shows unchanged. maxLines = 2 keeps a long URL from
                // growing the dialog.
                Text(url.removePrefix("mailto:"), color = Color.White, fontSize = 12.sp, maxLines = 2)
                AkiTVActionButton("Close", onDismiss, Modifier.focusRequester(close), Icons.Filled.Close)
            }
    }
}
