package net.zalledor.feature.manager

import net.zalledor.shared.manager.HeadDesk

/** Resolves a photo key to a display address through the desk. */
internal fun substitutePhotoAddress(desk: HeadDesk): (String) -> String =
    { key -> desk.photoAddress(key) }
