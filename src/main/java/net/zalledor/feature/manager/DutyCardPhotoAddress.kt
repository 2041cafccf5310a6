/*
 * Wraps the desk's photo lookup as a plain key-to-address function.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.HeadDesk

internal fun dutyCardPhotoAddress(desk: HeadDesk): (String) -> String =
    { key: String -> desk.photoAddress(key) }
