package net.zalledor.shared.manager

/** Tone of a chip or card. */
enum class Tint { neutral, good, warn, bad }
