/*
 * The onboarding screens, one per stage route (Onboarding.route): the profile, the workplace
 * (country, governorate, area, sector, then hospital), the job request (job, department, then
 * the details) and the request's status with the account's notices. OnboardingScreen follows the
 * stage the session reports: it keeps a stack of the routes the stage allows (Onboarding.allows)
 * and shows the one on top. Each screen is the plainest form of its step over the helpers beside
 * it; a save reloads the session, and the new stage brings the next screen.
 */
package net.zalledor.feature.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import net.zalledor.design.EmptyState
import net.zalledor.design.ErrorLine
import net.zalledor.design.Ink
import net.zalledor.design.LocalToast
import net.zalledor.design.NCard
import net.zalledor.design.NField
import net.zalledor.design.NIcons
import net.zalledor.design.NListCard
import net.zalledor.design.NScreen
import net.zalledor.design.PrimaryButton
import net.zalledor.design.SectionHeader
import net.zalledor.design.Segmented
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.feature.auth.SignOutConfirm
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.auth.SessionState
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.onboarding.AccountNotice
import net.zalledor.shared.onboarding.Cascade
import net.zalledor.shared.onboarding.CascadeStep
import net.zalledor.shared.onboarding.Choice
import net.zalledor.shared.onboarding.ChoiceList
import net.zalledor.shared.onboarding.JobStep
import net.zalledor.shared.onboarding.Onboarding
import net.zalledor.shared.profile.Country

/** The screen of the account's onboarding stage, or a step the stage lets it go back to. */
@Composable
fun OnboardingScreen(
    session: Session,
    s: Strings,
    state: SessionState,
    signOut: () -> Unit,
    close: () -> Unit,
    privacy: () -> Unit,
) {
    // A new Onboarding is built only when the session or the strings change, so it keeps whatever
    // it holds across recompositions.
    val onboarding = remember(session, s) { Onboarding(session, s) }
    val stage = state.onboardingStage
    // Keyed on the stage, so when a save reloads the session and the stage moves on, the stack
    // resets to that stage's own route. Any steps opened on top of it are dropped.
    val stack = remember(stage) { mutableStateListOf(Onboarding.route(stage)) }
    // A push the stage does not allow is silently ignored, so a screen can only open routes the
    // stage permits.
    val open = { path: String -> if (Onboarding.allows(stage, path)) stack.add(path) }
    // This replaces the whole stack with one route, so back cannot return to the screen left
    // behind.
    val go = { path: String -> stack.clear(); stack.add(path) }
    // Enabled only while something sits above the stage's own route. With a single route, back
    // falls through to whatever handler lies outside this screen.
    BackHandler(stack.size > 1) { stack.removeAt(stack.lastIndex) }
    val path = stack.last()
    // The step number comes from the route shown, not from the stage, so an earlier step opened on
    // top shows its own number out of 4.
    val step = s.fill(K.onboardingStep, "step" to Onboarding.stepOf(path), "total" to 4)
    // Any route not matched here, including the status route, shows the status screen.
    when (path) {
        "/onboarding/profile" -> ProfileStep(onboarding, s, step)
        "/onboarding/workplace" ->
            WorkplaceStep(onboarding, s, step, onboarding.workplaceBack()?.let { { go(it) } }) { go("/onboarding/job") }
        "/onboarding/job" -> JobStepScreen(onboarding, s, step) { open("/onboarding/workplace") }
        else -> StatusStep(onboarding, s, MoreActions(s, signOut, close, privacy)) { open("/onboarding/job") }
    }
}

