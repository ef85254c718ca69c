/*
 * Shares a provider's name and endpoint as plain text through the system chooser, and shows a
 * short toast if starting it throws ActivityNotFoundException.
 */
package com.norronix.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.norronix.app.data.entities.ProviderEntity

internal class ShareProviderInfo(
    private val context: Context,
    private val provider: ProviderEntity,
) : () -> Unit {
    override fun invoke() {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(
                Intent.EXTRA_TEXT,
                "NorroNix Provider: ${provider.name}\nURL: ${provider.endpoint}",
            )
        }
        try {
            // The chooser makes the user pick a target app each time; if startActivity cannot find
            // a handler, the catch below reports it instead of letting the exception escape.
            context.startActivity(Intent.createChooser(sendIntent, "Share Provider Info"))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                context,
                "No sharing app is available on this device.",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
