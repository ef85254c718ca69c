package com.norronix.app

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.norronix.app.playback.AkiStartupSound

class AkiTVMainActivity : AppCompatActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate, as the splash screen library
        // requires.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        
        // A Cast setup failure is logged and startup continues, so the app still opens without
        // Cast.
        try {
            com.google.android.gms.cast.framework.CastContext.getSharedInstance(this)
        } catch (e: Exception) {
            android.util.Log.e("AkiCast", "CastContext init failed", e)
        }
        
        // Remove the splash screen without an exit animation
        splashScreen.setOnExitAnimationListener { it.remove() }
        
        setContent {
            // Always uses the dark theme
            NorroNixTheme(darkTheme = true) {
                AkiTVHost()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // ViewModelProvider returns the activity's existing AkiViewModel, so every lifecycle
        // callback acts on the same instance.
        val vm = androidx.lifecycle.ViewModelProvider(this)[AkiViewModel::class.java]
        vm.onAppForeground()
        vm.playerSession.resumeOnReturn()
    }

    override fun onPause() {
        AkiStartupSound.stop()
        super.onPause()
        val vm = androidx.lifecycle.ViewModelProvider(this)[AkiViewModel::class.java]
        // Progress is saved on both pause and stop, but only pause also flushes cloud history.
        vm.saveCurrentVodProgress()
        vm.flushCloudHistory()
        vm.playerSession.player.pause()
    }

    override fun onStop() {
        super.onStop()
        val vm = androidx.lifecycle.ViewModelProvider(this)[AkiViewModel::class.java]
        vm.saveCurrentVodProgress()
        vm.playerSession.player.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        val vm = androidx.lifecycle.ViewModelProvider(this)[AkiViewModel::class.java]
        vm.playerSession.release()
    }
}
