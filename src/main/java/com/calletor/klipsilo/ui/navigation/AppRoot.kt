/*
 * Hosts the app's single navigation graph inside a Scaffold, switching between three bottom-bar
 * tabs and full-screen clip pages that hide the bar. State from ClipboardViewModel drives it: the
 * new-clip id, the conversion and maintenance busy flags, the undo offer and the toast events are
 * collected here. They become navigation calls, delayed blocking dialogs and snackbars. Routes are
 * built inline from a clip id, for example "detail/42", and must match the patterns registered in
 * the NavHost. Three remembered values (reopenSheetId, sheetReopenRequest, lastRoute) work
 * together across route changes so that Klip reopens a clip's sheet after the user returns from
 * that clip's detail or presentation page.
 */
package com.calletor.klipsilo.ui.navigation

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.calletor.klipsilo.R
import com.calletor.klipsilo.ui.presentation.TextPresentationScreen
import com.calletor.klipsilo.ui.screen.AboutScreen
import com.calletor.klipsilo.ui.screen.AnnotatePdfScreen
import com.calletor.klipsilo.ui.screen.CameraScanScreen
import com.calletor.klipsilo.ui.screen.DetailScreen
import com.calletor.klipsilo.ui.screen.FormFillScreen
import com.calletor.klipsilo.ui.screen.IndstillingerScreen
import com.calletor.klipsilo.ui.screen.KlipScreen
import com.calletor.klipsilo.ui.screen.LimitationsScreen
import com.calletor.klipsilo.ui.screen.PdfPagesScreen
import com.calletor.klipsilo.ui.screen.PrivacyPolicyScreen
import com.calletor.klipsilo.ui.screen.ScanMode
import com.calletor.klipsilo.ui.screen.TipsScreen
import com.calletor.klipsilo.ui.screen.UseCasesScreen
import com.calletor.klipsilo.ui.screen.VaerktøjerScreen
import com.calletor.klipsilo.ui.screen.WhyScreen
import com.calletor.klipsilo.viewmodel.ClipboardViewModel
import kotlinx.coroutines.delay

/**
 * Builds the whole UI around one view model instance, which is passed to every screen that needs
 * clip data, so all of them read and change the same state.
 */
