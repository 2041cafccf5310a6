/*
 * Provides the manager screens' ward plumbing: a sheet listing wards to switch between, and a
 * wrapper that loads the ward list before showing a ward-scoped screen. A tap on a sheet row goes
 * through wardSwitcherRowClick, which collapses the shared expanded flag and then reports the
 * chosen ward id. WithWard branches on a three-way Load: a spinner while loading, a message with
 * retry on failure, and, when ready, it records any requested ward on the Oversight, resolves an
 * id from the list and renders content only if one comes back.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Oversight
import net.zalledor.shared.manager.Ward

/** Sheet content of the ward switcher: a heading and one tappable row per ward, the active one marked. */
@Composable
internal fun wardSwitcherSheet(
    strings: Strings,
    wards: List<Ward>,
    onSelect: (String) -> Unit,
    expanded: MutableState<Boolean>,
    activeId: String?,
) {
    Column(
        Modifier.verticalScroll(rememberScrollState())
            .padding(horizontal = T.S5)
            .padding(bottom = T.S6),
    ) {
        Text(strings[K.department], color = Ink.primary, style = TypeScale.heading)
        Spacer(Modifier.height(T.S3))
        // Rows follow list order; when activeId is null or matches no ward's id, no row gets the
        // accent tint or the check mark.
        for (ward in wards) {
            Row(
                Modifier.fillMaxWidth()
                    .heightIn(min = T.TapMin)
                    .clickable { wardSwitcherRowClick(onSelect, ward, expanded) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    NIcons.building,
                    null,
                    Modifier.size(18.dp),
                    tint = if (ward.id == activeId) Ink.accent else Ink.quiet,
                )
                Spacer(Modifier.width(T.S3))
                Text(
                    ward.name,
                    Modifier.weight(1f),
                    color = if (ward.id == activeId) Ink.accent else Ink.primary,
                    style = TypeScale.body,
                )
                if (ward.id == activeId) {
                    Icon(NIcons.check, null, Modifier.size(18.dp), tint = Ink.accent)
                }
            }
        }
    }
}

/**
 * Clears expanded before calling onSelect, so the sheet is already closed when the caller reacts;
 * the caller receives only the ward's id, never the Ward itself.
 */
internal fun wardSwitcherRowClick(onSelect: (String) -> Unit, ward: Ward, expanded: MutableState<Boolean>) {
    expanded.value = false
    onSelect(ward.id)
}

/** Loads the wards, resolves the one to show and hands it to [content]; otherwise shows the loading, failed or empty screen. */
@Composable
fun WithWard(
    o: Oversight,
    s: Strings,
    title: String,
    active: String?,
    content: @Composable (String, List<Ward>) -> Unit,
) {
    // Bumped to load the wards again.
    var version by remember { mutableIntStateOf(0) }
    // version is passed to rememberLoad, so each retry tap that increments it gives the load a new
    // input and o.wards() is fetched again.
    val load = rememberLoad(s, version, "wards") { o.wards() }
    when (load) {
        is Load.Ready -> {
            // Runs on every recomposition while the load is ready, always before resolve, so a
            // caller-supplied ward id reaches the Oversight before an id is picked from the list;
            // a null active skips the call entirely.
            if (active != null) {
                o.active = active
            }
            val id = o.resolve(load.value)
            // A null id means no ward could be chosen, so the screen shows the no-wards text and
            // content is never called.
            if (id == null) {
                NScreen(title) { p ->
                    Text(
                        s[K.noWards],
                        Modifier.padding(p).padding(T.S5),
                        color = Ink.primary,
                        style = TypeScale.body,
                    )
                }
            } else {
                // key(id) ties content's remembered state to one ward, so switching from one ward
                // id to another discards the old state instead of reusing it.
                key(id) { content(id, load.value) }
            }
        }
        is Load.Failed -> NScreen(title) { p ->
            Column(Modifier.padding(p).padding(T.S5)) {
                // The failure message is shown as given, in the quiet colour, above the retry
                // button.
                Text(load.text, color = Ink.quiet, style = TypeScale.body)
                Spacer(Modifier.height(T.S3))
                TextButton(onClick = { version++ }) {
                    Text(s[K.retry], color = Ink.accent, style = TypeScale.body)
                }
            }
        }
        // Loading is matched as a plain value rather than with is, so it is a single object case
        // of Load.
        Load.Loading -> NScreen(title) { p ->
            Box(Modifier.fillMaxSize().padding(p), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Ink.accent)
            }
        }
    }
}
