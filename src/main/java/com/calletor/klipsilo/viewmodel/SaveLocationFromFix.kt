/*
 * Saves a location fix through the repository as latitude and longitude.
 */
package com.calletor.klipsilo.viewmodel

import android.location.Location

/**
 * Only the two coordinates are passed on, so accuracy, altitude and time are dropped.
 */
suspend fun ClipboardViewModel.saveLocationFromFix(location: Location): Long =
    repository.saveLocation(location.latitude, location.longitude)
