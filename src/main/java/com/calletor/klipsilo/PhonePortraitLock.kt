package com.calletor.klipsilo

import android.app.Activity
import android.content.pm.ActivityInfo

/** Locks a phone (smallest width below 600dp) to portrait; a tablet turns freely. */
fun Activity.applyPhonePortraitLock() {
    requestedOrientation = if (resources.configuration.smallestScreenWidthDp < 600) {
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    } else {
        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
