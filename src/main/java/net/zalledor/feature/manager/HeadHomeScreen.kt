/*
 * Renders the head's home screen: an NScreen titled with the localized home label, with the
 * caller's bell in its action slot and a full-size, vertically scrolling column inside the padding
 * NScreen supplies. State is kept with remember, so it lasts across recompositions but starts over
 * when the screen leaves composition.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import net.zalledor.design.NScreen
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadDesk

/**
 * 头部主页:[bell] 放在标题栏操作区,内容区按 [desk] 的部门展示。
 */
@Composable
fun HeadHomeScreen(
    desk: HeadDesk,
    s: Strings,
    bell: @Composable () -> Unit,
    open: (String) -> Unit,
) {
    // Not remembered, so it is read again from desk on every recomposition.
    val dept = desk.dept
    // 每次 ON_RESUME 加一。
    var count by remember { mutableIntStateOf(0) }
    var agreeDismissed by remember { mutableStateOf(false) }
    // Also fires when the observer is added to an already resumed lifecycle, so count reaches 1
    // once the screen is first shown.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        count += 1
    }

    // The padding is applied before verticalScroll, so the insets stay outside the scrolling area
    // instead of scrolling with the content.
    NScreen(
        title = s.get(K.navHome),
        actions = { bell() },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
        ) {
        }
    }
}
