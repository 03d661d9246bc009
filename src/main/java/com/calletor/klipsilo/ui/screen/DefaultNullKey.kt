package com.calletor.klipsilo.ui.screen

// Default per-item lambda for lazy lists: yields no value for any item.
object DefaultNullKey : (Any) -> Any? {
    /**
     * Stateless singleton, so one shared instance serves every caller.
     */
    override fun invoke(p1: Any): Any? = null
}
