/*
 * Renders one square cell of the shared media grid for the item at a given index. Image items are
 * loaded through rememberBitmap with a SharedItemFileLoader and drawn cropped to fill the cell;
 * every other kind shows a centred play icon on the surface-variant background. A tap runs an
 * OpenSharedItemAction built from the item, the load state and the playing and viewing states, and
 * SharedItemSemantics supplies the cell's semantics.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.semantics
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.SharedItem

private class SharedMediaGridItem(
    private val items: List<SharedItem>,
    private val st: Load<List<SharedItem>>,
    private val playing: MutableState<SharedItem?>,
    private val viewing: MutableState<SharedItem?>,
    private val messaging: Messaging,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // index is the grid index and must lie within items, or the lookup throws.
        val item: SharedItem = items[index]
        Box(
            modifier = Modifier
                .aspectRatio(1f)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(onClick = remember(item, st) { OpenSharedItemAction(item, st, playing, viewing) })
                .semantics(properties = remember(item) { SharedItemSemantics(item) }),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only the exact kind string "image" gets a thumbnail; any other value falls through
            // to the play icon.
            if (item.kind == "image") {
                // Until rememberBitmap returns non-null, nothing is drawn and the background shows
                // through.
                rememberBitmap(item.fileId, remember(messaging, item) { SharedItemFileLoader(messaging, item) })
                    ?.let {
                        Image(
                            bitmap = it.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
            } else {
                Icon(
                    NIcons.play,
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.Center),
                    tint = Ink.secondary,
                )
            }
        }
    }
}
