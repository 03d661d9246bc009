/*
 * Builds the settings screen as a scrolling column of titled cards, each drawn by one small
 * private composable. The display mode is read from the view model's flow and written back through
 * it. The language is read once from LocaleHelper, and choosing a different one restarts the
 * hosting activity. The PDF settings are held in local state that is loaded once from
 * PdfSettingsStore and saved again on every change. Each Stepper only reports a step of -1 or +1,
 * and the lambda passed in for each setting turns that into a new value and clamps it before
 * saving.
 */
package com.calletor.klipsilo.ui.screen

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.calletor.klipsilo.LocaleHelper
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.settings.PdfFont
import com.calletor.klipsilo.data.settings.PdfSettings
import com.calletor.klipsilo.data.settings.PdfSettingsStore
import com.calletor.klipsilo.data.settings.ThemeMode
import com.calletor.klipsilo.viewmodel.ClipboardViewModel

/** The activity behind [context], which may be wrapped (for example in a locale context). */
private tailrec fun findActivity(context: Context): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> findActivity(context.baseContext)
    else -> null
}

/**
 * The settings tab: display mode, language, the PDF settings that the PDF tools use, and the
 * way to About and the privacy policy.
 */
@Composable
fun IndstillingerScreen(
    viewModel: ClipboardViewModel,
    onOpenAbout: () -> Unit,
    onOpenPrivacy: () -> Unit,
) {
    // This is the composition's context, which may wrap the activity; it serves both the settings
    // store and the search for the activity to recreate.
    val context = LocalContext.current
    val themeMode by viewModel.themeMode.collectAsState()
    // Read only once, since remember has no key; after a change the activity is recreated, so the
    // value is read afresh then rather than updated here.
    val language = remember { LocaleHelper.getLanguage(context) }
    // Loaded from the store on first composition. From then on this state is what the screen shows
    // and what every step starts from, so the store is only written here, never read again.
    var pdf by remember { mutableStateOf(PdfSettingsStore.load(context)) }

    // Each change is stored at once, so the next PDF made uses it.
    fun updatePdf(settings: PdfSettings) {
        // Setting the state redraws the screen with the new value, and the save makes the next
        // load return that same value.
        pdf = settings
        PdfSettingsStore.save(context, settings)
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.settings)) }) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            // A row is marked when its mode equals the view model's current mode. A tap goes
            // through setThemeMode, so the mark moves only when the flow emits the new mode.
            SettingsCard(R.string.display_mode) {
                listOf(
                    ThemeMode.SYSTEM to R.string.system,
                    ThemeMode.LIGHT to R.string.light,
                    ThemeMode.DARK to R.string.dark,
                ).forEach { (mode, label) ->
                    ChoiceItem(stringResource(label), themeMode == mode) { viewModel.setThemeMode(mode) }
                }
            }

            // Each row compares its code with the language read when the screen was first
            // composed, so the mark shows the language in effect, not one picked but not yet
            // applied.
            SettingsCard(R.string.language) {
                listOf(
                    "" to stringResource(R.string.system),
                    "da" to stringResource(R.string.language_danish),
                    "en" to stringResource(R.string.language_english),
                ).forEach { (code, label) ->
                    ChoiceItem(label, language == code) {
                        // Tapping the row that is already marked does nothing, so the activity is
                        // not recreated without a change. If no activity is found behind the
                        // context, the language is saved but nothing is recreated.
                        if (code != language) {
                            LocaleHelper.setLanguage(context, code)
                            // The activity applies the language as it is created, so it is made
                            // again to show every screen in the new language.
                            findActivity(context)?.recreate()
                        }
                    }
                }
            }

            SettingsCard(R.string.pdf) {
                // Margins move in 0.5 cm steps and stay between 0 and 5 cm. From 4.8, a raise
                // gives 5.3, which is clamped to 5.0. The shown text has one decimal and uses the
                // default locale's decimal separator.
                Stepper(R.string.pdf_setting_margin_top_bottom, "%.1f cm".format(pdf.marginTopBottomCm)) { step ->
                    updatePdf(pdf.copy(marginTopBottomCm = (pdf.marginTopBottomCm + step * 0.5f).coerceIn(0f, 5f)))
                }
                // Same step and range as the top and bottom margin, stored as a separate value.
                Stepper(R.string.pdf_setting_margin_left_right, "%.1f cm".format(pdf.marginLeftRightCm)) { step ->
                    updatePdf(pdf.copy(marginLeftRightCm = (pdf.marginLeftRightCm + step * 0.5f).coerceIn(0f, 5f)))
                }
                // Font size moves by whole points between 6 and 48. Lowering from 6 gives 5, which
                // is clamped back to 6, so the saved value stays the same.
                Stepper(R.string.pdf_setting_font_size, "%.0f pt".format(pdf.fontSizePt)) { step ->
                    updatePdf(pdf.copy(fontSizePt = (pdf.fontSizePt + step).coerceIn(6f, 48f)))
                }
                // Line spacing moves by 0.1 between 1 and 3; from 1.0, a raise gives 1.1. The text
                // shows one decimal.
                Stepper(R.string.pdf_setting_line_spacing, "%.1f".format(pdf.lineSpacing)) { step ->
                    updatePdf(pdf.copy(lineSpacing = (pdf.lineSpacing + step * 0.1f).coerceIn(1f, 3f)))
                }
                // The largest output size moves by 500 px between 500 and 8000. From 8000, a raise
                // stays at 8000. As an integer, it is shown as it is.
                Stepper(R.string.pdf_setting_max_output, "${pdf.maxOutputPx} px") { step ->
                    updatePdf(pdf.copy(maxOutputPx = (pdf.maxOutputPx + step * 500).coerceIn(500, 8000)))
                }
                Text(
                    stringResource(R.string.pdf_setting_font_family),
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(top = 8.dp)
                )
                // Each tap saves a copy with only pdfFont changed, so the margins, size and
                // spacing set above are kept.
                listOf(
                    PdfFont.SYSTEM to R.string.pdf_font_system,
                    PdfFont.SANS to R.string.pdf_font_sans,
                    PdfFont.SERIF to R.string.pdf_font_serif,
                    PdfFont.MONO to R.string.pdf_font_mono,
                ).forEach { (font, label) ->
                    ChoiceItem(stringResource(label), pdf.pdfFont == font) { updatePdf(pdf.copy(pdfFont = font)) }
                }
            }

            // Both links leave this screen through the caller's callbacks; this screen does no
            // navigation itself.
            SettingsCard(R.string.app_name) {
                LinkItem(R.string.about, onOpenAbout)
                LinkItem(R.string.privacy_policy, onOpenPrivacy)
            }
            // Leaves room below the last card at the end of the scroll.
            Spacer(Modifier.size(16.dp))
        }
    }
}

