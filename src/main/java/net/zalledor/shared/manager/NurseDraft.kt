package net.zalledor.shared.manager

/** One duty nurse under edit: [caps], [weeks] and an [error] to show, if any. */
data class NurseDraft(
    internal val caps: Map<String, Int>,
    internal val weeks: Map<String, Map<String, String>>,
    val error: String?,
)
