/*
 * Backs a head's duty-card screen. Small wrappers read a text state, set the chosen duty member
 * and start a duty submission on a coroutine scope. A collapsible list shows handover history, and
 * Photo draws a person avatar with a photo over it once the photo loads. Submission runs in a
 * coroutine and hands the toaster and the done callback on to submitDuty.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.PersonAvatar
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.feature.messaging.rememberBitmap
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.DutyMember
import net.zalledor.shared.manager.HandoverVersion
import net.zalledor.shared.manager.HeadDesk
import net.zalledor.shared.manager.HeadDutyCard

private fun dutyCardViewValue(state: MutableState<String>): String = state.value

/**
 * Passes the chosen member on to dutyCardViewSetMember, with the member and state in reverse
 * order.
 */
private fun dutyCardViewSelect(member: DutyMember, state: MutableState<DutyMember>) { dutyCardViewSetMember(state, member) }

private fun dutyCardViewSubmit(
    scope: CoroutineScope,
    desk: HeadDesk,
    card: HeadDutyCard,
    member: DutyMember,
    toaster: Toaster,
    onDoneRef: () -> Unit,
    reason: String,
) {
    // The launched job is not returned, so it ends only when it completes or when the scope is
    // cancelled.
    scope.launch {
        submitDuty(desk, card, member, reason, toaster, onDoneRef)
    }
}

@Composable private fun HandoverHistory(strings: Strings, list: List<HandoverVersion>) {
    // Starts collapsed on each new composition, so the history closes again if this leaves the
    // screen.
    var expanded by remember { mutableStateOf(false) }
    // heightIn keeps the tap target at least T.tapMin tall, and each tap flips the expanded flag.
    Text(strings.get(K.onDutyHandoverHistory), Modifier.heightIn(min = T.tapMin).clickable(role = Role.Button) { expanded = !expanded }.padding(vertical = T.s3), color = Ink.accent, style = TypeScale.label)
    if (expanded) list.forEach { v ->
        Column(Modifier.padding(bottom = T.s3), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(v.author, color = Ink.secondary, style = TypeScale.caption)
            // A version with no stamp shows only its author and body.
            v.stamp?.let { stamp -> LtrText(stamp, style = TypeScale.caption, color = Ink.secondary) }
            Spacer(Modifier.height(T.s1))
            Text(v.body, color = Ink.primary, style = TypeScale.body)
        }
    }
}

/** Avatar for a person that shows the photo at [url], resolved through [address], once it has loaded. */
@Composable fun Photo(url: String?, name: String, size: Dp, address: (String) -> String, gender: String? = null) {
    PersonAvatar(gender, size) {
        // Only load when a photo URL is present.
        if (!url.isNullOrEmpty()) {
            // Keyed on address and url, so the suspend loader is rebuilt only when one of them
            // changes.
            val load = remember(address, url) { suspend { address(url) } }
            // Until the bitmap is ready (null), only the avatar drawn by PersonAvatar shows.
            rememberBitmap(url, load)?.let {
                // Crop fills the size square and trims whatever overflows.
                Image(it.asImageBitmap(), null, Modifier.size(size), contentScale = ContentScale.Crop)
            }
        }
    }
}
