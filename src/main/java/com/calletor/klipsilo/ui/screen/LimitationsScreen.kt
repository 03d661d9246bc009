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

/** What converting between text, PDF and HTML does not keep, one titled card per limitation. */
@Composable
fun LimitationsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Title and body string ids, in the order the cards appear; "In short" comes last.
    val sections = listOf(
        R.string.limitations_tables_t to R.string.limitations_tables_b,
        R.string.limitations_lists_t to R.string.limitations_lists_b,
        R.string.limitations_headers_t to R.string.limitations_headers_b,
        R.string.limitations_floating_t to R.string.limitations_floating_b,
        R.string.limitations_font_t to R.string.limitations_font_b,
        R.string.limitations_spacing_t to R.string.limitations_spacing_b,
        R.string.limitations_break_t to R.string.limitations_break_b,
        R.string.limitations_duplicates_t to R.string.limitations_duplicates_b,
        R.string.limitations_symbols_t to R.string.limitations_symbols_b,
        R.string.limitations_summary_t to R.string.limitations_summary_b,
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(ctx.getString(R.string.tool_limitations)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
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
            Text(
                ctx.getString(R.string.limitations_intro),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 16.dp, bottom = 12.dp)
            )
            sections.forEach { (title, body) ->
                Card(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(ctx.getString(title), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.size(4.dp))
                        Text(
                            ctx.getString(body),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
            Spacer(Modifier.size(16.dp))
        }
    }
}
