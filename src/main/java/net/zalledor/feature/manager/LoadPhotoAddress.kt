package net.zalledor.feature.manager

/** Resolves a photo key to a display address through the given resolver. */
internal suspend fun loadPhotoAddress(address: (String) -> String, key: String): String = address(key)