/**
 * The title sits above the card rather than inside it, and the given content is laid out in a
 * padded column within the card.
 */
@Composable
private fun SettingsCard(titleRes: Int, content: @Composable () -> Unit) {
    Text(
        text = stringResource(titleRes),
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp)
    )
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) { content() }
    }
}

/**
 * The whole row is the clickable target with the radio role, and the RadioButton gets a null
 * onClick so it only draws the state. A tap anywhere on the row runs onClick once, and
 * accessibility reads the row as one radio item.
 */
@Composable
private fun ChoiceItem(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(label, modifier = Modifier.padding(start = 8.dp, top = 12.dp, bottom = 12.dp))
    }
}

/** A value with buttons to lower (step -1) and raise (step +1) it; each button is named after the setting. */
@Composable
private fun Stepper(labelRes: Int, value: String, onStep: (Int) -> Unit) {
    // Resolved once and used for the visible text and for both button descriptions.
    val label = stringResource(labelRes)
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            Text(value, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Each button is described by the setting's label plus a minus or plus sign, so a screen
        // reader can tell apart the buttons of different settings.
        IconButton(onClick = { onStep(-1) }) { Icon(Icons.Filled.Remove, contentDescription = "$label −") }
        IconButton(onClick = { onStep(1) }) { Icon(Icons.Filled.Add, contentDescription = "$label +") }
    }
}

@Composable
private fun LinkItem(labelRes: Int, onClick: () -> Unit) {
    // The row is clickable over its full width. The trailing arrow has no description, since the
    // label already names where the row leads.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(labelRes), modifier = Modifier.weight(1f))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
    }
}
