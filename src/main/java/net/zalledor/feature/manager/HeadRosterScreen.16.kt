/*
 * Renders a ranked list of roster rows that can be reordered by dragging, where each row has two
 * lead toggles, and routes every edit into one shared save routine. LeadsSheetContent turns a move
 * or a toggle into a leadsSheetSave call. That call carries a HeadRoster action bound to the
 * token, plus the shared working flag, the canLeadFor map and the saveRevision counter. RankList
 * holds only transient drag state and reports moves and toggles upward. While working is true, the
 * drag handles lose their gesture and all toggles are disabled, so no second edit can start during
 * a save.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import net.zalledor.design.KitColors
import net.zalledor.design.NCard
import net.zalledor.design.NDisclosure
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.Toggle
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.RankRow

/**
 * The three callbacks are remembered against roster, token, scope, toaster and onSaved, so
 * RankList gets the same lambdas across recompositions unless one of those changes.
 */
@Composable
private fun LeadsSheetContent(
    strings: Strings,
    rows: List<RankRow>,
    scope: CoroutineScope,
    toaster: Toaster,
    onSaved: () -> Unit,
    roster: HeadRoster,
    token: String,
    working: MutableState<Boolean>,
    canLeadFor: MutableState<Map<Int, Boolean>>,
    saveRevision: MutableIntState,
) {
    // This value is read once per composition, and it gates both dragging and the toggles further
    // down.
    val busy = working.value

    // 重排：拖放后算出新 order，发给后端
    val onReorder: (Int, Int) -> Unit = remember(roster, rows, token, scope, toaster, onSaved) {
        { from, to ->
            val reordered = roster.moved(rows, from, to)
            // Reorders are the only edit sent with an optimistic list: roster.moved computes the
            // new order locally from rows, from and to, alongside the roster.move action, while
            // the toggle callbacks pass null.
            leadsSheetSave(scope, saving = working, canLeadFor = canLeadFor, toaster = toaster, onSaved = onSaved, saveRevision = saveRevision, optimistic = reordered, action = { roster.move(token, rows, from, to) })
        }
    }

    // 能带队开关
    val onCanLead: (RankRow, Boolean) -> Unit = remember(roster, token, scope, toaster, onSaved) {
        { row, lead ->
            leadsSheetSave(scope, saving = working, canLeadFor = canLeadFor, toaster = toaster, onSaved = onSaved, saveRevision = saveRevision, optimistic = null, action = { roster.setCanLead(token, row, lead) })
        }
    }

    // 官方带队开关
    val onOfficial: (RankRow, Boolean) -> Unit = remember(roster, token, scope, toaster, onSaved) {
        { row, official ->
            leadsSheetSave(scope, saving = working, canLeadFor = canLeadFor, toaster = toaster, onSaved = onSaved, saveRevision = saveRevision, optimistic = null, action = { roster.setOfficialLeader(token, row, official) })
        }
    }
    RankList(
        s = strings,
        rows = rows,
        busy = busy,
        onMove = onReorder,
        onCanLead = onCanLead,
        onOfficial = onOfficial,
    )
}

