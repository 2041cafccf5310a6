/*
 * The nurse's Home: the next shift, her shift team with its handover, who is on duty now and next
 * in the ward, and what is for her to see or do (a changed schedule, urgent items). One HomeView
 * from HomeFeed.view fills the list, and every resume reads it again. The lead of the shift writes
 * the handover in a sheet, saved through saveHandover, and sees it back in the team card.
 */
package net.zalledor.feature.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.launch
import net.zalledor.design.EmptyState
import net.zalledor.design.ErrorLine
import net.zalledor.design.Eyebrow
import net.zalledor.design.Ink
import net.zalledor.design.LocalToast
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NField
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.NSheet
import net.zalledor.design.PersonAvatar
import net.zalledor.design.PrimaryButton
import net.zalledor.design.ShiftChip
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.feature.messaging.rememberBitmap
import net.zalledor.shared.home.DutyCard
import net.zalledor.shared.home.HomeFeed
import net.zalledor.shared.home.HomeRow
import net.zalledor.shared.home.HomeView
import net.zalledor.shared.home.PersonLine
import net.zalledor.shared.home.RowIcon
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/** The nurse's Home, with the caller's [bell] in the bar; [open] follows a route. */
@Composable
fun HomeScreen(feed: HomeFeed, s: Strings, bell: @Composable () -> Unit, open: (String) -> Unit) {
    // Bumped on every resume and after a saved handover; each bump reads Home again.
    var count by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { count += 1 }
    // Never equal: a read that changed only the handover (held by the feed) still redraws the list.
    var view by remember { mutableStateOf<HomeView?>(null, neverEqualPolicy()) }
    LaunchedEffect(count) { view = feed.view() }
    var writing by remember { mutableStateOf(false) }

    NScreen(title = s[K.navHome], actions = { bell() }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = T.gutter, vertical = T.s4),
            verticalArrangement = Arrangement.spacedBy(T.s3),
        ) {
            val v = view
            when {
                v == null -> {
                    item(content = ComposableSingletonsHomeScreen.loadingSkeletonTall)
                    item(content = ComposableSingletonsHomeScreen.loadingSkeletonShort)
                }
                v.forbidden -> item { EmptyState(s[K.forbiddenTitle], s[K.forbiddenBody], icon = NIcons.lock) }
                v.nothing -> item { EmptyState(s[K.nurseHomeNothing], calm = true, icon = NIcons.checkCircle) }
                else -> homeItems(v, feed, s, open) { writing = true }
            }
        }
    }
    if (writing) HandoverSheet(feed, s, { writing = false }) { count += 1 }
}

/** The zones of a loaded Home, each with its own empty text or error. */
private fun LazyListScope.homeItems(v: HomeView, feed: HomeFeed, s: Strings, open: (String) -> Unit, write: () -> Unit) {
    item { Eyebrow(s[K.nextShift]) }
    item {
        val next = v.nextShift
        when {
            next != null -> NCard(onClick = next.route?.let { r -> { open(r) } }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ShiftChip(next.code)
                    Spacer(Modifier.width(T.s3))
                    Column(Modifier.weight(1f)) {
                        Text(next.title, style = TypeScale.label, color = Ink.primary)
                        next.time?.let { LtrText(it, TypeScale.caption, Ink.secondary) }
                    }
                    next.leadMark?.let { StatusChip(it, Ink.warn) }
                }
            }
            v.nextShiftError != null -> ErrorLine(v.nextShiftError!!)
            else -> Text(s[K.noUpcomingShifts], style = TypeScale.body, color = Ink.secondary)
        }
    }
    v.team?.let { team -> item { TeamCard(team, feed.handoverOut, feed, s, open, write) } }
    v.teamError?.let { item { ErrorLine(it) } }
    item { DutyBlock(s[K.homeHeadNow], v.now, s[K.homeHeadNoneNow], s) }
    item { DutyBlock(s[K.homeHeadNext], v.next, s[K.homeHeadNoneNext], s) }
    v.dutyError?.let { item { ErrorLine(it) } }
    item { Eyebrow(s[K.nurseHomeForYou]) }
    v.changed?.let { row -> item { RowView(row, open) } }
    items(v.rows, key = { it.key }, contentType = HomeItemsDefaultKey) { RowView(it, open) }
    listOfNotNull(v.changesError, v.urgentError).forEach { item { ErrorLine(it) } }
    if (!v.showForYou && v.urgentError == null) item { Text(s[K.nurseHomeNothing], style = TypeScale.body, color = Ink.secondary) }
}

