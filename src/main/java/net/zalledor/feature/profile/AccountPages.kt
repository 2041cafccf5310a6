/*
 * The account pages: the account itself (the profile photo, the phone number with its country and
 * the linked Google and Apple sign-ins), the sign-in email and its change by a code sent to the
 * new address, and the devices signed in to the account. Each page reads the account again after
 * a change that succeeded, so the change shows where it is read next.
 */
package net.zalledor.feature.profile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.ErrorLine
import net.zalledor.design.FactRow
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.LtrText
import net.zalledor.design.NButton
import net.zalledor.design.NButtonVariant
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NoteCard
import net.zalledor.design.PersonAvatar
import net.zalledor.design.PrimaryButton
import net.zalledor.design.QuietButton
import net.zalledor.design.RowCard
import net.zalledor.design.SectionHeader
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.profile.Account
import net.zalledor.shared.profile.AccountSettings
import net.zalledor.shared.profile.Country
import net.zalledor.shared.profile.DeviceSession
import net.zalledor.shared.requests.Answer

/** A picked picture made small enough to send: at most 1080 px on its longer side, as a JPEG. */
internal fun shrink(bytes: ByteArray): ByteArray {
    // BitmapFactory returns null for bytes it cannot decode, and error() then throws
    // IllegalStateException, so a caller gets an exception rather than an empty result.
    val picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("not a picture")
    // The longer side sets the scale. A 4000×3000 picture gives 1080 / 4000 = 0.27, while an
    // 800×600 one gives 1080 / 800 = 1.35, which minOf caps at 1.
    val scale = minOf(1f, 1080f / maxOf(picture.width, picture.height))
    // Pictures are only ever made smaller, never larger. One whose longer side is exactly 1080 px
    // keeps scale 1 and skips the resize.
    val sized = if (scale < 1f) {
        // At 0.27, 4000×3000 becomes 1080×810. The coerceAtLeast(1) keeps a very thin picture from
        // reaching a zero side: for 5000×2, the scale is 0.216, and 2 × 0.216 = 0.43 truncates to
        // 0 and is raised to 1. The last argument asks for filtering while scaling.
        Bitmap.createScaledBitmap(picture, (picture.width * scale).toInt().coerceAtLeast(1), (picture.height * scale).toInt().coerceAtLeast(1), true)
    } else {
        picture
    }
    // Whatever format came in, the result is a JPEG at quality 85. This matches the "photo.jpg"
    // name that AccountPage passes when it uploads.
    return ByteArrayOutputStream().also { sized.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
}

/** Reads the account's settings whenever [reload] changes. */
@Composable
private fun rememberSettings(account: Account, strings: Strings, reload: Int): Pair<AccountSettings?, String?> {
    // Held in remember, so the last settings that loaded stay on screen while a reload runs. The
    // effect below never clears them.
    var settings by remember { mutableStateOf<AccountSettings?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on the reload counter. The first composition reads once, and each later change of the
    // counter cancels any read still running and starts a new one.
    LaunchedEffect(reload) {
        // An old error is cleared before each attempt, so a retry that succeeds no longer shows
        // it.
        error = null
        try {
            settings = account.settings()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            error = failureText(e, strings)
        }
    }
    // Both halves can be set at once, when old settings remain and a later reload failed. Callers
    // test settings first, so in that case the old settings stay visible.
    return settings to error
}

/** The photo, the phone number and the linked sign-ins. */
@Composable
internal fun AccountPage(account: Account, strings: Strings, baseUrl: String, onBack: () -> Unit) {
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // An Int counter rather than a flag: every increment is a new key for rememberSettings, so the
    // same action can force any number of reloads.
    val reload = remember { mutableIntStateOf(0) }
    val (settings, error) = rememberSettings(account, strings, reload.intValue)
    var countries by remember { mutableStateOf<List<Country>>(emptyList()) }
    // Countries load once per page. On failure the list is empty, and PhoneField then finds no
    // country and shows the choose prompt.
    LaunchedEffect(Unit) { countries = runCatching { account.countries() }.getOrDefault(emptyList()) }
    // Editable copies of the stored phone. They are filled from settings below and sent by
    // submitPhone.
    val country = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    // Keyed on the settings object, so each new read, including the one after a save, overwrites
    // what was typed. A missing phoneCountry becomes "" here.
    LaunchedEffect(settings) {
        settings?.let {
            country.value = it.phoneCountry.orEmpty()
            phone.value = it.phoneNational
        }
    }
    val saving = remember { mutableStateOf(false) }
    val phoneError = remember { mutableStateOf<String?>(null) }
    val saveError = remember { mutableStateOf<String?>(null) }
    // The provider being linked or unlinked, or null.
    val busy = remember { mutableStateOf<String?>(null) }
    var picking by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf(false) }
    var unlinking by remember { mutableStateOf<String?>(null) }
    // The three photo actions (gallery upload, Google photo, removal) all finish here. Any toast
    // in the answer is shown whether or not it succeeded, and only success reloads, which brings
    // in the new photoUrl.
    fun photoDone(answer: Answer) {
        answer.toast?.let { toast.show(it) }
        if (answer.ok) reload.intValue++
    }
    // GetContent hands back null when the user leaves the picker without choosing, and nothing
    // happens then.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                val bytes = readShrunkBytes(context, uri)
                // A null from readShrunkBytes means the picked file could not be read or shrunk.
                // The user gets a toast and nothing is uploaded.
                if (bytes == null) toast.show(strings[K.photoPickFailed]) else photoDone(account.uploadPhoto(bytes, "photo.jpg"))
            }
        }
    }
    ProfilePage(strings[K.editProfileTitle], strings, onBack) {
        // Settings take precedence over an error, and the error screen shows only when nothing has
        // loaded yet.
        when {
            settings != null -> {
                SectionHeader(strings[K.photoSheetTitle])
                NCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // With no photoUrl, the avatar is drawn without photo content.
                        PersonAvatar(settings.gender, 72.dp) { settings.photoUrl?.let { RemotePhoto(it, baseUrl) } }
                        Spacer(Modifier.width(T.s4))
                        Column(Modifier.weight(1f)) {
                            NButton(strings[K.photoGallery], { picker.launch("image/*") }, variant = NButtonVariant.Ghost)
                            NButton(strings[K.photoGoogle], { scope.launch { photoDone(fetchGooglePhoto(account)) } }, variant = NButtonVariant.Ghost)
                            // Remove is offered only when there is a photo to remove.
                            if (settings.photoUrl != null) {
                                NButton(strings[K.photoRemove], { removing = true }, variant = NButtonVariant.Ghost)
                            }
                        }
                    }
                    Text(strings[K.photoVisibleNote], style = TypeScale.caption, color = Ink.quiet)
                }
                Spacer(Modifier.height(T.s2))
                PhoneField(strings, countries, country.value, phone.value, phoneError.value, { picking = true }) { phone.value = it }
                saveError.value?.let { ErrorLine(it) }
                // saving is set before the coroutine starts, so the button shows its busy state at
                // once. The save itself and its errors are handled inside submitPhone, which gets
                // the states it writes.
                PrimaryButton(strings[K.save], saving.value, onClick = {
                    saving.value = true
                    scope.launch { submitPhone(account, settings, { reload.intValue++ }, country, phone, saving, toast, phoneError, saveError) }
                })
                SectionHeader(strings[K.connectedTitle])
                Text(strings[K.connectedIntro], style = TypeScale.caption, color = Ink.secondary)
                RowCard(
                    { ProviderRow(account, strings, "google", settings.google, busy.value == null, { unlinking = "google" }) {
                        // busy names the provider before the call starts, which disables both
                        // rows' buttons right away.
                        busy.value = "google"
                        scope.launch { linkGoogleAccount(context, account, toast, strings, reload, busy) }
                    } },
                    // Apple is linked on Apple's own page, at sign-in; here it can only be unlinked.
                    { ProviderRow(account, strings, "apple", settings.apple, busy.value == null, { unlinking = "apple" }, null) },
                )
            }
            // Retry bumps the counter and starts a fresh read of the settings.
            error != null -> Failed(error, strings) { reload.intValue++ }
            else -> LoadingSkeleton(3, 72)
        }
    }
    if (picking) {
        // Opened with dial = true, so each row shows its dial code. Choosing stores the code and
        // closes the sheet here, as CountrySheet leaves closing to its caller.
        CountrySheet(strings, account, countries, country.value, { picking = false }, true) { chosen ->
            country.value = chosen.code
            picking = false
        }
    }
    if (removing) {
        // Removal asks for confirmation first. Dismissing the dialog resets the flag.
        ConfirmDialog(
            strings[K.photoRemoveConfirmTitle], strings[K.photoRemoveConfirmBody], strings[K.photoRemoveConfirm], strings[K.cancel],
            destructive = true,
            onConfirm = { scope.launch { photoDone(dropPhoto(account)) } },
            onDismiss = { removing = false },
        )
    }
    // unlinking holds the provider name, which also gives the dialog its title through
    // account.unlinkTitle.
    unlinking?.let { provider ->
        ConfirmDialog(
            account.unlinkTitle(provider), strings[K.connectedUnlinkBody], strings[K.connectedUnlink], strings[K.cancel],
            destructive = true,
            onConfirm = {
                busy.value = provider
                scope.launch { unlinkAccount(account, provider, busy, toast, reload) }
            },
            onDismiss = { unlinking = null },
        )
    }
}

