package net.zalledor.shared.messaging

import kotlinx.coroutines.coroutineScope

/** Runs [block] in its own coroutine scope and returns its result. */
internal suspend fun detached(block: suspend () -> String): String = coroutineScope { block() }
