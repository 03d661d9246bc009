/*
 * Bridges the callback-based geocoder API to a suspended coroutine, resuming it with the addresses
 * found, or with an empty list when the geocoder reports an error.
 */
package com.calletor.klipsilo.data.repository

import android.location.Address
import android.location.Geocoder
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class GeocodeResumeListener(
    private val cont: CancellableContinuation<List<Address>>,
) : Geocoder.GeocodeListener {
    override fun onGeocode(addresses: MutableList<Address>) {
        // The isActive check skips resuming a continuation that is already cancelled or completed.
        if (cont.isActive) cont.resume(addresses)
    }

    override fun onError(errorMessage: String?) {
        if (cont.isActive) cont.resume(emptyList())
    }
}
