package com.calletor.klipsilo.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calletor.klipsilo.R

/** The privacy policy, in Danish when the app shows Danish and in English otherwise. */
@Composable
fun PrivacyPolicyScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The language the screen is shown in: the chosen one, or the system's.
    val language = context.resources.configuration.locales[0].language
    val text = remember(language) {
        val raw = if (language == "da") R.raw.privacy_da else R.raw.privacy_en
        context.resources.openRawResource(raw).bufferedReader().use { it.readText() }
    }

    InfoScaffold(stringResource(R.string.privacy_policy), onBack) {
        Text(text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 16.dp))
    }
}
