/*
 * Shows one attached document full-screen, with its name, a size caption, and either the decoded
 * image or a card saying there is no in-app preview. The image is decoded once per document, in
 * two passes: the first reads only the dimensions, and the second decodes at a reduced sample
 * size. Any failure along the way leads to the fallback card.
 */
package net.zalledor.feature.requests

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Document

/**
 * A full-screen document preview. Title = the file name; image types are
 * decoded through the platform's native decoder, anything else (or an image
 * that fails to decode) shows the "no in-app preview" line.
 */
@Composable
fun DocumentPreview(d: Document, s: Strings) {
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(start = T.s5, top = T.s4, end = T.s5, bottom = T.s8),
    ) {
        Text(d.name, style = TypeScale.heading, color = Ink.primary)
        Spacer(Modifier.height(T.s1))
        LtrText(d.sizeLabel(s), style = TypeScale.caption, color = Ink.secondary)
        Spacer(Modifier.height(T.s5))
        // Keyed on d, so the two-pass decode reruns only when a different document is shown, not
        // on every recomposition; runCatching turns any exception thrown during decoding into
        // null, which sends the UI to the fallback card.
        val bitmap = remember(d) {
            if (d.isImage()) runCatching {
                // With inJustDecodeBounds set, only outHeight and outWidth are filled and no
                // pixels are allocated, so the sample size is picked before paying for a full
                // decode.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(d.bytes, 0, d.bytes.size, bounds)
                // Downsample by powers of two while the next halving still stays at least 1440 px tall.
                var sampleSize = 1
                // Example: outHeight 6000 gives 6000/2 = 3000 (so 2), then 6000/4 = 1500 (so 4),
                // then 6000/8 = 750 stops, leaving sampleSize 4 and about 1500 px of height; any
                // height under 2880 keeps sampleSize 1.
                while (bounds.outHeight / (sampleSize * 2) >= 1440) {
                    sampleSize *= 2
                }
                // A null result from unreadable bytes is carried through by the safe call, so it
                // ends up as a null bitmap rather than an error.
                BitmapFactory.decodeByteArray(
                    d.bytes, 0, d.bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = sampleSize },
                )?.asImageBitmap()
            }.getOrNull() else null
        }
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = d.name,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 480.dp)
                    .clip(RoundedCornerShape(T.r)),
            )
        } else {
            NCard {
                Row(verticalAlignment = Alignment.Top) {
                    Icon(NIcons.document, null, Modifier.size(20.dp), tint = Ink.quiet)
                    Spacer(Modifier.width(T.s3))
                    Text(
                        s.get(K.leaveAttachmentNoPreview),
                        style = TypeScale.body, color = Ink.primary,
                    )
                }
            }
        }
    }
}
