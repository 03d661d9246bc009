package com.calletor.klipsilo.viewmodel

/** A pending undo: the [message] the undo snackbar shows until the delete is undone or expires. */
data class UndoOffer(val message: String)
