package net.zalledor.shared.requests

/** The tabs of the requests screen. */
enum class RequestTab { Leave, Swaps, Next }
