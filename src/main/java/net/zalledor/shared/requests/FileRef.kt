/*
 * Describes an attachment for display and picks its localized kind label from the medical flag
 * alone.
 */
package net.zalledor.shared.requests

import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/** A file attached to a request, as it is shown. */
data class FileRef(
    val id: String,
    /** The name a human reads. */
    val name: String,
    val medical: Boolean = false,
    val image: Boolean = false,
    val open: Boolean = true,
) {
    /** The localized label for the kind of attachment. */
    fun label(s: Strings): String =
        s.get(
            if (medical) {
                // The image and open flags never affect the label.
                K.leaveAttachmentMedical
            } else {
                // Used for every non-medical file, the default.
                K.leaveAttachmentSupporting
            }
        )
}
