/*
 * Names three outcomes, DELETE, REVEAL and RESET, with no behaviour attached.
 */
package com.calletor.klipsilo.ui.components

enum class SwipeDeleteEnd { DELETE, REVEAL, RESET }
