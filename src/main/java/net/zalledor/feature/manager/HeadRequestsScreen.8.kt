/*
 * Renders the head request inbox and its parts: the screen takes its view model from Koin, follows
 * its state, and hands state and a remembered driver to the content composable, which does the
 * drawing. The decision row holds approve and reject buttons. Two nullable block reasons decide
 * which buttons are enabled and which caption is shown. The own-request notice is a caption with a
 * leading info icon.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import org.koin.compose.viewmodel.koinViewModel

/**
 * Head request inbox, where leads approve or reject requests.
 */
@Composable
fun HeadRequestsScreen(strings: Strings, onBack: () -> Unit) {
    val viewModel: HeadRequestsViewModel = koinViewModel()
    // collectAsState recomposes the screen on each new state value.
    val state by viewModel.state.collectAsState()
    val driver = rememberHeadRequestsDriver(strings, viewModel)
    HeadRequestsScreenContent(strings, state, driver, onBack)
}