/** The caller's shift and who works it; its lead writes the handover ([note]), the others read it. */
@Composable
private fun TeamCard(team: DutyCard, note: String?, feed: HomeFeed, s: Strings, open: (String) -> Unit, write: () -> Unit) {
    NCard(onClick = feed.groupRoute?.let { r -> { open(r) } }) {
        Eyebrow(s[K.nurseHomeGroup])
        Spacer(Modifier.height(T.s2))
        DutyLines(team, s)
        note?.let {
            Spacer(Modifier.height(T.s3))
            Text(it, style = TypeScale.body, color = Ink.primary)
        }
        Spacer(Modifier.height(T.s3))
        if (feed.canWriteHandover) {
            TonalButton(onClick = write) { Text(s[K.onDutyHandoverWrite], style = TypeScale.label) }
        } else {
            Text(s[K.nurseHomeHandoverLeadOnly], style = TypeScale.caption, color = Ink.secondary)
        }
    }
}

/** One duty side of the ward under its [title], or [none] when nobody works it. */
@Composable
private fun DutyBlock(title: String, card: DutyCard?, none: String, s: Strings) {
    NCard {
        Eyebrow(title)
        Spacer(Modifier.height(T.s2))
        if (card == null) Text(none, style = TypeScale.body, color = Ink.secondary) else DutyLines(card, s)
    }
}

@Composable
private fun DutyLines(card: DutyCard, s: Strings) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ShiftChip(card.code)
        Spacer(Modifier.width(T.s3))
        card.time?.let { LtrText(it, TypeScale.caption, Ink.secondary) }
    }
    if (card.people.isEmpty()) Text(s[K.onDutyEmpty], style = TypeScale.body, color = Ink.secondary)
    card.people.forEach { PersonRow(it) }
}

/** A person with their photo, when there is one, over the drawn avatar. */
@Composable
private fun PersonRow(p: PersonLine) {
    Row(Modifier.fillMaxWidth().padding(vertical = T.s2), verticalAlignment = Alignment.CenterVertically) {
        PersonAvatar(null, 32.dp, photo = p.photo?.let { url ->
            {
                rememberBitmap(url, personUrlSource(url))?.let {
                    Image(it.asImageBitmap(), null, Modifier.size(32.dp), contentScale = ContentScale.Crop)
                }
            }
        } ?: ComposableSingletonsHomeScreen.emptyComposable)
        Spacer(Modifier.width(T.s3))
        Column(Modifier.weight(1f)) {
            Text(p.name, style = TypeScale.body, color = if (p.isMe) Ink.accent else Ink.primary)
            p.detail?.let { Text(it, style = TypeScale.caption, color = if (p.lead) Ink.warn else Ink.secondary) }
        }
        if (p.lead) Icon(NIcons.star, null, Modifier.size(18.dp), tint = Ink.warn)
    }
}

/** One row of "for you": a changed schedule or an urgent item, opening its route. */
@Composable
private fun RowView(row: HomeRow, open: (String) -> Unit) {
    NCard(startRule = if (row.needsYou) Ink.warn else null, onClick = row.route?.let { r -> { open(r) } }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(iconOf(row.icon), null, Modifier.size(20.dp), tint = Ink.primary)
            Spacer(Modifier.width(T.s3))
            Column(Modifier.weight(1f)) {
                Text(row.title, style = TypeScale.label, color = Ink.primary)
                if (row.sub.isNotEmpty()) Text(row.sub, style = TypeScale.caption, color = Ink.secondary)
                row.clock?.let { LtrText(it, TypeScale.caption, Ink.quiet) }
            }
            if (row.route != null) Icon(NIcons.next, null, Modifier.size(18.dp), tint = Ink.secondary)
        }
    }
}

private fun iconOf(icon: RowIcon) = when (icon) {
    RowIcon.Swap -> NIcons.swap
    RowIcon.Coverage -> NIcons.people
    RowIcon.Leave -> NIcons.date
    RowIcon.Requests -> NIcons.mail
    RowIcon.Roster -> NIcons.schedule
}

/** The handover sheet: starts from what was written, and closes once the note is saved. */
@Composable
private fun HandoverSheet(feed: HomeFeed, s: Strings, onDismiss: () -> Unit, saved: () -> Unit) {
    val text = remember { mutableStateOf(feed.handoverOut.orEmpty()) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val toast = LocalToast.current
    NSheet(onDismiss) {
        Column(Modifier.padding(horizontal = T.s5).padding(bottom = T.s6)) {
            Text(s[K.onDutyHandoverWrite], style = TypeScale.heading, color = Ink.primary)
            Spacer(Modifier.height(T.s3))
            NField(s[K.onDutyHandoverWrite], text.value, { text.value = it }, placeholder = s[K.onDutyHandoverHint], minLines = 4)
            Spacer(Modifier.height(T.s4))
            PrimaryButton(s[K.save], busy.value, {
                busy.value = true
                scope.launch { saveHandover(feed, toast, onDismiss, saved, text, busy) }
            })
        }
    }
}
