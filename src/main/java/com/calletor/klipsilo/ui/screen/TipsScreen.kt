/*
 * Shows a static help page of feature tips, grouped under headed sections, inside a scrollable
 * column below a top bar with a back button. The composable first builds the whole list of
 * categories and tips from string resources, then walks it in order to emit one header per
 * category and one card per tip. No state is kept apart from the remembered scroll position, and
 * the only outward call is the back callback.
 */
package com.calletor.klipsilo.ui.screen

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calletor.klipsilo.R

/**
 * "Tips & Tricks", grouped by feature area so there's one place to scan for "how do I…?" hints.
 *
 * All user-visible strings come from R.string, so the Tips follow the same language as the rest
 * of the App.
 */
@Composable
fun TipsScreen(onNavigateBack: () -> Unit) {
    // Every title and body is read through this Context, so the text follows the resource
    // configuration of the Context in use when the screen composes.
    val context = LocalContext.current

    // The six categories hold 8, 3, 4, 5, 1 and 2 tips, 23 cards in all, and show in exactly this
    // list order. The list is not wrapped in remember, so it and all its getString calls are
    // rebuilt on each recomposition of this function. Each Tip is built from two string resources;
    // the card later reads them back as tip.title and tip.body.
    val categories = listOf(
        TipCategory(
            title = context.getString(R.string.tips_cat_clips),
            tips = listOf(
                Tip(
                    context.getString(R.string.tip_clips_auto_t),
                    context.getString(R.string.tip_clips_auto_b)
                ),
                Tip(
                    context.getString(R.string.tip_clips_search_t),
                    context.getString(R.string.tip_clips_search_b)
                ),
                Tip(
                    context.getString(R.string.tip_clips_tap_t),
                    context.getString(R.string.tip_clips_tap_b)
                ),
                Tip(
                    context.getString(R.string.tip_clips_pin_t),
                    context.getString(R.string.tip_clips_pin_b)
                ),
                Tip(
                    context.getString(R.string.tip_clips_rename_t),
                    context.getString(R.string.tip_clips_rename_b)
                ),
                Tip(
                    context.getString(R.string.tip_clips_duplicate_t),
                    context.getString(R.string.tip_clips_duplicate_b)
                ),
                Tip(
                    context.getString(R.string.tip_clips_lock_t),
                    context.getString(R.string.tip_clips_lock_b)
                ),
                Tip(
                    context.getString(R.string.tip_clips_delete_t),
                    context.getString(R.string.tip_clips_delete_b)
                )
            )
        ),
        TipCategory(
            title = context.getString(R.string.tips_cat_sheet),
            tips = listOf(
                Tip(
                    context.getString(R.string.tip_sheet_open_t),
                    context.getString(R.string.tip_sheet_open_b)
                ),
                Tip(
                    context.getString(R.string.tip_sheet_links_t),
                    context.getString(R.string.tip_sheet_links_b)
                ),
                Tip(
                    context.getString(R.string.tip_sheet_convert_t),
                    context.getString(R.string.tip_sheet_convert_b)
                )
            )
        ),
        TipCategory(
            title = context.getString(R.string.tips_cat_pdf),
            tips = listOf(
                Tip(
                    context.getString(R.string.tip_pdf_zoom_t),
                    context.getString(R.string.tip_pdf_zoom_b)
                ),
                Tip(
                    context.getString(R.string.tip_pdf_pages_t),
                    context.getString(R.string.tip_pdf_pages_b)
                ),
                Tip(
                    context.getString(R.string.tip_pdf_qr_t),
                    context.getString(R.string.tip_pdf_qr_b)
                ),
                Tip(
                    context.getString(R.string.tip_pdf_ocr_t),
                    context.getString(R.string.tip_pdf_ocr_b)
                )
            )
        ),
        TipCategory(
            title = context.getString(R.string.tips_cat_tools),
            tips = listOf(
                Tip(
                    context.getString(R.string.tip_tools_text_t),
                    context.getString(R.string.tip_tools_text_b)
                ),
                Tip(
                    context.getString(R.string.tip_tools_pos_t),
                    context.getString(R.string.tip_tools_pos_b)
                ),
                Tip(
                    context.getString(R.string.tip_tools_combine_t),
                    context.getString(R.string.tip_tools_combine_b)
                ),
                Tip(
                    context.getString(R.string.tip_tools_annotate_t),
                    context.getString(R.string.tip_tools_annotate_b)
                ),
                Tip(
                    context.getString(R.string.tip_tools_maintenance_t),
                    context.getString(R.string.tip_tools_maintenance_b)
                )
            )
        ),
        TipCategory(
            title = context.getString(R.string.tips_cat_camera),
            tips = listOf(
                Tip(
                    context.getString(R.string.tip_camera_scan_t),
                    context.getString(R.string.tip_camera_scan_b)
                )
            )
        ),
        TipCategory(
            title = context.getString(R.string.tips_cat_settings),
            tips = listOf(
                Tip(
                    context.getString(R.string.tip_settings_lang_t),
                    context.getString(R.string.tip_settings_lang_b)
                ),
                Tip(
                    context.getString(R.string.tip_settings_pdf_t),
                    context.getString(R.string.tip_settings_pdf_b)
                )
            )
        )
    )

    // The Scaffold padding is applied before verticalScroll, so the scroll viewport stays clear of
    // the top bar. The 16dp horizontal padding comes after verticalScroll, so it insets the
    // scrolled content rather than the viewport.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(context.getString(R.string.tips)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // The AutoMirrored arrow flips in right-to-left layouts. Its content
                        // description comes from resources, so screen readers announce it in the
                        // same language as the rest of the screen.
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = context.getString(R.string.back)
                        )
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Headers and cards are emitted directly into one non-lazy Column, so all 23 cards are
            // composed at once and share a single scroll state. This suits a short fixed list; a
            // much longer list would compose every item up front.
            for (category in categories) {
                // The 16dp top padding also applies to the first header, which leaves a gap below
                // the top bar. Between sections it sits under the previous card's 8dp bottom
                // padding, giving 24dp before each new header.
                Text(
                    text = category.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(top = 16.dp, bottom = 8.dp)
                )
                // A category with an empty tips list would still show its header, with no cards
                // under it.
                for (tip in category.tips) {
                    // The surfaceVariant container is paired with the onSurfaceVariant body colour
                    // further down, so the body text keeps the theme's intended contrast on the
                    // card.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant
                        )
                    ) {
                        // The 12dp inner padding is applied to the Column rather than the Card, so
                        // the card background still reaches its edges.
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Bold weight is set on top of titleSmall, so it overrides whatever
                            // weight that typography style defines.
                            Text(
                                text = tip.title,
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.Bold
                            )
                            // The 4dp spacer is the only gap between a tip's title and its body.
                            Spacer(Modifier.size(4.dp))
                            // The body uses no maxLines or overflow, so long text wraps freely and
                            // the card grows to fit it.
                            Text(
                                text = tip.body,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }
            // The last card's 8dp bottom padding plus this 16dp spacer leaves 24dp of space at the
            // end of the scroll.
            Spacer(Modifier.size(16.dp))
        }
    }
}
