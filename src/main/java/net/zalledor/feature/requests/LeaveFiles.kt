/*
 * The files attached to a request, one card each: its name and kind, a lock where the viewer may
 * not open it. A tap on an open one fetches its link through [link] and opens it (openLeaveFile);
 * one file opens at a time.
 */
package net.zalledor.feature.requests

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.LocalToast
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.FileRef

/** A request's attachments; [link] answers a file id with its (url, failure). */
@Composable
fun LeaveFiles(files: List<FileRef>, s: Strings, link: suspend (String) -> Pair<String?, String?>) {
    val opening = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    val context = LocalContext.current
    Column {
        for (f in files) NCard(Modifier.padding(vertical = T.s1), onClick = if (f.open && opening.value == null) {
            {
                opening.value = f.id
                scope.launch { openLeaveFile(link, f, toaster, opening, context, s) }
            }
        } else null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(if (f.image) NIcons.image else NIcons.document, null, tint = Ink.accent)
                Spacer(Modifier.width(T.s3))
                Column(Modifier.weight(1f)) {
                    Text(f.name, style = TypeScale.label, color = Ink.primary)
                    Text(f.label(s), style = TypeScale.caption, color = Ink.secondary)
                }
                if (!f.open) Icon(NIcons.lock, s[K.leaveAttachmentRestricted], tint = Ink.quiet)
            }
        }
    }
}
