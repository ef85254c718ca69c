/*
 * Checks the update API once when the prompt is composed and, unless the server says the installed
 * build is current, shows a modal offering the update. The check runs on the IO dispatcher and
 * stores a TVUpdateNotice in Compose state, where null means no modal. The update button passes
 * the notice's url to launchTVUpdate, and any hint string it returns is shown inside the modal. A
 * required notice hides "Later" and makes the dismiss lambda a no-op, so the modal stays until a
 * link opens elsewhere.
 */
package com.norronix.app.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.norronix.app.ui.components.AkiTVActionButton
import com.norronix.app.ui.components.AkiTVFocusStyle
import com.norronix.app.ui.components.AkiTVProviderModal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

@Composable
fun TVAppUpdatePrompt() {
    val context = LocalContext.current
    val focusRequester = remember { FocusRequester() }
    val notice = remember { mutableStateOf<TVUpdateNotice?>(null) }

    // Keyed on Unit, so the request runs once per entry into composition and recompositions do not
    // repeat it.
    LaunchedEffect(Unit) {
        notice.value = withContext(Dispatchers.IO) {
            // Any failure, such as a timeout, a non-2xx code, an empty body or a missing JSON key,
            // becomes null, so startup continues with no prompt.
            runCatching {
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                // longVersionCode exists only from API 28; older devices fall back to the int
                // versionCode.
                val build = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
                val version = info.versionName ?: "0"
                // The maker check ignores case, so "amazon" also selects fire_tv.
                val platform = if (Build.MANUFACTURER.equals("Amazon", true)) "fire_tv" else "android_tv"
                // Trimming the trailing slash keeps a base that ends in "/" from producing "//v1".
                // The version is URL-encoded because versionName may contain characters such as
                // "+" or spaces.
                val url = com.norronix.app.BuildConfig.AKI_API_BASE_URL.trimEnd('/') +
                    "/v1/app-update?platform=$platform&version=${URLEncoder.encode(version, "UTF-8")}&build=$build"
                // Short connect and read timeouts bound the delay before a failed check gives up.
                val client = OkHttpClient.Builder().connectTimeout(4, TimeUnit.SECONDS).readTimeout(6, TimeUnit.SECONDS).build()
                val response = client.newCall(Request.Builder().url(url).get().build()).execute()
                // use closes the response body on every path, including the error thrown for a bad
                // status.
                response.use {
                    if (!it.isSuccessful) error("HTTP ${it.code}")
                    val data = JSONObject(it.body?.string().orEmpty())
                    val status = data.getString("status")
                    Log.i("AppUpdate", "checked platform=$platform installed=$version($build) status=$status")
                    // Only "current" suppresses the notice. Any other status yields one, and only
                    // "required" makes it mandatory.
                    if (status == "current") null else TVUpdateNotice(
                        title = data.getString("title"),
                        message = data.getString("message"),
                        version = data.getString("latest_version"),
                        url = data.getString("update_url"),
                        required = status == "required",
                    )
                }
            }.onFailure { Log.w("AppUpdate", "check failed; launch continues", it) }.getOrNull()
        }
    }

    notice.value?.let { update ->
        val openError = remember { mutableStateOf<String?>(null) }
        // Keyed on update so the lambda captures the current required flag.
        val dismiss = remember(update) { { if (!update.required) notice.value = null } }
        AkiTVProviderModal(dismiss, focusRequester, !update.required) {
            Surface(
                shape = RoundedCornerShape(24.dp),
                color = AkiTVFocusStyle.surface,
                modifier = Modifier.widthIn(max = 620.dp).fillMaxWidth(0.85f),
            ) {
                Column(Modifier.padding(30.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(update.title, style = MaterialTheme.typography.headlineMedium, color = Color.White)
                    Text("NorroNix ${update.version}", style = MaterialTheme.typography.titleMedium, color = AkiTVFocusStyle.cyan)
                    Text(update.message, style = MaterialTheme.typography.bodyLarge, color = Color.White)
                    Text("In Downloader by AFTVnews, enter: www.tvapp.example/tv.apk", style = MaterialTheme.typography.bodyMedium, color = Color(0xFFB0C4DE))
                    openError.value?.let { Text(it, color = Color(0xFFFFB3BA)) }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                        if (!update.required) {
                            // Clearing the notice removes the whole modal on the next
                            // recomposition.
                            AkiTVActionButton("Later", { notice.value = null }, Modifier.weight(1f))
                        }
                        AkiTVActionButton(
                            label = "Update NorroNix",
                            onClick = { openError.value = launchTVUpdate(context, update.url) },
                            modifier = Modifier.weight(1f).focusRequester(focusRequester),
                        )
                    }
                }
            }
        }
    }
}

// Returns null when a link was opened, otherwise a hint for entering the address in Downloader.
fun launchTVUpdate(context: Context, url: String): String? {
    val clean = url.removePrefix("https://").removePrefix("http://")
    // NEW_TASK is needed because the context may not be an Activity.
    val downloaderLink = Intent(Intent.ACTION_VIEW, Uri.parse("downloader://$clean")).apply {
        setPackage("com.esaba.downloader")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        context.startActivity(downloaderLink)
        return null
    } catch (e: Exception) {
        Log.w("AppUpdate", "Downloader direct link unavailable", e)
    }
    // On Amazon devices no browser is tried. The code opens the com.esaba.downloader launcher if
    // it is installed, and otherwise returns install instructions.
    if (Build.MANUFACTURER.equals("Amazon", true)) {
        val downloader = context.packageManager.getLaunchIntentForPackage("com.esaba.downloader")
        if (downloader != null) return try {
            context.startActivity(downloader.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "In Downloader, enter: $clean"
        } catch (e: Exception) {
            Log.w("AppUpdate", "Could not open Downloader", e)
            "Install Downloader by AFTVnews from the Amazon Appstore, then enter: $clean"
        }
        return "Install Downloader by AFTVnews from the Amazon Appstore, then enter: $clean"
    }
    // On other devices the unmodified url goes to any ACTION_VIEW handler. The two catches return
    // a manual-entry hint instead of crashing.
    return try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        null
    } catch (_: ActivityNotFoundException) {
        "No browser or Downloader app found. In Downloader, enter: $clean"
    } catch (_: SecurityException) {
        "The update link could not be opened. In Downloader, enter: $clean"
    }
}
