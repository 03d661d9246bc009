package com.calletor.klipsilo.ui.screen

/** What the user is dragging — an edge handle or the whole box */
internal enum class DragMode { RESIZE_LEFT, RESIZE_RIGHT, RESIZE_TOP, RESIZE_BOTTOM, MOVE }
