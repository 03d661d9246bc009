package com.calletor.klipsilo.viewmodel

import android.app.Application
import android.location.Location

import com.calletor.klipsilo.obtainCurrentLocation

/** Acquires the current location for the "Save location" action. */
suspend fun ClipboardViewModel.obtainAppLocation(app: Application): Location? =
    obtainCurrentLocation(app)
