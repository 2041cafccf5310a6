/*
 * Returns `url` unchanged when it starts with "http"; otherwise `url` is appended to `baseUrl`
 * with no separator added.
 */
package net.zalledor.feature.profile

internal suspend fun resolvePhotoUrl(
    url: String,
    baseUrl: String,
): String = if (url.startsWith("http")) url else baseUrl + url
