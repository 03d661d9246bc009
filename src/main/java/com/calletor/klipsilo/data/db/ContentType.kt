package com.calletor.klipsilo.data.db

/** What a clip holds; stored by name in `clipboard_items.contentType`. */
enum class ContentType { TEXT, URL, IMAGE, PDF, FILE, LOCATION }
