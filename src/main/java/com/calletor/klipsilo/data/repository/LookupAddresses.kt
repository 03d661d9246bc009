/*
 * Reverse-geocodes a coordinate to at most one address. From Android 13 (TIRAMISU) it suspends on
 * the callback API; on older versions it calls the deprecated blocking overload and turns a null
 * result into an empty list.
 */
package com.calletor.klipsilo.data.repository

import android.location.Address
import android.location.Geocoder
import android.os.Build
import kotlinx.coroutines.suspendCancellableCoroutine

// ─── Platform geocoder bridge (API 33 callback / legacy blocking) ───

internal suspend fun lookupAddresses(
    geocoder: Geocoder,
    latitude: Double,
    longitude: Double,
): List<Address> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // A geocoder error resumes with an empty list rather than throwing.
        suspendCancellableCoroutine { cont ->
            geocoder.getFromLocation(latitude, longitude, 1, GeocodeResumeListener(cont))
        }
    } else {
        @Suppress("DEPRECATION")
        geocoder.getFromLocation(latitude, longitude, 1) ?: emptyList()
    }