/** Step 1: names, gender, residency and nationality, civil and employee numbers, phone. */
@Composable
private fun ProfileStep(onboarding: Onboarding, s: Strings, step: String) {
    // The saved profile is read once, when the form is first shown. The fields below then hold the
    // edits independently of it.
    val saved = remember { onboarding.savedProfile() }
    val gender = remember { mutableStateOf(saved.gender) }
    val first = remember { mutableStateOf(saved.first) }
    val middle = remember { mutableStateOf(saved.middle) }
    val last = remember { mutableStateOf(saved.last) }
    val residency = remember { mutableStateOf(saved.residency) }
    val nationality = remember { mutableStateOf(saved.nationality) }
    val civil = remember { mutableStateOf(saved.civil) }
    val employee = remember { mutableStateOf(saved.employee) }
    val phoneCountry = remember { mutableStateOf(onboarding.savedPhoneCountry) }
    val phone = remember { mutableStateOf(saved.phone) }
    val busy = remember { mutableStateOf(false) }
    val errors = remember { mutableStateOf(emptyMap<String, String>()) }
    val error = remember { mutableStateOf<String?>(null) }
    // One scroll requester per key in Onboarding.PROFILE_ORDER. Every key passed to the local Row
    // must be in that order, because getValue throws for a missing key.
    val requesters = remember { Onboarding.PROFILE_ORDER.associateWith { BringIntoViewRequester() } }
    val countries = countries(onboarding)
    val toaster = LocalToast.current
    val scope = rememberCoroutineScope()
    // Wraps a field with the error for the same key beneath it. The keys match those in the errors
    // map, such as "first_name".
    @Composable
    fun Row(key: String, content: @Composable () -> Unit) = Column(Modifier.bringIntoViewRequester(requesters.getValue(key))) {
        content()
        errors.value[key]?.let { ErrorLine(it) }
    }
    Form(s, s[K.profileSetupTitle], step, s[K.profileSetupSubtitle]) {
        Row("gender") {
            Text(s[K.profileGender], style = TypeScale.label)
            Segmented(listOf("MALE" to s[K.profileGenderMale], "FEMALE" to s[K.profileGenderFemale]), gender.value, { gender.value = it })
        }
        // Each keystroke passes through Onboarding.nameInput before it is stored, so the field
        // only ever holds what that filter returns.
        Row("first_name") { NField(s[K.profileFirstName], first.value, { first.value = Onboarding.nameInput(it) }) }
        Row("middle_name") { NField(s[K.profileMiddleName], middle.value, { middle.value = Onboarding.nameInput(it) }) }
        Row("last_name") { NField(s[K.profileLastName], last.value, { last.value = Onboarding.nameInput(it) }) }
        Row("residency") {
            Text(s[K.profileResidency], style = TypeScale.label)
            // Changing residency also replaces the nationality with the one nationalityFor gives.
            // Clearing the residency clears the nationality too.
            Segmented(listOf("OMANI" to s[K.profileResidencyOmani], "RESIDENT" to s[K.profileResidencyResident]), residency.value, {
                residency.value = it
                nationality.value = it?.let(onboarding::nationalityFor)
            })
        }
        if (residency.value == "RESIDENT") {
            Row("nationality_code") {
                CountryPick(s, s[K.profileNationality], onboarding.nationalities(countries), nationality.value) { nationality.value = it }
            }
        }
        Row("civil_number") { NField(s[K.profileCivilNumber], civil.value, { civil.value = Onboarding.civilInput(it) }) }
        Row("employee_number") { NField(s[K.profileEmployeeNumber], employee.value, { employee.value = Onboarding.employeeInput(it) }) }
        Row("phone") {
            CountryPick(s, s[K.workplaceCountry], countries, phoneCountry.value) { phoneCountry.value = it }
            NField(s[K.profilePhoneOptional], phone.value, { phone.value = it })
        }
        error.value?.let { ErrorLine(it) }
        // busy is set before the launch, and submitProfileSetup is handed busy, errors, error and
        // the requesters. The result and any field errors therefore come back through the same
        // state the form reads.
        PrimaryButton(s[K.profileContinue], busy.value, onClick = {
            busy.value = true
            scope.launch {
                submitProfileSetup(
                    onboarding, gender, first, middle, last, residency, nationality, civil, employee,
                    phoneCountry, phone, busy, errors, error, toaster, requesters,
                )
            }
        })
    }
}

