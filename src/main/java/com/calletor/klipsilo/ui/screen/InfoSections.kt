package com.calletor.klipsilo.ui.screen

/** One tip card of [TipsScreen]: a title and its body text. */
data class Tip(val title: String, val body: String)

/** A group of tips under one header in [TipsScreen]. */
data class TipCategory(val title: String, val tips: List<Tip>)

/** One card of [WhyScreen]. */
data class WhySection(val title: String, val body: String)

/** One card of [UseCasesScreen]. */
data class UseCaseSection(val title: String, val body: String)
