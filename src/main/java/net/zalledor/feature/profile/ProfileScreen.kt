/*
 * The person's own page: the profile tab (and the manager's /m/profile). It shows the profile as
 * the hospital holds it (photo, name, role and ward, employee number, employment, credentials and
 * skills) and under it the settings rows. Rows whose page has a route of its own push it through
 * open (export, close account, legal pages); the other settings pages and the language and look
 * sheets open in place, and back returns to the list. Beside it, the pieces every settings page
 * shares: ProfilePage (the frame), Failed (a read that did not come in), Bullets, toneInk and
 * RemotePhoto (a photo drawn from its address).
 */
package net.zalledor.feature.profile

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.zalledor.design.FactRow
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.PersonAvatar
import net.zalledor.design.RowCard
import net.zalledor.design.SectionError
import net.zalledor.design.SectionHeader
import net.zalledor.design.SettingsRow
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.design.pageScroll
import net.zalledor.feature.auth.SignOutConfirm
import net.zalledor.feature.auth.WelcomeScreen
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.profile.Account
import net.zalledor.shared.profile.CredentialRow
import net.zalledor.shared.profile.Preferences
import net.zalledor.shared.profile.Profile
import net.zalledor.shared.profile.ProfileView
import net.zalledor.shared.profile.Support
import net.zalledor.shared.requests.Tone
import net.zalledor.shared.store.AppPrefs

/**
 * The profile and settings. [host] carries what the app owns (version, look, the language and
 * look switches, sign-out, the base URL, the usage-data flag); [appPrefs] is where that flag is
 * kept; [reRegister] registers this phone for push again; [open] pushes a route; [onBack] is
 * given where the page is not a tab root.
 */
@Composable
fun ProfileScreen(
    profile: Profile,
    account: Account,
    preferences: Preferences,
    support: Support,
    strings: Strings,
    host: SettingsHost,
    appPrefs: AppPrefs,
    reRegister: suspend () -> Boolean,
    open: (String) -> Unit,
    onBack: (() -> Unit)? = null,
    head: Boolean = false,
) {
    var page by rememberSaveable { mutableStateOf<String?>(null) }
    var sheet by rememberSaveable { mutableStateOf<String?>(null) }
    // The new-request form goes back to the request list; every other page to the settings list.
    val back = { page = if (page == "support/new") "support" else null }
    BackHandler(page != null) { back() }
    when (page) {
        "account" -> AccountPage(account, strings, host.baseUrl, back)
        "security" -> SecurityPage(account, strings, back)
        "sessions" -> SessionsPage(account, strings, back)
        "notifications" -> NotificationsPage(preferences, strings, reRegister, back)
        "privacy" -> PrivacyPage(preferences, strings, back)
        "telemetry" -> TelemetryPage(preferences, strings, host, appPrefs, back)
        "licences" -> LicencesPage(strings, back)
        "support" -> SupportPage(support, strings, { page = "support/new" }, open, back)
        "support/new" -> NewTicketPage(support, strings, { route -> page = "support"; open(route) }, back)
        "welcome" -> WelcomeScreen(strings, replay = true, onDone = back)
        else -> ProfileHome(profile, strings, host, open, onBack, head, onPage = { page = it }, onSheet = { sheet = it })
    }
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    when (sheet) {
        // The pick is saved to the server before the texts switch, so the save outlives any
        // screen the switch rebuilds.
        "language" -> LanguageSheet(
            strings,
            onChoose = { code ->
                sheet = null
                scope.launch {
                    saveLocaleAndToast(profile, code, toast)
                    host.setLanguage(code)
                }
            },
            onDismiss = { sheet = null },
        )
        "look" -> AppearanceSheet(strings, host.look, onChoose = { sheet = null; host.setLook(it) }, onDismiss = { sheet = null })
    }
}