@Composable
fun AppRoot(viewModel: ClipboardViewModel) {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // This is the destination's route pattern, not the filled-in route: while "detail/42" is shown
    // it reads "detail/{entryId}". The prefix checks below still work because each pattern starts
    // with its prefix, and "scanner/qr" and "scanner/image/{entryId}" both match "scanner/".
    val currentRoute = backStackEntry?.destination?.route
    // Holds the id of a just-created clip, or null; the effect further down consumes it.
    val navigateToNewClip by viewModel.navigateToNewClip.collectAsState()

    // Clip id whose sheet should reopen when coming back to Klip (set before
    // opening detail/presentation). Cleared when the user goes to another
    // top-level tab (Værktøjer/Indstillinger).
    var reopenSheetId by remember { mutableStateOf<Long?>(null) }
    // Id the Klip screen auto-opens on its next entry after returning from a
    // detail/presentation screen.
    var sheetReopenRequest by remember { mutableStateOf<Long?>(null) }
    // Route seen before the current one, used to tell a return from a
    // detail/presentation screen apart from a plain tab switch.
    var lastRoute by remember { mutableStateOf<String?>(null) }

    // Full-screen pages (scanner/annotate/detail/presentation/form/pages) should
    // extend edge-to-edge and hide the bottom NavigationBar.
    val isFullScreenRoute = listOf(
        "scanner/",
        "detail/",
        "annotate/",
        "presentation/",
        "form/",
        "pages/",
    ).any { prefix -> currentRoute?.startsWith(prefix) == true }

    val isConverting by viewModel.isConverting.collectAsState()
    // Only show the converting dialog if the conversion is still running after a
    // short grace period.
    var showConverting by remember { mutableStateOf(false) }
    // The effect restarts on every change of the flag, and a restart cancels the pending delay. A
    // conversion that finishes within 200 ms therefore never shows the dialog, while one lasting 2
    // s shows it from about 300 ms until the flag turns false.
    LaunchedEffect(isConverting) {
        if (isConverting) {
            delay(300)
            showConverting = true
        } else {
            showConverting = false
        }
    }

    // Same grace period for the blocking maintenance dialog.
    val maintenanceBusy by viewModel.maintenanceBusy.collectAsState()
    var showMaintenance by remember { mutableStateOf(false) }
    // Works like the conversion effect above: a change of maintenanceBusy cancels the pending
    // delay, so short maintenance runs never raise the dialog.
    LaunchedEffect(maintenanceBusy) {
        if (maintenanceBusy) {
            delay(300)
            showMaintenance = true
        } else {
            showMaintenance = false
        }
    }

    // Remembered so that a snackbar being shown or queued survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    val undoOffer by viewModel.undoOffer.collectAsState()
    // While an undo offer is pending it is shown as a persistent snackbar with
    // an undo action; otherwise the view model's toast events are shown as
    // snackbars.
    val context = LocalContext.current
    // Keyed on the undo offer, so a new offer cancels the running branch. That stops the toast
    // collection, or cancels a suspended showSnackbar, which also removes the snackbar it was
    // showing. Clearing the offer starts toast collection again.
    LaunchedEffect(undoOffer) {
        val offer = undoOffer
        if (offer != null) {
            // showSnackbar suspends until the action is tapped or the snackbar is dismissed; with
            // an indefinite duration it has no timeout of its own.
            val result = snackbarHostState.showSnackbar(
                message = offer.message,
                actionLabel = context.getString(R.string.undo),
                duration = SnackbarDuration.Indefinite,
            )
            // Only a tap on the undo action restores the deleted clip; any other result leaves the
            // delete in place.
            if (result == SnackbarResult.ActionPerformed) {
                viewModel.undoDelete()
            }
        } else {
            // Toast events are shown through SnackbarCollector for as long as this effect runs,
            // which is until the next undo offer restarts it.
            viewModel.toastEvents.collect(SnackbarCollector(snackbarHostState))
        }
    }

    // Opens the new clip's detail page, then clears the id so that a later restart of this effect
    // does not navigate a second time. A null id does nothing.
    LaunchedEffect(navigateToNewClip) {
        navigateToNewClip?.let { newClipId ->
            navController.navigate("detail/$newClipId")
            viewModel.clearNavigateToNewClip()
        }
    }

    // Decide whether to auto-open a clip's detail sheet when landing on Klip:
    //  • coming back from detail/presentation: reopen the clip just viewed;
    //  • landing on Værktøjer/Indstillinger: forget the clip to reopen.
    LaunchedEffect(currentRoute) {
        // Traced example: on Klip the user opens clip 7's detail, so reopenSheetId becomes 7 and
        // lastRoute becomes "detail/{entryId}". Going back lands on Klip, the prefix matches, and
        // sheetReopenRequest becomes 7, which KlipScreen receives as autoOpenSheetId. The early
        // return skips the tab check below but still records the route.
        if (currentRoute == BottomNavItem.KLIP.route && reopenSheetId != null) {
            val from = lastRoute
            when {
                from?.startsWith("detail/") == true ||
                    from?.startsWith("presentation/") == true -> {
                    sheetReopenRequest = reopenSheetId
                    lastRoute = currentRoute
                    return@LaunchedEffect
                }
            }
        }
        // Visiting the other tabs drops the pending id, so a later return to Klip from there opens
        // no sheet.
        if (currentRoute == BottomNavItem.VÆRKTØJER.route ||
            currentRoute == BottomNavItem.INDSTILLINGER.route
        ) {
            reopenSheetId = null
        }
        lastRoute = currentRoute
    }

    // On full-screen routes only reserve space for status bar (top) and side cutouts,
    // because the bottom NavigationBar is hidden. On normal routes inside a Scaffold
    // with a NavigationBar, the Scaffold itself handles the bottom inset.
    val insets = if (isFullScreenRoute) {
        // The bottom inset is left out because no NavigationBar is drawn on these routes, so each
        // full-screen page handles the bottom edge itself.
        WindowInsets.systemBars.only(
            WindowInsetsSides.Top + WindowInsetsSides.Horizontal
        )
    } else {
        ScaffoldDefaults.contentWindowInsets
    }

    Scaffold(
        bottomBar = {
            if (!isFullScreenRoute) {
                NavigationBar {
                    BottomNavItem.entries.forEach { item ->
                        NavigationBarItem(
                            selected = currentRoute == item.route,
                            onClick = {
                                // For Værktøjer, pop back to it if it is already on the
                                // back stack; only navigate anew when that fails.
                                if (item == BottomNavItem.VÆRKTØJER) {
                                    // Already on Værktøjer: nothing happens. Otherwise, if
                                    // Værktøjer is below the current page, for example under Tips,
                                    // it is popped back to and the pages above it are dropped.
                                    // popBackStack returns false when Værktøjer is not on the
                                    // stack, and only then is it navigated to as a fresh tab.
                                    if (currentRoute != BottomNavItem.VÆRKTØJER.route &&
                                        !navController.popBackStack(BottomNavItem.VÆRKTØJER.route, inclusive = false)
                                    ) {
                                        navController.navigate(BottomNavItem.VÆRKTØJER.route) {
                                            // Popping to the start destination with saveState and
                                            // restoreState gives each tab its own saved stack, and
                                            // launchSingleTop keeps a second copy of the tab from
                                            // being pushed on top of itself.
                                            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                            launchSingleTop = true
                                            restoreState = true
                                        }
                                    }
                                } else navController.navigate(item.route) {
                                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = { Icon(item.icon, contentDescription = null) },
                            label = { Text(stringResource(item.labelRes)) },
                        )
                    }
                }
            }
        },
        snackbarHost = {
            // Keep the snackbar clear of the system navigation bar and the keyboard.
            SnackbarHost(
                snackbarHostState,
                modifier = Modifier
                    .navigationBarsPadding()
                    .imePadding(),
            )
        },
        contentWindowInsets = insets,
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = BottomNavItem.KLIP.route,
            modifier = Modifier.padding(padding),
        ) {
            composable(BottomNavItem.KLIP.route) {
                // Only detail and preview record the clip id before navigating, so only a return
                // from those two pages asks Klip to reopen the sheet. When Klip reports that it
                // has used the request, both ids are cleared so that the sheet opens once per
                // return.
                KlipScreen(
                    viewModel = viewModel,
                    onOpenDetail = { id ->
                        reopenSheetId = id
                        navController.navigate("detail/$id")
                    },
                    onOpenPreview = { id ->
                        reopenSheetId = id
                        navController.navigate("presentation/$id")
                    },
                    onOpenImageScanner = { id -> navController.navigate("scanner/image/$id") },
                    onOpenAnnotation = { id -> navController.navigate("annotate/$id") },
                    onOpenFormFill = { id -> navController.navigate("form/$id") },
                    onOpenPageManager = { id -> navController.navigate("pages/$id") },
                    autoOpenSheetId = sheetReopenRequest,
                    onAutoSheetConsumed = {
                        sheetReopenRequest = null
                        reopenSheetId = null
                    },
                )
            }
            composable(BottomNavItem.VÆRKTØJER.route) {
                VaerktøjerScreen(
                    viewModel = viewModel,
                    onOpenQrScanner = { navController.navigate("scanner/qr") },
                    onOpenOcrScanner = { navController.navigate("scanner/ocr") },
                    onOpenKlip = {
                        navController.navigate(BottomNavItem.KLIP.route) {
                            // Same tab options as the bottom bar, so going to Klip from here
                            // restores its saved stack instead of pushing a new Klip page.
                            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                    onOpenTips = { navController.navigate("tips") },
                    onOpenLimitations = { navController.navigate("limitations") },
                    onOpenWhy = { navController.navigate("why") },
                    onOpenUseCases = { navController.navigate("use-cases") },
                )
            }
            composable(BottomNavItem.INDSTILLINGER.route) {
                IndstillingerScreen(
                    viewModel = viewModel,
                    onOpenAbout = { navController.navigate("about") },
                    onOpenPrivacy = { navController.navigate("privacy") },
                )
            }
            composable("scanner/qr") {
                // The scanner is popped before the text is saved, so the user is back on the
                // previous page while the view model stores the result.
                CameraScanScreen(
                    mode = ScanMode.QR,
                    onBack = { navController.popBackStack() },
                    onTextResult = { text ->
                        navController.popBackStack()
                        viewModel.saveScannedText(text)
                    },
                )
            }
            composable("scanner/ocr") {
                // Text results leave the scanner, but image results are saved without popping, and
                // the scanner's own callback is passed to the view model to run once saving is
                // done.
                CameraScanScreen(
                    mode = ScanMode.OCR,
                    onBack = { navController.popBackStack() },
                    onTextResult = { text ->
                        navController.popBackStack()
                        viewModel.saveScannedText(text)
                    },
                    onImageResult = { bitmap, onSaved ->
                        viewModel.saveImageBitmap(bitmap, onResult = onSaved)
                    },
                )
            }
            // OCR scan over the image file of a stored clip.
            composable(
                route = "scanner/image/{entryId}",
                arguments = listOf(navArgument("entryId") { type = NavType.LongType }),
            ) { backStackEntry ->
                val entryId = backStackEntry.arguments?.getLong("entryId") ?: return@composable
                // The clip is looked up in the current list; if it is not there, for example
                // before the list has loaded, the scanner gets a null path. Because the list is
                // collected here, this destination recomposes when the list changes.
                val clips by viewModel.clips.collectAsState()
                val entry = clips.firstOrNull { it.id == entryId }
                val originalFilePath = entry?.filePath
                // Selection and text-only saves keep the scanner open, while plain text results
                // and full-image scans pop back first and then save, like the other scanner
                // routes.
                CameraScanScreen(
                    mode = ScanMode.OCR,
                    onBack = { navController.popBackStack() },
                    onTextResult = { text ->
                        navController.popBackStack()
                        viewModel.saveScannedText(text)
                    },
                    onSelectionResult = { bitmap, onSaved ->
                        viewModel.saveImageBitmap(bitmap, R.string.selection_saved, onSaved)
                    },
                    // Save only the recognized text (no image) and stay on the
                    // scanner.
                    onTextOnlySave = { text ->
                        viewModel.saveScannedText(text, false)
                        viewModel.notifyScannedTextSaved()
                    },
                    onFullImageScan = { text ->
                        navController.popBackStack()
                        viewModel.saveScannedText(text)
                    },
                    tightForDocumentScan = false,
                    path = originalFilePath,
                    guidedDocumentScan = true,
                )
            }
            // If the argument bundle is missing, the destination draws nothing rather than opening
            // a page for a made-up id.
            composable(
                route = "detail/{entryId}",
                arguments = listOf(navArgument("entryId") { type = NavType.LongType }),
            ) { backStackEntry ->
                val entryId = backStackEntry.arguments?.getLong("entryId") ?: return@composable
                // The detail page gets only the id and finds the clip through the shared view
                // model.
                DetailScreen(
                    entryId = entryId,
                    viewModel = viewModel,
                    onBack = { navController.popBackStack() },
                )
            }
            composable(
                route = "presentation/{entryId}",
                arguments = listOf(navArgument("entryId") { type = NavType.LongType }),
            ) { backStackEntry ->
                val entryId = backStackEntry.arguments?.getLong("entryId") ?: return@composable
                // Returning from this page lands on Klip with lastRoute set to the presentation
                // pattern, which triggers the sheet reopen traced above.
                TextPresentationScreen(
                    entryId = entryId,
                    clipboardViewModel = viewModel,
                    onBack = { navController.popBackStack() },
                )
            }
            composable(
                route = "annotate/{entryId}",
                arguments = listOf(navArgument("entryId") { type = NavType.LongType }),
            ) { backStackEntry ->
                val entryId = backStackEntry.arguments?.getLong("entryId") ?: return@composable
                // Annotation does not record reopenSheetId, so coming back from it does not reopen
                // any sheet.
                AnnotatePdfScreen(
                    entryId = entryId,
                    viewModel = viewModel,
                    onBack = { navController.popBackStack() },
                )
            }
            composable(
                route = "form/{entryId}",
                arguments = listOf(navArgument("entryId") { type = NavType.LongType }),
            ) { backStackEntry ->
                val entryId = backStackEntry.arguments?.getLong("entryId") ?: return@composable
                // The form-fill page pops itself when it is done, returning to the page that
                // opened it.
                FormFillScreen(
                    entryId = entryId,
                    viewModel = viewModel,
                    onNavigateBack = { navController.popBackStack() },
                )
            }
            composable(
                route = "pages/{entryId}",
                arguments = listOf(navArgument("entryId") { type = NavType.LongType }),
            ) { backStackEntry ->
                val entryId = backStackEntry.arguments?.getLong("entryId") ?: return@composable
                // The page manager follows the same id-argument pattern as the other clip pages
                // and pops itself on back.
                PdfPagesScreen(
                    entryId = entryId,
                    viewModel = viewModel,
                    onNavigateBack = { navController.popBackStack() },
                )
            }
            // Info pages reached from Værktøjer pop themselves, which is also what the Værktøjer
            // tab does when tapped from one of them.
            composable("tips") {
                TipsScreen(onNavigateBack = { navController.popBackStack() })
            }
            composable("limitations") {
                LimitationsScreen(onBack = { navController.popBackStack() })
            }
            composable("why") {
                WhyScreen(onNavigateBack = { navController.popBackStack() })
            }
            composable("use-cases") {
                UseCasesScreen(onNavigateBack = { navController.popBackStack() })
            }
            // Privacy is pushed on top of About, so leaving privacy returns to About and not to
            // Indstillinger.
            composable("about") {
                AboutScreen(
                    onBack = { navController.popBackStack() },
                    onOpenPrivacy = { navController.navigate("privacy") },
                )
            }
            composable("privacy") {
                PrivacyPolicyScreen(onBack = { navController.popBackStack() })
            }
        }
    }

    // Shown once a conversion has gone on past the grace period.
    if (showConverting) {
        // The empty dismiss handler and missing buttons mean neither back nor an outside tap
        // closes this dialog; it goes away only when showConverting turns false.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text(stringResource(R.string.converting)) },
            text = { Text(stringResource(R.string.converting_file_msg)) },
        )
    }

    // Blocking modal while maintenance work runs (undismissable).
    if (showMaintenance) {
        // Like the conversion dialog, this can only disappear when maintenanceBusy turns false and
        // the effect above resets showMaintenance.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text(stringResource(R.string.maintenance_busy)) },
            text = { Text(stringResource(R.string.working_msg)) },
        )
    }
}
