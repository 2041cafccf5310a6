package net.zalledor.shared.requests

/** The data around a request form, fetched together. */
data class FormContext(
    val types: List<Choice>,
    val documentRules: Map<String, Pair<Boolean, Int?>>,
    val window: RosterWindow?,
    val idByCode: Map<String, String> = emptyMap(),
)