@Composable
private fun ProfileHome(
    profile: Profile,
    strings: Strings,
    host: SettingsHost,
    open: (String) -> Unit,
    onBack: (() -> Unit)?,
    head: Boolean,
    onPage: (String) -> Unit,
    onSheet: (String) -> Unit,
) {
    // The card is loaded anew by the Profile of each language.
    var view by remember(profile) { mutableStateOf<ProfileView?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var tries by remember { mutableIntStateOf(0) }
    var signingOut by remember { mutableStateOf(false) }
    LaunchedEffect(profile, tries) {
        error = null
        try {
            view = profile.load()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // An account with no employee record (an admin) still has its settings below.
            error = if (e is Failure.NotFound) strings[K.editProfileNoRecord] else failureText(e, strings)
        }
    }
    ProfilePage(strings[K.profileTitle], strings, onBack) {
        val v = view
        when {
            v != null -> Hero(v, strings, host.baseUrl)
            error != null -> Failed(error!!, strings) { tries++ }
            else -> LoadingSkeleton(1, 120)
        }
        SectionHeader(strings[K.settingsAccount])
        RowCard(
            { SettingsRow(NIcons.person, strings[K.accountEditRow]) { onPage("account") } },
            { SettingsRow(NIcons.lock, strings[K.accountSecurityRow]) { onPage("security") } },
            { SettingsRow(NIcons.Device, strings[K.accountSessionsRow]) { onPage("sessions") } },
        )
        // A head nurse's ward: her team, the deputies who stand in for her, and her announcements.
        if (head) {
            SectionHeader(strings[K.settingsHeadWard])
            RowCard(
                { SettingsRow(NIcons.people, strings[K.settingsHeadTeam]) { open("/m/workforce") } },
                { SettingsRow(NIcons.person, strings[K.settingsHeadDeputy]) { open("/m/deputy") } },
                { SettingsRow(NIcons.send, strings[K.announcementsTitle]) { open("/m/announcements") } },
            )
        }
        SectionHeader(strings[K.profileSettings])
        RowCard(
            { SettingsRow(NIcons.language, strings[K.language], Strings.endonym(strings.lang)) { onSheet("language") } },
            { SettingsRow(NIcons.moon, strings[K.appearanceTitle], strings[lookName(host.look)]) { onSheet("look") } },
            { SettingsRow(NIcons.bell, strings[K.notifSettingsTitle]) { onPage("notifications") } },
        )
        SectionHeader(strings[K.settingsPrivacyData])
        RowCard(
            { SettingsRow(NIcons.eye, strings[K.settingsPrivacyRow]) { onPage("privacy") } },
            {
                SettingsRow(NIcons.chart, strings[K.telemetryRowTitle], strings[if (host.telemetryOn()) K.telemetryRowOn else K.telemetryRowOff]) {
                    onPage("telemetry")
                }
            },
            { SettingsRow(NIcons.download, strings[K.exportRowTitle]) { open("/profile/export") } },
            { SettingsRow(NIcons.warning, strings[K.closeAccount], destructive = true) { open("/profile/close") } },
        )
        SectionHeader(strings[K.settingsHelp])
        RowCard({ SettingsRow(NIcons.mail, strings[K.supportRowTitle]) { onPage("support") } })
        SectionHeader(strings[K.settingsAbout])
        RowCard(
            { SettingsRow(NIcons.document, strings[K.termsOfUse]) { open("/legal/terms") } },
            { SettingsRow(NIcons.shield, strings[K.privacyPolicy]) { open("/legal/privacy") } },
            { SettingsRow(NIcons.info, strings[K.openSourceLicences]) { onPage("licences") } },
            { SettingsRow(NIcons.sparkle, strings[K.replayWelcome]) { onPage("welcome") } },
        )
        Spacer(Modifier.padding(T.s2))
        RowCard({ SettingsRow(NIcons.signOut, strings[K.signOut], destructive = true) { signingOut = true } })
        Text(
            profile.versionLine(host.version),
            Modifier.fillMaxWidth().padding(vertical = T.s4),
            style = TypeScale.caption,
            color = Ink.quiet,
            textAlign = TextAlign.Center,
        )
    }
    if (signingOut) SignOutConfirm(strings, onSignOut = host.signOut, onDismiss = { signingOut = false })
}

/** The profile card: photo, name, role and ward, then the record's facts and the credentials. */
@Composable
private fun Hero(v: ProfileView, strings: Strings, baseUrl: String) {
    NCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PersonAvatar(v.gender, 64.dp) { v.photoUrl?.let { RemotePhoto(it, baseUrl) } }
            Spacer(Modifier.width(T.s4))
            Column(Modifier.weight(1f)) {
                Text(v.name, style = TypeScale.heading, color = Ink.primary)
                v.line?.let { Text(it, style = TypeScale.caption, color = Ink.secondary) }
            }
        }
    }
    RowCard(
        { FactRow(strings[K.profileEmployeeNumber]) { LtrText(v.employeeNumber, TypeScale.label, Ink.primary) } },
        { FactRow(strings[K.employmentStatus]) { Text(v.employment, style = TypeScale.label, color = Ink.primary) } },
    )
    if (v.credentials.isNotEmpty()) {
        SectionHeader(strings[K.certifications])
        RowCard(*v.credentials.map { c -> @Composable { Credential(c) } }.toTypedArray())
    }
    if (v.skills.isNotEmpty()) {
        SectionHeader(strings[K.profileQualifications])
        NCard { Text(Format.dotLine(v.skills), style = TypeScale.body, color = Ink.primary) }
    }
}

