/*
 * Shows a fixed help screen: a top bar with a back button, an intro paragraph, then one card per
 * use case, all inside a single scrolling column. Navigation is left to the caller, and the screen
 * only invokes onNavigateBack when the back icon is tapped. Ten title and body pairs are read from
 * string resources, wrapped in UseCaseSection values, and rendered by the loop in list order. The
 * only state kept across recompositions is the scroll position.
 */
package com.calletor.klipsilo.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calletor.klipsilo.R

/**
 * Use Cases Screen
 *
 * Presents practical ways to use the app as a scrollable list of titled cards.
 */

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UseCasesScreen(
    onNavigateBack: () -> Unit
) {
    // The context comes from the composition, so getString resolves text against that context's
    // configuration and locale. The list below is not remembered, so its strings are looked up
    // again on every recomposition.
    val appContext = LocalContext.current
    
    // Localize all use case content
    val sections = listOf(
        UseCaseSection(
            title = appContext.getString(R.string.use_1_t),
            body = appContext.getString(R.string.use_1_b)
        ),
        UseCaseSection(
            title = appContext.getString(R.string.use_2_t),
            body = appContext.getString(R.string.use_2_b)
        ),
        UseCaseSection(
            title = appContext.getString(R.string.use_3_t),
            body = appContext.getString(R.string.use_3_b)
        ),
        UseCaseSection(
            title = appContext.getString(R.string.use_4_t),
            body = appContext.getString(R.string.use_4_b)
        ),
        UseCaseSection(
            title = appContext.getString(R.string.use_5_t),
            body = appContext.getString(R.string.use_5_b)
        ),
        UseCaseSection(
            title = appContext.getString(R.string.use_6_t),
            body = appContext.getString(R.string.use_6_b)
        ),
        UseCaseSection(
            title = appContext.getString(R.string.use_7_t),
            body = appContext.getString(R.string.use_7_b)
        ),
        UseCaseSection(
            title = appContext.getString(R.string.use_8_t),
            body = appContext.getString(R.string.use_8_b)
        ),
        UseCaseSection(
            title = appContext.getString(R.string.use_9_t),
            body = appContext.getString(R.string.use_9_b)
        ),
        UseCaseSection(
            title = appContext.getString(R.string.use_10_t),
            body = appContext.getString(R.string.use_10_b)
        )
    )

    // The content applies the Scaffold's paddingValues before verticalScroll so the first item
    // starts below the top bar. The horizontal 16 dp is applied after the scroll modifier, so it
    // pads the scrolled content rather than the viewport.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(appContext.getString(R.string.tool_use_cases)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // The auto-mirrored arrow flips in right-to-left layouts, and the
                        // localized description gives the button its accessibility label.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = appContext.getString(R.string.back)
                        )
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            // The 16 dp top padding separates the intro from the bar, and the 12 dp bottom padding
            // separates it from the first card.
            Text(
                text = appContext.getString(R.string.use_cases_intro),
                modifier = Modifier.padding(top = 16.dp, bottom = 12.dp),
                style = MaterialTheme.typography.bodyMedium
            )

            // Column with verticalScroll is not lazy, so every card is composed and measured at
            // once. Each new section adds to that upfront cost.
            for (section in sections) {
                // Each card spans the width left after the 16 dp side padding and leaves an 8 dp
                // gap below itself.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                ) {
                    // The 12 dp inner padding keeps the title and body off the card's edges.
                    Column(
                        modifier = Modifier.padding(12.dp)
                    ) {
                        Text(
                            text = section.title,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleSmall
                        )
                        // This puts a 4 dp gap between the bold title and its body.
                        Spacer(Modifier.size(4.dp))
                        // onSurfaceVariant is the content color paired with the card's
                        // surfaceVariant container, so the body text stays legible in either
                        // theme.
                        Text(
                            text = section.body,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            // Bottom padding for scroll
            Spacer(Modifier.size(16.dp))
        }
    }
}
