/*
 * The settings that change how the app behaves for this person: the language sheet (the
 * languages that have their texts, searched by either name), the look sheet, the notification
 * preferences (the push switch, quiet hours picked with the platform's time picker, one switch per
 * type, and registering this phone again), the privacy switches and the usage-data consent with
 * what it covers. Every write answers with the state the server now holds and a line to show.
 */
package net.zalledor.feature.profile

import android.app.TimePickerDialog
import android.widget.TimePicker
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.NButton
import net.zalledor.design.NButtonVariant
import net.zalledor.design.NIcons
import net.zalledor.design.NListCard
import net.zalledor.design.NSheet
import net.zalledor.design.RowCard
import net.zalledor.design.SectionHeader
import net.zalledor.design.SettingsRow
import net.zalledor.design.SwitchCard
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.profile.NotifPrefs
import net.zalledor.shared.profile.NotifType
import net.zalledor.shared.profile.Preferences
import net.zalledor.shared.profile.PrivacyView
import net.zalledor.shared.store.AppPrefs

/** The key of each language's name in the reader's language. */
internal val NAME_KEYS: Map<String, K> = mapOf(
    "ar" to K.languageNameAr, "en" to K.languageNameEn, "fr" to K.languageNameFr,
    "tr" to K.languageNameTr, "ur" to K.languageNameUr, "id" to K.languageNameId,
    "fa" to K.languageNameFa, "es" to K.languageNameEs, "pt" to K.languageNamePt,
    "hi" to K.languageNameHi, "bn" to K.languageNameBn, "ru" to K.languageNameRu,
    "zh" to K.languageNameZh,
)

/** Picks the app's language; the search matches the language's own name or its name here. */
@Composable
internal fun LanguageSheet(strings: Strings, onChoose: (String) -> Unit, onDismiss: () -> Unit) {
    var query by remember { mutableStateOf("") }
    val q = query.trim()
    val codes = Strings.languages
        .filter { q.isEmpty() || Strings.endonym(it).contains(q, true) || strings[NAME_KEYS.getValue(it)].contains(q, true) }
    NSheet(onDismiss) {
        Text(strings[K.languageSheetTitle], style = TypeScale.heading, color = Ink.primary, modifier = Modifier.padding(horizontal = T.s5))
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = T.s5, vertical = T.s3),
            placeholder = { Text(strings[K.languageSearchHint]) },
            leadingIcon = ComposableSingletonsSettings.`lambda$498033383`,
            singleLine = true,
            shape = RoundedCornerShape(T.rSm),
        )
        if (codes.isEmpty()) EmptyState(strings[K.languageNoMatch], compact = true)
        // The row is a composable object; it is called from the list's own item lambda.
        val row = LanguageSheetItemContent(codes, strings, onChoose)
        LazyColumn(Modifier.padding(horizontal = T.s3)) {
            items(
                codes.size,
                key = LanguageSheetItemKey({ it!! }, codes),
                contentType = LanguageSheetItemContentType(LanguageSheetNullKey, codes),
            ) { index -> row(this, index) }
        }
    }
}

/** The looks, each with its name and hint. */
private val LOOKS = listOf(
    "system" to K.appearanceSystemHint,
    "light" to K.appearanceLightHint,
    "dark" to K.appearanceDarkHint,
    "zalledor" to K.appearanceZalledorHint,
)

/** Picks the look; [look] is the one in use. */
@Composable
internal fun AppearanceSheet(strings: Strings, look: String, onChoose: (String) -> Unit, onDismiss: () -> Unit) {
    NSheet(onDismiss) {
        Column(Modifier.padding(horizontal = T.s5, vertical = T.s3)) {
            Text(strings[K.appearanceTitle], style = TypeScale.heading, color = Ink.primary)
            LOOKS.forEach { (value, hint) ->
                NListCard(strings[lookName(value)], strings[hint], show = value == look, selected = value == look) { onChoose(value) }
            }
        }
    }
}

/** Runs one preference write and shows its line; the state takes the answer when there is one. */
private fun <T> CoroutineScope.write(state: MutableState<T?>, toast: Toaster, call: suspend () -> Pair<T?, String>) {
    launch {
        val (next, text) = call()
        next?.let { state.value = it }
        toast.show(text)
    }
}

/** Reads [read] into [state] whenever [tries] changes; a failure leaves its text in [error]. */
@Composable
private fun <T> ReadInto(tries: Int, state: MutableState<T?>, error: MutableState<String?>, strings: Strings, read: suspend () -> T) {
    LaunchedEffect(tries) {
        error.value = null
        try {
            state.value = read()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            error.value = failureText(e, strings)
        }
    }
}

