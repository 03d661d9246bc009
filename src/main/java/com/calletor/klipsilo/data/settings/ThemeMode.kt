package com.calletor.klipsilo.data.settings

/**
 * User-selectable color scheme override. [SYSTEM] follows the device-wide
 * light/dark setting, the other two force a scheme for the app only.
 */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