/** One sign-in provider: linked, with its unlink, or its link when [onLink] is given. */
@Composable
private fun ProviderRow(
    account: Account,
    strings: Strings,
    provider: String,
    linked: Boolean,
    enabled: Boolean,
    onUnlink: () -> Unit,
    onLink: (() -> Unit)?,
) {
    // The name takes all spare width (weight 1f), which pushes the chip and the button to the end
    // of the row.
    Row(Modifier.fillMaxWidth().padding(horizontal = T.s5, vertical = T.s2), verticalAlignment = Alignment.CenterVertically) {
        Text(account.providerName(provider), style = TypeScale.label, color = Ink.primary, modifier = Modifier.weight(1f))
        // Linked wins over onLink. A provider that is unlinked and has no onLink, like Apple here,
        // shows only its name.
        if (linked) {
            StatusChip(strings[K.connectedLinked], Ink.good)
            NButton(strings[K.connectedUnlink], onUnlink, variant = NButtonVariant.Ghost, enabled = enabled)
        } else if (onLink != null) {
            NButton(strings[K.connectedLink], onLink, variant = NButtonVariant.Ghost, enabled = enabled)
        }
    }
}

/**
 * Sends the code for the typed new address; once it is out the page waits for that code ([step]
 * "code", for [address]). The shape check and the server's refusals land in [fieldError] or
 * [error].
 */
