package com.calletor.klipsilo.ui.screen

// Content type for lazy list items: the same null type for every item.
object NullContentType : (Any) -> Any? {
    /**
     * Stateless singleton, so one shared instance serves every caller.
     */
    override fun invoke(item: Any): Any? = null
}
