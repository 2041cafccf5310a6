package net.zalledor.feature.messaging

/** Voice recording states. */
enum class RecState { Idle, Recording, Locked, Preview }
