package com.calletor.klipsilo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.calletor.klipsilo.ui.navigation.AppRoot
import com.calletor.klipsilo.viewmodel.ClipboardViewModel

/**
 * The app's one activity: shows [AppRoot] in the theme the settings choose, in the language
 * [LocaleHelper] keeps, and saves what other apps share with it (ACTION_SEND).
 */
class MainActivity : ComponentActivity() {

    private val viewModel: ClipboardViewModel by viewModels()

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Phones stay in portrait; the camera scanner frees the rotation while it is open.
        applyPhonePortraitLock()
        // A recreated activity (rotation, language change) must not save the share again.
        if (savedInstanceState == null) handleShare(intent)
        setContent {
            val themeMode by viewModel.themeMode.collectAsState()
            KlipSiloTheme(themeMode) {
                AppRoot(viewModel)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleShare(intent)
    }

    private fun handleShare(intent: Intent?) {
        if (intent?.action == Intent.ACTION_SEND) viewModel.saveSharedContent(intent)
    }
}