internal fun send(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    fieldError: MutableState<String?>,
    error: MutableState<String?>,
    account: Account,
    toast: Toaster,
    s: Strings,
    address: MutableState<String>,
    newEmail: MutableState<String>,
    step: MutableState<String>,
) {
    // busy is set before launching, so the send button locks at once.
    busy.value = true
    scope.launch {
        val answer = account.sendEmailChange(newEmail.value)
        busy.value = false
        // Both errors are overwritten on every answer, so a successful send also clears those from
        // an earlier attempt.
        fieldError.value = answer.fieldError
        error.value = answer.error
        if (answer.ok) {
            address.value = newEmail.value.trim()
            step.value = "code"
            toast.show(s[K.securityCodeSentToast])
        }
    }
}

/** The sign-in email, and its change: a new address, then the code sent to it. */
@Composable
internal fun SecurityPage(account: Account, strings: Strings, onBack: () -> Unit) {
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    val reload = remember { mutableIntStateOf(0) }
    val (settings, loadError) = rememberSettings(account, strings, reload.intValue)
    val busy = remember { mutableStateOf(false) }
    val fieldError = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val address = remember { mutableStateOf("") }
    val newEmail = remember { mutableStateOf("") }
    // The page has two steps, "email" for typing a new address and "code" for entering the code
    // sent to it.
    val step = remember { mutableStateOf("email") }
    // Seconds left before a resend is allowed. It is passed to sendEmailCodeAndReport and counts
    // down below.
    val cooldown = remember { mutableIntStateOf(0) }
    var code by remember { mutableStateOf("") }
    // A change waiting on the server is what the page shows, whether sent now or earlier; a reload
    // that reads the settings as they were (a change sent, then cancelled) shows them again too.
    LaunchedEffect(settings, reload.intValue) {
        settings?.let { s ->
            step.value = if (s.pendingEmail != null) "code" else "email"
            // The shown address changes only when the server reports a pending address, and
            // otherwise keeps its last value.
            s.pendingEmail?.let { address.value = it }
        }
    }
    // Each decrement is a new key, so the effect runs again. From 30 it ticks once a second down
    // to 0 and then stops, which enables the resend button.
    LaunchedEffect(cooldown.intValue) {
        if (cooldown.intValue > 0) {
            delay(1000)
            cooldown.intValue--
        }
    }
    ProfilePage(strings[K.securityTitle], strings, onBack) {
        when {
            settings != null -> {
                // The email is drawn left to right whatever the layout direction.
                RowCard({ FactRow(strings[K.securityEmail]) { LtrText(settings.email, TypeScale.label, Ink.primary) } })
                if (step.value == "code") {
                    SectionHeader(strings[K.securityPendingTitle])
                    NoteCard(account.pendingBody(address.value), NIcons.mail)
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(strings[K.otpField]) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        shape = RoundedCornerShape(T.rSm),
                    )
                    error.value?.let { ErrorLine(it) }
                    PrimaryButton(strings[K.otpVerify], busy.value, onClick = {
                        busy.value = true
                        scope.launch {
                            // The code is sent exactly as typed, without trimming.
                            val answer = account.verifyEmailChange(code)
                            busy.value = false
                            // The refusal replaces any earlier error, including with null after a
                            // success.
                            error.value = answer.refusal
                            if (answer.ok) {
                                answer.toast?.let { toast.show(it) }
                                // The code is cleared only on success, so a wrong code stays in
                                // the field to be corrected.
                                code = ""
                                // The settings are read again. If they show no pending address,
                                // the effect above returns the page to the "email" step.
                                reload.intValue++
                            }
                        }
                    })
                    val wait = cooldown.intValue
                    // While waiting, the button reads as the resend-in label followed by the
                    // seconds left, e.g. "… 12", and it is disabled.
                    QuietButton(if (wait > 0) "${strings[K.otpResendIn]} $wait" else strings[K.otpResend], {
                        scope.launch { sendEmailCodeAndReport(account, address.value, toast, strings, cooldown, error) }
                    }, enabled = wait == 0)
                    QuietButton(strings[K.securityCancel], {
                        // busy is set before the call, which disables cancel and verify while it
                        // runs.
                        busy.value = true
                        scope.launch { cancelEmailChangeAndReload(account, busy, toast, reload) }
                    }, enabled = !busy.value)
                } else {
                    SectionHeader(strings[K.securityChange])
                    Text(strings[K.securityNewBody], style = TypeScale.caption, color = Ink.secondary)
                    OutlinedTextField(
                        value = newEmail.value,
                        onValueChange = { newEmail.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(strings[K.securityNewTitle]) },
                        singleLine = true,
                        isError = fieldError.value != null,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        shape = RoundedCornerShape(T.rSm),
                    )
                    fieldError.value?.let { ErrorLine(it) }
                    error.value?.let { ErrorLine(it) }
                    PrimaryButton(
                        strings[K.securitySend],
                        busy.value,
                        securityScreenSendAction(scope, busy, fieldError, toast, account, strings, error, address, newEmail, step),
                    )
                    Text(strings[K.securityNotice], style = TypeScale.caption, color = Ink.quiet)
                }
            }
            loadError != null -> Failed(loadError, strings) { reload.intValue++ }
            else -> LoadingSkeleton(2, 56)
        }
    }
}

