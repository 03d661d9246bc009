/*
 * Lays out the About page. InfoScaffold supplies a top bar with back navigation over a scrolling,
 * padded column. AboutScreen fills that column with the app name, AboutCards built from string
 * resources, and a tappable privacy card. InfoScaffold and AboutCard are internal, so other
 * screens in the package can use the same frame and card look.
 */
package com.calletor.klipsilo.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calletor.klipsilo.R

/**
 * The app's name and version, its publisher and contact, the libraries it is built with, and the
 * way to the privacy policy.
 */
@Composable
fun AboutScreen(onBack: () -> Unit, onOpenPrivacy: () -> Unit) {
    val context = LocalContext.current
    // remember without keys reads the package info once per composition instead of on every
    // recomposition; a null versionName shows as an empty card body.
    val version = remember {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }

    // The trailing lambda runs in the scaffold's ColumnScope, so these children stack inside its
    // scroll column.
    InfoScaffold(stringResource(R.string.about), onBack) {
        Text(
            stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(top = 16.dp, bottom = 12.dp)
        )
        AboutCard(stringResource(R.string.about_version), version)
        AboutCard(stringResource(R.string.about_publisher), stringResource(R.string.publisher_name))
        AboutCard(stringResource(R.string.about_contact), stringResource(R.string.publisher_email))
        AboutCard(stringResource(R.string.acknowledgements), stringResource(R.string.acknowledgements_body))
        // Built inline rather than with AboutCard because it is clickable and carries an arrow;
        // its colours and bottom padding match AboutCard so the cards line up.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp)
                .clickable(onClick = onOpenPrivacy),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
        ) {
            Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) takes the free width so the arrow sits at the end of the row.
                Text(
                    stringResource(R.string.privacy_policy),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // No content description: the arrow is decorative and the title already names the
                // target.
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            }
        }
    }
}

/** The top bar with its back arrow over a scrolling column, as the guide screens lay out their text. */
@Composable
internal fun InfoScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // innerPadding is applied before verticalScroll, so the scroll area starts below the top bar;
    // the horizontal padding sits inside the scrolled content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The auto-mirrored icon flips in right-to-left layouts.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            content()
            // Trailing space, so the last card doesn't sit flush against the bottom edge when
            // scrolled to the end.
            Spacer(Modifier.size(16.dp))
        }
    }
}

/** A titled card of text. */
@Composable
internal fun AboutCard(title: String, body: String) {
    // Bottom padding after fillMaxWidth spaces consecutive cards 8dp apart.
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.size(4.dp))
            Text(body, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