@Composable
private fun Credential(c: CredentialRow) {
    Row(Modifier.fillMaxWidth().padding(horizontal = T.s5, vertical = T.s3), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            if (c.isCode) LtrText(c.name, TypeScale.label, Ink.primary) else Text(c.name, style = TypeScale.label, color = Ink.primary)
            c.detail?.let { Text(it, style = TypeScale.caption, color = Ink.quiet) }
        }
        StatusChip(c.chip, toneInk(c.tone))
    }
}

/** The key of a look's name. */
internal fun lookName(look: String): K = when (look) {
    "light" -> K.appearanceLight
    "dark" -> K.appearanceDark
    "zalledor" -> K.appearanceZalledor
    else -> K.appearanceSystem
}

/** One settings page: a bar with [title] and back, and a scrolling column of [content]. */
@Composable
internal fun ProfilePage(title: String, strings: Strings, onBack: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    NScreen(title, onBack = onBack, backLabel = strings[K.back]) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().pageScroll().padding(horizontal = T.gutter, vertical = T.s4),
            verticalArrangement = Arrangement.spacedBy(T.s3),
            content = content,
        )
    }
}

/** A read that failed: its [text] and a retry. */
@Composable
internal fun Failed(text: String, strings: Strings, onRetry: () -> Unit) = SectionError(text, strings[K.retry], onRetry)

/** A bulleted list of [lines]. */
@Composable
internal fun Bullets(lines: List<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(T.s1)) {
        lines.forEach { line ->
            Row {
                Text("•", style = TypeScale.body, color = Ink.quiet)
                Spacer(Modifier.width(T.s2))
                Text(line, style = TypeScale.body, color = Ink.primary)
            }
        }
    }
}

/** The ink of a status tone. */
@Composable
internal fun toneInk(tone: Tone): Color = when (tone) {
    Tone.Good -> Ink.good
    Tone.Bad -> Ink.bad
    Tone.Warn -> Ink.warn
    Tone.Info -> Ink.accent
    Tone.Neutral -> Ink.secondary
}

/** A photo from its [url] (relative ones under [baseUrl]), drawn once it has come in. */
@Composable
internal fun RemotePhoto(url: String, baseUrl: String) {
    val bitmap by produceState<ImageBitmap?>(null, url, baseUrl) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                val bytes = URL(resolvePhotoUrl(url, baseUrl)).readBytes()
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        }
    }
    bitmap?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
}