/** The devices signed in to the account: end one, or all but this one. */
@Composable
internal fun SessionsPage(account: Account, strings: Strings, onBack: () -> Unit) {
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    // Same reload counter pattern as rememberSettings. Sessions already loaded stay shown while a
    // new read runs.
    var reload by remember { mutableIntStateOf(0) }
    var sessions by remember { mutableStateOf<List<DeviceSession>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var ending by remember { mutableStateOf<DeviceSession?>(null) }
    var endingOthers by remember { mutableStateOf(false) }
    LaunchedEffect(reload) {
        error = null
        try {
            sessions = account.sessions()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            error = failureText(e, strings)
        }
    }
    // Ending one session and ending all others both finish here. The toast shows either way, and
    // only success re-reads the list.
    fun done(answer: Answer) {
        answer.toast?.let { toast.show(it) }
        if (answer.ok) reload++
    }
    ProfilePage(strings[K.sessionsTitle], strings, onBack) {
        // Copied into a local val because a delegated var cannot be smart-cast to non-null.
        val list = sessions
        when {
            list != null -> {
                Text(strings[K.sessionsIntro], style = TypeScale.caption, color = Ink.secondary)
                // One row per session. Each row's lambda captures its own session, so tapping end
                // opens the dialog for that device.
                RowCard(*list.map { d -> @Composable { SessionRow(d, strings) { ending = d } } }.toTypedArray())
                // End all others is offered only if some session is not this device. An empty
                // list, or one holding only this device, shows the note instead.
                if (list.any { !it.current }) {
                    NButton(strings[K.sessionsEndOthers], { endingOthers = true }, variant = NButtonVariant.Secondary, fillMaxWidth = true)
                } else {
                    Text(strings[K.sessionsNoOthers], style = TypeScale.caption, color = Ink.quiet)
                }
            }
            // The !! is there because the delegated var cannot be smart-cast after the null check
            // in the condition.
            error != null -> Failed(error!!, strings) { reload++ }
            else -> LoadingSkeleton(2, 64)
        }
    }
    // The dialog is keyed on the session chosen in its row. Confirming ends that one session.
    ending?.let { d ->
        ConfirmDialog(
            strings[K.sessionsEndTitle], strings[K.sessionsEndBody], strings[K.sessionsEnd], strings[K.cancel],
            destructive = true,
            onConfirm = { scope.launch { done(endDeviceSession(account, d)) } },
            onDismiss = { ending = null },
        )
    }
    if (endingOthers) {
        ConfirmDialog(
            strings[K.sessionsEndOthersTitle], strings[K.sessionsEndOthersBody], strings[K.sessionsEndOthers], strings[K.cancel],
            destructive = true,
            onConfirm = { scope.launch { done(endOtherSessions(account)) } },
            onDismiss = { endingOthers = false },
        )
    }
}

/**
 * A device row that falls back to the unknown-device label when there is no title and adds build
 * and last-seen lines only when present. The current device gets a chip in place of the end
 * button, so it cannot be ended from its own row.
 */
@Composable
private fun SessionRow(d: DeviceSession, strings: Strings, onEnd: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = T.s5, vertical = T.s3), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(d.title ?: strings[K.sessionsUnknownDevice], style = TypeScale.label, color = Ink.primary)
            d.build?.let { Text(it, style = TypeScale.caption, color = Ink.quiet) }
            d.seen?.let { Text(it, style = TypeScale.caption, color = Ink.quiet) }
        }
        if (d.current) StatusChip(strings[K.sessionsThisDevice], Ink.good)
        else NButton(strings[K.sessionsEnd], onEnd, variant = NButtonVariant.Ghost)
    }
}
