/*
 * The categories a clip list can be narrowed to.
 */
package com.calletor.klipsilo.ui.screen

enum class ClipFilter {
    ALL, TEXT, URL, IMAGE, PDF, FILE, LOCATION, LOCKED
}