// 纵向排名列表：按住拖把拖动条目来重排。
@Composable
private fun RankList(
    s: Strings,
    rows: List<RankRow>,
    busy: Boolean,
    onMove: (fromIndex: Int, toIndex: Int) -> Unit,
    onCanLead: (RankRow, Boolean) -> Unit,
    onOfficial: (RankRow, Boolean) -> Unit,
) {
    // 哪一行正在拖动 + 它跟手指的整数像素偏移。
    var activeSlot by remember { mutableStateOf<Int?>(null) }
    // dragOffset is the rounded pixel form of accumulatedDrag, and it is applied only as the
    // active row's vertical offset.
    var dragOffset by remember { mutableIntStateOf(0) }
    // accumulatedDrag holds the vertical drag left over since the last swap, in pixels; it goes
    // negative for upward drags.
    var accumulatedDrag by remember { mutableFloatStateOf(0f) }
    // rowStridePx starts at 1 so the division in onDrag stays finite before any row has been
    // measured.
    var rowStridePx by remember { mutableFloatStateOf(1f) }

    Column(verticalArrangement = Arrangement.spacedBy(T.S2)) {
        rows.forEachIndexed { index, row ->
            val isActive = activeSlot == index
            // Every row writes its own height into the one shared rowStridePx, so the last row
            // measured sets the swap distance; the active row is also indented by T.S2.
            val rowModifier =
                Modifier.then(if (isActive) Modifier.padding(start = T.S2) else Modifier)
                    .onSizeChanged { size ->
                        rowStridePx = size.height.toFloat().coerceAtLeast(1f)
                    }
            NCard(
                modifier = rowModifier,
            ) {
                val dragModifier = if (!busy) {
                        // The gesture is keyed on rows, so the detector restarts with fresh index
                        // and list captures whenever the rows list changes.
                        Modifier.pointerInput(rows) {
                            // 拖动一段距离即开始，无需长按。
                            try {
                            detectDragGestures(
                                onDragStart = {
                                    activeSlot = index
                                    dragOffset = 0
                                    accumulatedDrag = 0f
                                },
                                onDrag = { change, dragAmount ->
                                    change.consume()
                                    accumulatedDrag += dragAmount.y
                                    dragOffset = accumulatedDrag.roundToInt()
                                    // 手指跨过多少"行距"就换过去多少位。
                                    val delta = (accumulatedDrag / rowStridePx).roundToInt()
                                    if (delta != 0) {
                                        // activeSlot follows the dragged row's current position
                                        // after earlier swaps; index is only the fallback when no
                                        // slot is set.
                                        val from = activeSlot ?: index
                                        // Example: with a stride of 80 px, an accumulated 130 px
                                        // gives 1.625, which rounds to a delta of 2. From slot 3
                                        // that targets slot 5, and the clamp to lastIndex keeps a
                                        // drag past the end on the last row.
                                        val to = (from + delta).coerceIn(0, rows.lastIndex)
                                        // At an edge the clamp can make to equal from; then
                                        // nothing is sent and accumulatedDrag keeps growing, so
                                        // the row simply follows the finger.
                                        if (to != from) {
                                            onMove(from, to)
                                            // Because roundToInt rounds half up, a downward swap
                                            // fires as soon as the finger passes half a stride,
                                            // for example 40 of 80 px.
                                            activeSlot = to
                                            // 换位后扣掉已换过的行距，偏移以新位置为基准。
                                            accumulatedDrag -= (to - from) * rowStridePx
                                            // Continuing the example, 130 − 2 × 80 leaves −30, so
                                            // the row is drawn 30 px above its new slot instead of
                                            // jumping.
                                            dragOffset = accumulatedDrag.roundToInt()
                                        }
                                    }
                                },
                                onDragEnd = {
                                    activeSlot = null
                                    dragOffset = 0
                                    accumulatedDrag = 0f
                                },
                                onDragCancel = {
                                    activeSlot = null
                                    dragOffset = 0
                                    accumulatedDrag = 0f
                                },
                            )
                            } finally {
                                activeSlot = null
                                dragOffset = 0
                                accumulatedDrag = 0f
                            }
                        }
                    } else Modifier
                // The offset shifts only the drawn content of the active row; the row keeps its
                // place in the Column until onMove changes rows.
                Row(
                    modifier = if (isActive) Modifier.offset { IntOffset(0, dragOffset) } else Modifier,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 拖把：细灰"≡"，作为拖动的命中区。
                    Text(
                        text = "≡",
                        style = MaterialTheme.typography.titleMedium,
                        color = KitColors.textMuted,
                        modifier = Modifier.padding(end = T.S2).then(dragModifier),
                    )
                    Column(modifier = Modifier.weight(1f).padding(end = T.S2)) {
                        // Rank numbers are 1-based from the list position, and the manual tag
                        // string is appended only when row.manual is true.
                        Text(
                            text = "${index + 1}. ${row.name}${if (row.manual) s.mgrRankCurrentTag else ""}",
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // Each species is mapped through wbSpecies, and the results are joined
                        // with " / ".
                        Text(
                            text = row.species.map { wbSpecies(s, it) }.joinToString(" / "),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.secondary,
                        )
                        // 点开看技能/经验。
                        NDisclosure(s.mgrRosterDetailLabel) {
                            Column(verticalArrangement = Arrangement.spacedBy(T.S1)) {
                                // An empty skills list shows the no-skills label instead of an
                                // empty column.
                                if (row.skills.isEmpty()) {
                                    Text(s.mgrRosterDetailNoSkills, style = MaterialTheme.typography.labelSmall, color = KitColors.textMuted)
                                } else {
                                    // Each skill gets one line, and the parenthesised suffix is
                                    // added only when statsLost is true.
                                    row.skills.forEach { skill ->
                                        Text(
                                            text = "${wbSkillLabel(s, skill.skillType)} ${skill.defLabel} · 经验 ${skill.xp}${if (skill.statsLost) "（技能丢失/加成清零）" else ""}",
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // The first toggle reports canLead changes through onCanLead and is disabled
                    // while a save is busy; the second also depends on row.canLead.
                    Toggle(
                        checked = row.canLead,
                        onCheckedChange = { onCanLead(row, it) },
                        enabled = !busy,
                    )
                    // 没开能带队的人灰显。
                    Toggle(
                        checked = row.officialLeader,
                        onCheckedChange = { onOfficial(row, it) },
                        enabled = !busy && row.canLead,
                    )
                }
            }
        }
    }
}