/** The notification preferences. */
@Composable
internal fun NotificationsPage(preferences: Preferences, strings: Strings, reRegister: suspend () -> Boolean, onBack: () -> Unit) {
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val state = remember { mutableStateOf<NotifPrefs?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    var tries by remember { mutableIntStateOf(0) }
    ReadInto(tries, state, error, strings) { preferences.notifications() }
    ProfilePage(strings[K.notifSettingsTitle], strings, onBack) {
        val prefs = state.value
        when {
            prefs != null -> {
                SwitchCard(strings[K.notifMasterTitle], strings[K.notifMasterHelp], prefs.pushEnabled) { on ->
                    scope.write(state, toast) { enablePush(preferences, on) }
                }
                SectionHeader(strings[K.notifQuietTitle])
                val start = prefs.quietStart
                val end = prefs.quietEnd
                SwitchCard(strings[K.notifQuietTitle], strings[K.notifQuietHelp], start != null && end != null) { on ->
                    scope.write(state, toast) { if (on) applyQuietHours(preferences) else clearQuietHoursFor(preferences) }
                }
                if (start != null && end != null) {
                    // Each end opens the time picker at its own time; the pick saves the window.
                    fun pick(fromStart: Boolean) {
                        val at = if (fromStart) start else end
                        val listener = PickTimeListener(fromStart, start, end, toast, strings, prefs, preferences, scope, state)
                        TimePickerDialog(context, listener, at.take(2).toInt(), at.takeLast(2).toInt(), true).show()
                    }
                    RowCard(
                        { SettingsRow(NIcons.moon, strings[K.notifQuietFrom], preferences.clock(start)) { pick(true) } },
                        { SettingsRow(NIcons.alarm, strings[K.notifQuietTo], preferences.clock(end)) { pick(false) } },
                    )
                }
                SectionHeader(strings[K.notifTypesIntro])
                prefs.families.forEach { family ->
                    Text(family.name, style = TypeScale.eyebrow, color = Ink.quiet)
                    RowCard(*family.types.map { type ->
                        @Composable { TypeRow(type, strings) { on -> scope.write(state, toast) { setTypeFor(preferences, type, on) } } }
                    }.toTypedArray())
                }
                SectionHeader(strings[K.notifDeviceSection])
                Text(strings[K.notifDeviceHelp], style = TypeScale.caption, color = Ink.secondary)
                NButton(
                    strings[K.notifReRegister],
                    { scope.launch { registerAndToast(toast, strings, reRegister) } },
                    variant = NButtonVariant.Secondary,
                    fillMaxWidth = true,
                )
            }
            error.value != null -> Failed(error.value!!, strings) { tries++ }
            else -> LoadingSkeleton(4, 56)
        }
    }
}

/** One notification type with its switch; a type that cannot be silenced says so instead. */
@Composable
private fun TypeRow(type: NotifType, strings: Strings, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = T.s5, vertical = T.s2), verticalAlignment = Alignment.CenterVertically) {
        Text(type.name, style = TypeScale.label, color = Ink.primary, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(T.s3))
        if (type.silenceable) {
            Switch(checked = type.enabled, onCheckedChange = onChange)
        } else {
            Text(strings[K.notifLocked], style = TypeScale.caption, color = Ink.quiet)
        }
    }
}

/**
 * A time picked for one end of the quiet hours ([fromStart]: the start) saves the window with the
 * other end as it was; a refused window puts back [prefs], the preferences the picker opened on.
 */
internal fun onNotificationTimePicked(
    fromStart: Boolean,
    start: String,
    end: String,
    toast: Toaster,
    strings: Strings,
    prefs: NotifPrefs,
    preferences: Preferences,
    scope: CoroutineScope,
    state: MutableState<NotifPrefs?>,
    picker: TimePicker,
    hour: Int,
    minute: Int,
) {
    val picked = "${Format.two(hour)}:${Format.two(minute)}"
    scope.launch {
        val (next, text) = pickQuietHours(preferences, if (fromStart) picked else start, if (fromStart) end else picked)
        state.value = next ?: prefs
        toast.show(text)
    }
}

/** Whether colleagues see that the person is online, and when they were last seen. */
@Composable
internal fun PrivacyPage(preferences: Preferences, strings: Strings, onBack: () -> Unit) {
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf<PrivacyView?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    var tries by remember { mutableIntStateOf(0) }
    ReadInto(tries, state, error, strings) { preferences.privacy() }
    ProfilePage(strings[K.settingsPrivacyRow], strings, onBack) {
        val view = state.value
        when {
            view != null -> {
                SwitchCard(strings[K.privacyShowOnline], strings[K.privacyShowOnlineWhy], view.showOnline) { on ->
                    scope.write(state, toast) { preferences.setPrivacy(on, null) }
                }
                SwitchCard(strings[K.privacyShowLastSeen], strings[K.privacyShowLastSeenWhy], view.showLastSeen) { on ->
                    scope.write(state, toast) { preferences.setPrivacy(null, on) }
                }
            }
            error.value != null -> Failed(error.value!!, strings) { tries++ }
            else -> LoadingSkeleton(2, 72)
        }
    }
}

/**
 * The usage-data consent. The switch turns the app's telemetry on or off at once (it reads the
 * flag in [appPrefs] live) and then tells the server; an enable the server refuses is undone.
 */
@Composable
internal fun TelemetryPage(preferences: Preferences, strings: Strings, host: SettingsHost, appPrefs: AppPrefs, onBack: () -> Unit) {
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    val on = remember { mutableStateOf(host.telemetryOn()) }
    val busy = remember { mutableStateOf(false) }
    ProfilePage(strings[K.telemetryRowTitle], strings, onBack) {
        SwitchCard(
            strings[K.telemetrySwitchTitle],
            strings[K.telemetrySwitchSubtitle],
            on.value,
            if (busy.value) null else { enabled ->
                busy.value = true
                on.value = enabled
                appPrefs.telemetryOn = enabled
                scope.launch { applyTelemetry(preferences, enabled, appPrefs, busy, on, toast) }
            },
        )
        Text(strings[K.telemetryWhy], style = TypeScale.body, color = Ink.primary)
        SectionHeader(strings[K.telemetrySentHeading])
        Bullets(listOf(K.telemetrySent1, K.telemetrySent2, K.telemetrySent3, K.telemetrySent4, K.telemetrySent5, K.telemetrySent6, K.telemetrySent7).map { strings[it] })
        SectionHeader(strings[K.telemetryNeverHeading])
        Bullets(listOf(K.telemetryNever1, K.telemetryNever2, K.telemetryNever3, K.telemetryNever4).map { strings[it] })
        Text(strings[K.telemetryKept], style = TypeScale.caption, color = Ink.secondary)
        Text(strings[K.telemetryCanStop], style = TypeScale.caption, color = Ink.secondary)
    }
}
