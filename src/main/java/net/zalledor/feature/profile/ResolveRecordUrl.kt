package net.zalledor.feature.profile

/** Returns [url] unchanged when it starts with "http", else prefixed with [baseUrl]. */
private fun resolveRecordUrl(url: String, baseUrl: String): String =
    if (url.startsWith("http")) url else baseUrl + url
