package net.zalledor.shared.messaging

/** A translated text with its direction and right-to-left flag. */
data class ChatTranslation(
    val direction: String,
    val text: String,
    val rtl: Boolean,
)