/** Step 2: the workplace, one level at a time; an answered level is tapped to choose again. */
@Composable
private fun WorkplaceStep(onboarding: Onboarding, s: Strings, step: String, onBack: (() -> Unit)?, onSaved: () -> Unit) {
    // cascade holds the chosen keys per level; titles holds their display titles, kept beside it
    // for the answered-level cards.
    var cascade by remember { mutableStateOf(Cascade()) }
    var titles by remember { mutableStateOf(emptyMap<CascadeStep, String>()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val toaster = LocalToast.current
    val scope = rememberCoroutineScope()
    // One snapshot of the cascade per composition, so every sheet's loader reads the answers from
    // the same moment.
    val c = cascade
    // An unanswered level reads as "" rather than null when it is passed to a loader.
    fun of(step: CascadeStep) = c.of(step).orEmpty()
    val sheets = listOf(
        Sheet(CascadeStep.Country, s[K.workplaceCountry], false, null) {
            // A country without a directory is still listed, but marked as coming soon.
            onboarding.countries().map { Choice(it.code, it.name, soon = !it.hasDirectory) }
        },
        Sheet(CascadeStep.Governorate, s[K.workplaceGovernorate], false, null) { loadGovernorates(onboarding, of(CascadeStep.Country)) },
        Sheet(CascadeStep.Area, s[K.workplaceArea], false, null) { loadAreas(onboarding, of(CascadeStep.Governorate)) },
        Sheet(CascadeStep.Type, s[K.workplaceSector], false, null) {
            loadSectors(onboarding, of(CascadeStep.Governorate), of(CascadeStep.Area))
        },
        Sheet(CascadeStep.Hospital, s[K.workplaceHospital], false, s[K.workplaceNoHospitals]) {
            loadHospitals(onboarding, of(CascadeStep.Governorate), of(CascadeStep.Area), of(CascadeStep.Type))
        },
    )
    // The first level still unanswered is the open one; when all five are answered it is null and
    // the continue button appears. For example, with country and governorate answered, Area is
    // open.
    val openSheet = sheets.firstOrNull { c.of(it.step) == null }
    // The title is stored before the answer so the card for this level has its text when it
    // appears.
    val pick = { sheet: Sheet, choice: Choice ->
        titles = titles + (sheet.step to choice.title)
        cascade = cascade.answer(sheet.step, choice.key)
    }
    // The rows reload whenever the open level changes, and they stay null while loading or after a
    // failure.
    val rows = load(openSheet?.step, error, s) { openSheet?.let { onboarding.shown(it.load(), it.listSoon) } }
    // An area is chosen for the person when there is only one.
    LaunchedEffect(rows) {
        // Picks the one row automatically when onlyArea reports a single area, which moves the
        // cascade on to the sector level.
        if (openSheet?.step == CascadeStep.Area && rows != null && onboarding.onlyArea(rows.rows) != null) pick(openSheet, rows.rows.single())
    }
    Page(s[K.workplaceTitle], onBack, s) { pad ->
        LazyColumn(contentPadding = pad) {
            item { Caption(step, s[K.workplaceSubtitle]) }
            // Each answered level becomes a card showing its chosen title. A tap clears that
            // level's answer, which reopens its list.
            sheets.filter { c.of(it.step) != null }.forEach { sheet ->
                item { NListCard(sheet.title, titles[sheet.step], show = true) { cascade = cascade.answer(sheet.step, null) } }
            }
            openSheet?.let { sheet ->
                item { SectionHeader(sheet.title) }
                // Only the open level lists its choices, with its own empty text and the shared
                // more-soon note.
                choices(rows, s, sheet.empty, s[K.onboardingMoreSoon]) { pick(sheet, it) }
            }
            item {
                error.value?.let { ErrorLine(it) }
                // The continue button shows only once every level has an answer, so the hospital
                // key it submits is never read as "".
                if (openSheet == null) {
                    PrimaryButton(s[K.workplaceContinue], busy.value, onClick = {
                        busy.value = true
                        scope.launch { submitWorkplace(onboarding, of(CascadeStep.Hospital), onSaved, busy, toaster, error) }
                    })
                }
            }
        }
    }
}

/** Step 3: the job, the department, then the employee number and phone the request needs. */
@Composable
private fun JobStepScreen(onboarding: Onboarding, s: Strings, step: String, onChangeHospital: () -> Unit) {
    val jobStep = remember { mutableStateOf(JobStep.Job) }
    val job = remember { mutableStateOf<String?>(null) }
    val department = remember { mutableStateOf<String?>(null) }
    val employee = remember { mutableStateOf("") }
    // With no saved phone country, the picker starts at "", which matches no country and so shows
    // the choose prompt.
    val phoneCountry = remember { mutableStateOf(onboarding.savedPhoneCountry.orEmpty()) }
    val phone = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val fieldErrors = remember { mutableStateOf(emptyMap<String, String>()) }
    val error = remember { mutableStateOf<String?>(null) }
    val countries = countries(onboarding)
    val toaster = LocalToast.current
    val scope = rememberCoroutineScope()
    // Keyed on the step, so moving between steps reloads the list. Details loads nothing and shows
    // only its form.
    val rows = load(jobStep.value, error, s) {
        when (jobStep.value) {
            JobStep.Job -> onboarding.shown(onboarding.jobChoices(), false)
            // With no hospital set, departments are asked for with an empty id.
            JobStep.Department -> onboarding.shown(loadDepartments(onboarding, onboarding.hospitalId.orEmpty()), false)
            JobStep.Details -> null
        }
    }
    // Back walks one step up the job flow. At the job step there is none, so no back glyph shows
    // and this handler stays off.
    val back = when (jobStep.value) {
        JobStep.Job -> null
        JobStep.Department -> { { jobStep.value = JobStep.Job } }
        JobStep.Details -> { { jobStep.value = JobStep.Department } }
    }
    // While enabled, this handler is composed after the stack's handler in OnboardingScreen, so it
    // takes the back press first.
    BackHandler(back != null) { back?.invoke() }
    Page(onboarding.jobHeading(jobStep.value), back, s) { pad ->
        LazyColumn(contentPadding = pad) {
            item { Caption(step, null) }
            when (jobStep.value) {
                JobStep.Job -> {
                    item { TextButton(onChangeHospital) { Text(onboarding.changeHospital, style = TypeScale.label) } }
                    // Choosing a job stores its key and moves straight on to the departments.
                    choices(rows, s, null, null) { job.value = it.key; jobStep.value = JobStep.Department }
                }
                JobStep.Department -> choices(rows, s, s[K.jobNoDepartments], null) {
                    department.value = it.key
                    jobStep.value = JobStep.Details
                }
                JobStep.Details -> item {
                    Column(verticalArrangement = Arrangement.spacedBy(T.s3)) {
                        // The employee number is asked for here only when the account still owes
                        // one; its error key matches the profile step's.
                        if (onboarding.owesEmployeeNumber) {
                            NField(s[K.jobEmployeeNumber], employee.value, { employee.value = Onboarding.employeeInput(it) })
                            fieldErrors.value["employee_number"]?.let { ErrorLine(it) }
                        }
                        CountryPick(s, s[K.workplaceCountry], countries, phoneCountry.value) { phoneCountry.value = it }
                        NField(s[K.jobPhone], phone.value, { phone.value = it })
                        fieldErrors.value["phone"]?.let { ErrorLine(it) }
                        error.value?.let { ErrorLine(it) }
                        PrimaryButton(s[K.jobSubmit], busy.value, onClick = {
                            busy.value = true
                            scope.launch {
                                // The job form hands over the step state along with the fields,
                                // busy flag and both error holders.
                                onboarding.submitJobForm(
                                    job, department, employee, phoneCountry, phone, busy, fieldErrors, error, jobStep, toaster,
                                )
                            }
                        })
                    }
                }
            }
        }
    }
}

/** Step 4: where the request stands, the account's notices, and the ways out. */
@Composable
private fun StatusStep(onboarding: Onboarding, s: Strings, more: MoreActions, onResubmit: () -> Unit) {
    // The status view is read again on every recomposition, not remembered.
    val view = onboarding.status()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // A counter whose only role is to be bumped: each change refetches the notices below.
    val reload = remember { mutableIntStateOf(0) }
    // The notices start empty and are fetched again each time reload changes.
    val notices by produceState(emptyList<AccountNotice>(), reload.intValue) { value = onboarding.notices() }
    var confirmSignOut by remember { mutableStateOf(false) }
    val toaster = LocalToast.current
    val scope = rememberCoroutineScope()
    val rows = listOf(
        MoreRow(more.s[K.signOut], icon = NIcons.signOut) { confirmSignOut = true },
        MoreRow(more.s[K.closeAccount], bad = true) { more.close() },
        MoreRow(more.s[K.privacyPolicy]) { more.privacy() },
    )
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(T.gutter)) {
        // A rejected request shows the warning icon, and any other request shows the pending one;
        // only a verified account gets the calm style.
        EmptyState(view.title, view.body, calm = view.verified, icon = if (view.rejected) NIcons.warn else NIcons.pending, compact = true)
        // The request card appears only when there is a request, and its reason lines only when
        // one is given.
        if (view.hasRequest) {
            NCard {
                Text(view.hospital, style = TypeScale.label, color = Ink.primary)
                Text(view.line, style = TypeScale.body, color = Ink.secondary)
                view.submitted?.let { Text(it, style = TypeScale.caption, color = Ink.quiet) }
                view.reason?.let {
                    Text(s[K.onboardingRejectedReason], style = TypeScale.label, color = Ink.primary)
                    Text(it, style = TypeScale.body, color = Ink.secondary)
                }
            }
        }
        notices.forEach { notice ->
            NCard {
                Text(notice.title, style = TypeScale.label, color = Ink.primary)
                Text(notice.body, style = TypeScale.body, color = Ink.secondary)
                Text(notice.date, style = TypeScale.caption, color = Ink.quiet)
                // markNoticeRead is handed the reload counter, and only a bump of that counter
                // makes the list refetch.
                TextButton({ scope.launch { onboarding.markNoticeRead(notice, toaster, reload) } }) { Text(s[K.noticeDone]) }
            }
        }
        error.value?.let { ErrorLine(it) }
        PrimaryButton(s[K.onboardingCheckAgain], busy.value, onClick = {
            busy.value = true
            scope.launch { checkStatus(onboarding, error, busy) }
        })
        // Resubmitting is offered only after a rejection, and it reopens the job step when the
        // stage allows it.
        if (view.rejected) TonalButton(onResubmit) { Text(s[K.onboardingResubmit], style = TypeScale.label) }
        rows.forEach { row ->
            TextButton(row.onTap) { Text(row.label, style = TypeScale.label, color = if (row.bad) Ink.bad else Ink.accent) }
        }
    }
    // Sign-out goes through a confirmation. Dismissing it clears the flag, and confirming calls
    // the sign-out passed in.
    if (confirmSignOut) SignOutConfirm(s, more.signOut) { confirmSignOut = false }
}

/** One choice of a picker list: its title, its subtitle or coming-soon note, a check when chosen. */
@Composable
internal fun ChoiceRow(strings: Strings, choice: Choice, selected: Boolean, onClick: () -> Unit) {
    // The subtitle and the coming-soon note are joined with " · ". With only the soon flag the
    // note is just that text, and with neither it is empty and shown as null.
    val note = listOfNotNull(choice.subtitle, strings[K.countrySoon].takeIf { choice.soon }).joinToString(" · ")
    NListCard(choice.title, note.ifEmpty { null }, show = selected, onClick = onClick)
}

/** A country for a phone or a nationality: the chosen one, tapped to list them all. */
@Composable
private fun CountryPick(s: Strings, label: String, countries: List<Country>, selected: String?, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    val current = countries.firstOrNull { it.code == selected }
    // A selected code missing from the list, as while countries are still loading, shows the
    // choose prompt.
    NListCard(label, current?.let { "${it.name} ${it.dial}" } ?: s[K.workplaceChoose]) { open = !open }
    if (open) {
        countries.forEach { country ->
            NListCard(country.name, country.dial, show = country.code == selected) {
                onPick(country.code)
                // Picking a country closes the list; tapping the card again also toggles it shut.
                open = false
            }
        }
    }
}

/** The rows of a picker list, the [soon] note when some are still to come, or [empty] when there are none. */
private fun LazyListScope.choices(rows: ChoiceList?, s: Strings, empty: String?, soon: String?, onPick: (Choice) -> Unit) {
    // Null rows mean loading or a failed load, so nothing is listed and no empty text is shown.
    if (rows == null) return
    choiceSheetItem(rows.rows, s, null, onPick)
    // The more-soon note appears only when the list reports more to come and the caller gave a
    // text for it.
    if (rows.moreSoon && soon != null) item { Text(soon, style = TypeScale.caption, color = Ink.quiet) }
    // The empty text shows only for a loaded list that has no rows.
    if (rows.rows.isEmpty() && empty != null) item { Text(empty, style = TypeScale.body, color = Ink.secondary) }
}

/** The registry's countries; none while loading or when they fail to load. */
@Composable
private fun countries(onboarding: Onboarding): List<Country> =
    produceState(emptyList<Country>()) {
        // Only a Failure is turned into an empty list; any other exception is not caught here.
        value = try { onboarding.countries() } catch (_: Failure) { emptyList() }
    }.value

/** Loads the rows for [key] again whenever it changes; a failure shows in [error]. */
@Composable
private fun load(key: Any?, error: MutableState<String?>, s: Strings, rows: suspend () -> ChoiceList?): ChoiceList? =
    produceState<ChoiceList?>(null, key) {
        // Clears the previous key's rows first, so stale choices never show under a new level
        // while it loads.
        value = null
        // A success clears any earlier error. A Failure shows its text and leaves the rows null.
        value = try { rows().also { error.value = null } } catch (e: Failure) { error.value = failureText(e, s); null }
    }.value

/** The step line and an optional intro under a screen's title. */
@Composable
private fun Caption(step: String, intro: String?) {
    Text(step, style = TypeScale.caption, color = Ink.quiet)
    intro?.let { Text(it, style = TypeScale.body, color = Ink.secondary) }
}

/** A screen with a title bar and, when there is somewhere to go back to, its back glyph. */
@Composable
private fun Page(title: String, onBack: (() -> Unit)?, s: Strings, content: @Composable (PaddingValues) -> Unit) {
    // Only the top padding of the screen is kept, raised by T.s2; the bottom becomes a fixed T.s8
    // and the sides the gutter.
    NScreen(title, onBack, s[K.back]) { pad ->
        content(PaddingValues(top = pad.calculateTopPadding() + T.s2, bottom = T.s8, start = T.gutter, end = T.gutter))
    }
}

/** A scrolling form screen: title, step line, intro, then the fields. */
@Composable
private fun Form(s: Strings, title: String, step: String, intro: String, content: @Composable ColumnScope.() -> Unit) {
    // A form page never gets a back glyph, because it passes no onBack.
    Page(title, null, s) { pad ->
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(pad),
            verticalArrangement = Arrangement.spacedBy(T.s3),
        ) {
            Caption(step, intro)
            content()
        }
    }
}
