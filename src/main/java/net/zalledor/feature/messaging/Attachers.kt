/*
 * Bundles the attachment-launching callbacks so they can be passed around as a single value.
 */
package net.zalledor.feature.messaging

class Attachers(
    val photos: () -> Unit,
    val camera: () -> Unit,
    val video: () -> Unit,
    val file: () -> Unit,
)
