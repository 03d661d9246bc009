/*
 * Shows a read-only explanatory screen: a top app bar whose back arrow calls the caller's
 * callback, then a scrolling column with an intro paragraph and ten cards. Each card's title and
 * body come from paired string resources, read through the current context each time the
 * composable runs. The only state is the scroll position, and leaving the screen is up to
 * onNavigateBack.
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
 * The opt-in is required because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WhyScreen(onNavigateBack: () -> Unit) {
    val ctx = LocalContext.current
    // The cards appear in this list's order, one to ten, and each section needs both a title and a
    // body string.
    val sections = listOf(
        WhySection(ctx.getString(R.string.why_1_t), ctx.getString(R.string.why_1_b)),
        WhySection(ctx.getString(R.string.why_2_t), ctx.getString(R.string.why_2_b)),
        WhySection(ctx.getString(R.string.why_3_t), ctx.getString(R.string.why_3_b)),
        WhySection(ctx.getString(R.string.why_4_t), ctx.getString(R.string.why_4_b)),
        WhySection(ctx.getString(R.string.why_5_t), ctx.getString(R.string.why_5_b)),
        WhySection(ctx.getString(R.string.why_6_t), ctx.getString(R.string.why_6_b)),
        WhySection(ctx.getString(R.string.why_7_t), ctx.getString(R.string.why_7_b)),
        WhySection(ctx.getString(R.string.why_8_t), ctx.getString(R.string.why_8_b)),
        WhySection(ctx.getString(R.string.why_9_t), ctx.getString(R.string.why_9_b)),
        WhySection(ctx.getString(R.string.why_10_t), ctx.getString(R.string.why_10_b)),
    )

    // Scaffold supplies innerPadding so the content is not drawn under the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(ctx.getString(R.string.tool_why)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // The content description gives screen readers a label for this icon-only
                        // button.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = ctx.getString(R.string.back))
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
            // The column applies innerPadding before verticalScroll, so the scrolling area starts
            // below the top bar, while the 16 dp horizontal padding sits inside the scrolled
            // content.
            Text(
                ctx.getString(R.string.why_intro),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 16.dp, bottom = 12.dp)
            )
            // Each section becomes a full-width card on surfaceVariant, with 8 dp below it to
            // separate it from the next.
            sections.forEach { section ->
                Card(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(section.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.size(4.dp))
                        // onSurfaceVariant is the text color meant to go with the card's
                        // surfaceVariant container.
                        Text(
                            section.body,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
            // Trailing space keeps the last card off the bottom edge when scrolled to the end.
            Spacer(Modifier.size(16.dp))
        }
    }
}
