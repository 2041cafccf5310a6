/*
 * The app's root: the theme and the one Toaster, the session's boot, and the gate that follows
 * Session.state. Login shows the welcome tour once, then the sign-in door, the password step and
 * the code step; Onboarding shows the screen of the account's stage; NoAccess the no-access
 * screen; Home the admin shell for platform admins, the use-the-website notice for a person the
 * app has no shell for, else SignedIn. Links a gate screen opens (privacy, close account) stand
 * on the gate's own stack of routes, which back pops.
 */
package net.zalledor.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.launch
import net.zalledor.design.EmptyState
import net.zalledor.design.LocalToast
import net.zalledor.design.LocalToastFloors
import net.zalledor.design.PrimaryButton
import net.zalledor.design.Toaster
import net.zalledor.design.ZalledorTheme
import net.zalledor.feature.auth.BoundaryScreen
import net.zalledor.feature.auth.CodeStepScreen
import net.zalledor.feature.auth.NoAccessScreen
import net.zalledor.feature.auth.PasswordScreen
import net.zalledor.feature.auth.SignInDoorScreen
import net.zalledor.feature.auth.UseWebsiteScreen
import net.zalledor.feature.auth.WelcomeScreen
import net.zalledor.feature.onboarding.OnboardingScreen
import net.zalledor.feature.profile.CloseAccountScreen
import net.zalledor.feature.profile.LegalScreen
import net.zalledor.shared.admin.Ops
import net.zalledor.shared.auth.Destination
import net.zalledor.shared.auth.SignIn
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ManagerShell
import net.zalledor.shared.profile.Profile

@Composable
fun ZalledorRoot(app: ZalledorApplication) {
    val s = Strings.of(app.lang)
    ZalledorTheme(app.lang, app.look) {
        val host = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()
        val toaster = remember { Toaster(host, scope) }
        val floors = remember { mutableStateMapOf<Any, Float>() }
        CompositionLocalProvider(LocalToast provides toaster, LocalToastFloors provides floors) {
            Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                Gate(app, s)
                // Above the bars at the bottom (the tab bar, a chat's composer), so a toast never takes their taps.
                val floor = with(LocalDensity.current) { (floors.values.maxOrNull() ?: 0f).toDp() }
                SnackbarHost(host, Modifier.align(Alignment.BottomCenter).padding(bottom = floor))
            }
        }
    }
}

/** The screen for the session's state, or the route a gate screen opened on top of it. */
@Composable
private fun Gate(app: ZalledorApplication, s: Strings) {
    val session = app.session
    val state by session.state.collectAsState()
    val scope = rememberCoroutineScope()
    val gate = remember(state.destination) { mutableStateListOf<String>() }
    LaunchedEffect(session) { bootSessionA(session) }
    val signOut: () -> Unit = { scope.launch { signOutSession(session) } }
    val close: () -> Unit = { gate.add("/profile/close") }
    val privacy: () -> Unit = { gate.add("/legal/privacy") }
    BackHandler(gate.isNotEmpty()) { gate.removeAt(gate.lastIndex) }
    val principal = state.principal
    when {
        gate.isNotEmpty() -> GateRoute(app, gate, s)
        state.busy -> Box(Modifier.fillMaxSize())
        // Offline at boot: the stored session stays, and the person retries.
        state.failed -> EmptyState(s[K.errorNetwork], action = {
            PrimaryButton(s[K.refresh], onClick = { scope.launch { bootSessionB(session) } })
        })
        state.destination == Destination.Login -> SignInGate(app, s, privacy)
        state.destination == Destination.Onboarding -> OnboardingScreen(session, s, state, signOut, close, privacy)
        state.destination == Destination.NoAccess || principal == null ->
            NoAccessScreen(s, { scope.launch { bootSessionB(session) } }, signOut, close, privacy)
        Ops.tabs(principal).isNotEmpty() -> AdminSignedIn(app, s, principal)
        principal.employeeId == null && !ManagerShell.opens(principal) -> UseWebsiteScreen(s, signOut, close, privacy)
        else -> SignedIn(app, s, principal)
    }
}

/**
 * A route a gate screen opened (the privacy policy, closing the account), with the profile's
 * screens; back returns to the gate, and a link between legal pages stands on the same stack.
 */
@Composable
private fun GateRoute(app: ZalledorApplication, gate: SnapshotStateList<String>, s: Strings) {
    val back = { gate.removeAt(gate.lastIndex); Unit }
    val path = gate.last().substringBefore('?')
    when {
        path == "/profile/close" -> CloseAccountScreen(remember(s) { Profile(app.session, s) }, s, back)
        path.startsWith("/legal/") -> LegalScreen(path.substringAfterLast('/'), s, { gate.add(it) }, back)
        else -> BoundaryScreen(s, forbidden = false, canGoBack = true, onBack = back, onHome = { gate.clear() })
    }
}

/** Signed out: the welcome tour on the first run, then the sign-in steps. */
@Composable
private fun SignInGate(app: ZalledorApplication, s: Strings, privacy: () -> Unit) {
    var welcomed by remember { mutableStateOf(app.store.read(WELCOMED) != null) }
    val context = LocalContext.current
    val signIn = remember(s) { SignIn(app.session, s, context.getString(net.zalledor.android.R.string.google_web_client_id)) }
    // The step: "door", "password", or the code step for an email (and a password's challenge).
    var step by remember { mutableStateOf("door") }
    var email by remember { mutableStateOf("") }
    var challenge by remember { mutableStateOf<String?>(null) }
    val toCode = { mail: String, token: String ->
        email = mail
        challenge = token.ifEmpty { null }
        step = "code"
    }
    BackHandler(step != "door") { step = "door" }
    when {
        !welcomed -> WelcomeScreen(s, replay = false) {
            app.store.write(WELCOMED, "1")
            welcomed = true
        }
        step == "password" -> PasswordScreen(s, signIn, email, toCode) { step = "door" }
        step == "code" -> CodeStepScreen(signIn, s, email, challenge, onUsePassword = { step = "password" }) { step = "door" }
        else -> SignInDoorScreen(signIn, s, privacy, onPassword = { step = "password" }, onChallenge = toCode)
    }
}

/** Store key: the welcome tour was seen on this device. */
private const val WELCOMED = "app.welcomed"
