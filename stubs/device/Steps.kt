/*
 * The device stand-in's hands and eyes: it runs MainActivity under Robolectric and plays a list
 * of steps on it, the way a person would, and after each step reads the texts on screen.
 *
 *   tap TEXT [#N]       taps what reads TEXT (or is announced as TEXT), scrolling to find it; with
 *                       #N the Nth such in reading order, where several read the same
 *   hold TEXT           presses and holds what reads TEXT (a long press), found as tap finds it
 *   press TEXT [AT]     a finger's quick press and lift on what reads (or is announced as) TEXT,
 *                       for controls that read the touch itself; AT (0 to 1) is how far across it
 *                       the finger lands, the middle when left out
 *   double TEXT [AT]    two such presses in quick succession (a double tap)
 *   allow               allows what the app asked the system for last (a permission), as a person would
 *   swipe TEXT          swipes what reads TEXT away to the left, found as tap finds it
 *   type TEXT           types into the field that has the focus
 *   type LABEL :: TEXT  sets the field labelled LABEL (or the first field after the text LABEL)
 *   back                the system back
 *   wait [SECONDS]      lets time pass (default 1 second), on the app's clock and the server's
 *   screen              reads the screen again
 *   shot FILE.png       saves a picture of the screen (drawn by Robolectric's native graphics)
 *   link ROUTE          taps a push whose link is ROUTE: a cold start when the app is not running
 *   link SCHEME://...   opens that link in the app's activity that takes it (such as Apple's answer;
 *                       {state} there is the state of the last page the app opened)
 *   pick FILE           answers the file picker the app opened last (a file to open, or where to
 *                       save one) with FILE, as a person choosing it
 *   restart             ends the process; the next step starts a new one on the same stored data
 *
 * In typed text, {code} is the sign-in code the server stand-in mailed last, {code EMAIL} the
 * one it mailed to EMAIL. Network calls run on real threads, so after each step the screen is
 * read until it stops changing for a short while.
 *
 * `device(steps)` is the entry for tests: it runs the steps in the test's own sandbox, against
 * the server stand-in, and returns what each step left on the screen; `signInSteps(email)` are
 * the steps that sign a seeded account in.
 */
package net.zalledor.stubs.device

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.text.AnnotatedString
import io.ktor.client.HttpClient
import java.io.File
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import net.zalledor.app.MainActivity
import net.zalledor.app.ZalledorApplication
import net.zalledor.shared.api.ApiClient
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/** What one step left on the screen: the step and the texts, top to bottom. */
class Screen(val step: String, val texts: List<String>) {
    /** True when some text on the screen reads [text]. */
    operator fun contains(text: String): Boolean = texts.any { text in it }
    override fun toString(): String = (listOf("> $step") + texts.map { "  $it" }).joinToString("\n")
}

/**
 * Runs [steps] (one a line, as in a steps file) on MainActivity in this test's sandbox, against
 * the server stand-in; returns each step's screen. The app starts anew on the stand-in first.
 */
fun device(steps: String): List<Screen> {
    DeviceServer.ensure()
    // The screen of the README's runs (Device), so a test sees what they show.
    RuntimeEnvironment.setQualifiers(SCREEN)
    val app = RuntimeEnvironment.getApplication() as ZalledorApplication
    endProcess(app)
    app.onCreate()
    return Steps(app).run(steps.lines())
}

/**
 * Ends [app]'s process as a phone does before a new one starts on the same stored data: its
 * network dies with it, so what its coroutines still had to do (a background load, a token
 * refresh with the refresh token the new process uses too) reaches no server and no store.
 */
internal fun endProcess(app: ZalledorApplication) {
    val api = runCatching { app.session.api }.getOrNull() ?: return
    (ApiClient::class.java.getDeclaredField("http").apply { isAccessible = true }.get(api) as HttpClient).close()
}

/** The device's screen: a phone of today, 411 by 891 dp. */
const val SCREEN = "w411dp-h891dp"

/** The steps that sign [email] in with an email code, from the welcome tour of a first run. */
fun signInSteps(email: String): String = listOf(
    "tap Skip",
    "type Email :: $email",
    "tap Continue with email",
    "type Sign-in code :: {code $email}",
).joinToString("\n")

/** What the system's documents answer about a picked [file]: a row of its name, then its size. */
private class Named(private val file: File) : BaseCursor() {
    override fun moveToFirst() = true
    override fun getString(column: Int): String = file.name
    override fun isNull(column: Int) = false
    override fun getLong(column: Int) = file.length()
    override fun close() = Unit
}

/** Plays steps on MainActivity of [app]; with [print], each screen also goes to stdout. */
@OptIn(ExperimentalTestApi::class)
class Steps(private val app: ZalledorApplication, private val print: Boolean = false) {
    // Queued, so what the app's coroutines do after a network call runs on the main thread.
    private val rule: ComposeTestRule = createEmptyComposeRule(StandardTestDispatcher())
    private var activity: ActivityController<MainActivity>? = null
    private var toasts = 0
    /** The last page or picker the app opened outside itself; `{state}` in a link reads its state. */
    private var opened: Intent? = null

    fun run(steps: List<String>): List<Screen> {
        val screens = mutableListOf<Screen>()
        val body = object : Statement() {
            override fun evaluate() {
                // The phone's shared storage is mounted, as a phone's is, so files can be saved to it.
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
                rule.mainClock.autoAdvance = false
                steps.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { step ->
                    val screen = try {
                        Screen(step, play(step))
                    } catch (e: Exception) {
                        val failed = Screen("$step\n  ! ${e.message}", texts())
                        if (print) println(failed)
                        throw IllegalStateException((screens + failed).joinToString("\n"), e)
                    }
                    if (print) println(screen)
                    screens += screen
                }
                activity?.pause()?.stop()?.destroy()
            }
        }
        rule.apply(body, Description.EMPTY).evaluate()
        return screens
    }

    /** Plays one step and returns the screen it leaves, plus what left the app (toasts, other apps). */
    private fun play(step: String): List<String> {
        val verb = step.substringBefore(' ')
        val arg = step.substringAfter(' ', "").trim()
        if (verb == "restart") {
            activity?.pause()?.stop()?.destroy()
            activity = null
            endProcess(app)
            app.onCreate()
            return listOf("(a new process on the same stored data)")
        }
        if (verb == "link" && activity == null) {
            launch(arg)
        } else {
            if (activity == null) launch(null)
            when (verb) {
                "tap" -> target(arg).performClick()
                "hold" -> target(arg).performSemanticsAction(SemanticsActions.OnLongClick)
                "swipe" -> target(arg).performTouchInput { swipeLeft() }
                "press", "double" -> press(arg, twice = verb == "double")
                "allow" -> allow()
                "type" -> type(arg)
                "back" -> back()
                "wait" -> pass(((arg.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                "screen" -> Unit
                "shot" -> shot(arg)
                "link" -> if ("://" in arg) view(arg) else activity!!.newIntent(linkIntent(arg))
                "pick" -> pick(arg)
                else -> error("unknown step: $step")
            }
        }
        settle()
        return texts() + news()
    }

    private fun launch(link: String?) {
        activity = Robolectric.buildActivity(MainActivity::class.java, linkIntent(link)).setup()
        settle()
    }

    /** Opens [uri] the way the system does, in the app's activity that takes it. */
    private fun view(uri: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri.replace("{state}", opened?.data?.getQueryParameter("state").orEmpty())))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val target = app.packageManager.resolveActivity(intent, 0)?.activityInfo ?: error("nothing in the app opens $uri")
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(target.name) as Class<Activity>, intent).setup()
    }

    /** Gives the picker the app opened last (to open a file, or to save one) the file at [path] as the person's choice. */
    private fun pick(path: String) {
        val asked = opened?.takeIf { it.action in PICKERS } ?: error("the app opened no file picker")
        val file = File(path).absoluteFile
        val uri = Uri.fromFile(file)
        // A place to save: what the app writes there goes into the file, as the system's documents would.
        if (asked.action == Intent.ACTION_CREATE_DOCUMENT) shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        // A document to open comes with its name and size, as the system's documents tell them.
        if (asked.action == Intent.ACTION_OPEN_DOCUMENT) shadowOf(app.contentResolver).setCursor(uri, Named(file))
        shadowOf(activity!!.get()).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun linkIntent(link: String?) = Intent(app, MainActivity::class.java).apply { link?.let { putExtra("deep_link", it) } }

    /** What reads [label] (or is announced as it), scrolled into view, for a tap or a hold. */
    private fun target(arg: String): SemanticsNodeInteraction {
        val nth = Regex(" #(\\d+)$").find(arg)?.groupValues?.get(1)?.toInt()
        val label = if (nth != null) arg.substringBeforeLast(" #") else arg
        val ways = listOf(
            hasText(label) and hasClickAction(),
            hasContentDescription(label) and hasClickAction(),
            hasText(label, substring = true) and hasClickAction(),
            hasText(label, substring = true),
        )
        val node = seek { ways.firstNotNullOfOrNull { top(it, nth) } } ?: error("nothing on the screen reads \"$arg\"")
        reach(node)
        waitOutToast(node)
        return node
    }

    /** Presses (or [twice], double-taps) what reads [arg]'s label itself, not the element its text merges into. */
    private fun press(arg: String, twice: Boolean) {
        val at = arg.substringAfterLast(' ').toFloatOrNull()
        val label = if (at != null) arg.substringBeforeLast(' ') else arg
        fun own(matcher: SemanticsMatcher) = rule.onAllNodes(matcher, true).takeIf { it.fetchSemanticsNodes(false).isNotEmpty() }?.onLast()
        val node = seek { own(hasContentDescription(label)) ?: own(hasText(label)) } ?: error("nothing on the screen reads \"$label\"")
        reach(node)
        waitOutToast(node)
        node.performTouchInput {
            val spot = Offset(width * (at ?: 0.5f), height / 2f)
            if (twice) doubleClick(spot) else click(spot)
        }
    }

    /** Grants the permissions the app requested last and hands the activity the answer. */
    private fun allow() {
        val current = activity!!.get()
        val asked = shadowOf(current).lastRequestedPermission ?: error("the app asked for no permission")
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        current.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
    }

    private fun type(arg: String) {
        val label = arg.substringBefore(" :: ", "").ifEmpty { null }
        val text = arg.substringAfter(" :: ").replace(CODE) { DeviceServer.code(it.groupValues[1]) }
        if (label == null) {
            val field = top(isFocused() and hasSetTextAction()) ?: error("no field has the focus: tap one first")
            field.performSemanticsAction(SemanticsActions.InsertTextAtCursor) { it(AnnotatedString(text)) }
        } else {
            val field = seek { top(hasSetTextAction() and hasText(label)) ?: top(hasSetTextAction() and hasText(label, substring = true)) ?: fieldAfter(label) }
                ?: error("no field reads \"$label\"")
            reach(field)
            field.performTextReplacement(text)
        }
    }

    private fun back() {
        // A sheet or dialog on top (the last shown still open) takes the back press first, as on a phone.
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.let { it.onBackPressed(); return }
        val current = activity!!.get()
        current.onBackPressedDispatcher.onBackPressed()
        if (current.isFinishing) {
            activity!!.pause().stop().destroy()
            activity = null
        }
    }

    /**
     * Draws the activity's window, and the sheets and dialogs over it, into [path]. Compose's own
     * captureToImage waits for a redraw that never comes under Robolectric, so the windows are
     * drawn on a canvas, whose pixels Robolectric's native graphics paint.
     */
    private fun shot(path: String) {
        val view = activity!!.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.window?.decorView?.draw(canvas) }
        File(path).absoluteFile.apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Scrolls [node] into view, through its nearest parent that scrolls up and down, when part of it
     * is clipped away or lies outside its window; sideways first where a row that scrolls sideways and
     * is in view cuts it (a row scrolled out of view comes back with the page first).
     */
    private fun reach(node: SemanticsNodeInteraction) {
        repeat(4) {
            val semantics = node.fetchSemanticsNode()
            val window = semantics.layoutInfo.coordinates.findRootCoordinates().size
            val shown = semantics.boundsInRoot
            // Past a side of a row that scrolls sideways (a row of chips) and is in view: that row moves first.
            val row = generateSequence(semantics.parent) { it.parent }.firstOrNull { SemanticsProperties.HorizontalScrollAxisRange in it.config }
            val side = row?.boundsInRoot
            val left = semantics.positionInRoot.x
            val right = left + semantics.size.width
            if (row != null && side != null && !side.isEmpty && (left < side.left || right > side.right)) {
                val by = if (left < side.left) left - side.left else right - side.right
                rule.runOnUiThread { row.config[SemanticsActions.ScrollBy].action?.invoke(by, 0f) }
                repeat(20) { tick(FRAME) }
                return@repeat
            }
            if (shown.height >= semantics.size.height && shown.top >= 0 && shown.bottom <= window.height) return
            val scroller = generateSequence(semantics.parent) { it.parent }.firstOrNull { SemanticsProperties.VerticalScrollAxisRange in it.config && SemanticsActions.ScrollBy in it.config } ?: return
            val port = scroller.boundsInRoot
            val top = semantics.positionInRoot.y
            val bottom = top + semantics.size.height
            val by = if (top < port.top) top - port.top else bottom - minOf(port.bottom, window.height.toFloat())
            // A list laid out from the bottom (a chat's) scrolls the other way.
            val reversed = scroller.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.reverseScrolling == true
            rule.runOnUiThread { scroller.config[SemanticsActions.ScrollBy].action?.invoke(0f, if (reversed) -by else by) }
            repeat(20) { tick(FRAME) }
        }
    }

    /** As a person would, waits (up to a long toast's 10 s) until no toast of the app lies over [node], unless [node] is on the toast. */
    private fun waitOutToast(node: SemanticsNodeInteraction) {
        // A toast is a pane in the screen's own window (a dialog's or a sheet's is in its own), until it has faded away.
        val toast = SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle)
        repeat(110) {
            val target = node.fetchSemanticsNode()
            val ancestors = generateSequence(target) { it.parent }.map { it.id }.toSet()
            val clear = rule.onAllNodes(toast).fetchSemanticsNodes(false).none {
                it.id !in ancestors && it.boundsInRoot.overlaps(target.boundsInRoot) &&
                    it.layoutInfo.coordinates.findRootCoordinates() == target.layoutInfo.coordinates.findRootCoordinates()
            }
            if (clear) return
            pass(100)
        }
    }

    /**
     * What [find] finds; else, as a person would, the screen's largest scroller is moved on by most
     * of its height (a list shows only the rows in view) until [find] finds it or it ends, then
     * back the other way (a chat's newer messages lie below) until it finds it or the list begins;
     * else it waits up to five seconds for it.
     */
    private fun seek(find: () -> SemanticsNodeInteraction?): SemanticsNodeInteraction? {
        listOf(1f, -1f).forEach { way ->
            repeat(SCROLLS) {
                find()?.let { return it }
                val scroller = rule.onAllNodes(isRoot()).fetchSemanticsNodes(false)
                    .flatMap { root -> generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten() }
                    .filter { n -> n.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.let { if (way > 0) it.value() < it.maxValue() else it.value() > 0f } == true }
                    .maxByOrNull { it.size.height } ?: return@forEach
                rule.runOnUiThread { scroller.config[SemanticsActions.ScrollBy].action?.invoke(0f, way * scroller.size.height * 0.8f) }
                repeat(20) { tick(FRAME) }
            }
        }
        // Not there yet: as a person would, waits a few seconds for the screen to show it (a load still on its way).
        repeat(WAITS) { find()?.let { return it }; pass(100) }
        return find()
    }

    /** The topmost node [matcher] finds: the last in reading order, so a dialog's before the screen under it; or the [nth] of them. */
    private fun top(matcher: SemanticsMatcher, nth: Int? = null) =
        rule.onAllNodes(matcher).takeIf { it.fetchSemanticsNodes(false).size >= (nth ?: 1) }?.let { if (nth == null) it.onLast() else it[nth - 1] }

    /** Lets [millis] pass on the app's clock and the server's, a frame at a time. */
    private fun pass(millis: Long) {
        var left = millis
        while (left > 0) {
            val step = minOf(FRAME, left)
            Thread.sleep(step)
            tick(step)
            left -= step
        }
    }

    private fun tick(millis: Long) {
        rule.mainClock.advanceTimeBy(millis)
        // A dialog's window spans the screen: one that wraps its content is measured at 320dp first on a wider
        // screen, which Robolectric lays out again and again when the dialog holds a text field (robolectric#8460).
        ShadowDialog.getShownDialogs().mapNotNull { it.window }.filter { it.attributes.width != MATCH_PARENT }.forEach { it.setLayout(MATCH_PARENT, WRAP_CONTENT) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /**
     * Runs frames, the app's clock keeping pace with the real one, until the screen's texts have
     * not changed, nor the server stand-in answered anything, for QUIET ms of the app's clock (at
     * most CAP ms), the session's boot has ended and no spinner turns.
     */
    private fun settle() {
        val start = System.currentTimeMillis()
        var last: List<String>? = null
        // The frames run since the screen last changed: the quiet counts on the app's clock, which
        // a busy machine moves slower than the real one, so the app's own delays have run.
        var still = 0
        while (true) {
            Thread.sleep(FRAME)
            tick(FRAME)
            val texts = texts()
            // The session's boot shows a blank screen until its first answer, however long that takes.
            if (texts != last || DeviceServer.busy() || app.session.state.value.busy || spinning()) {
                last = texts
                still = 0
            } else if (++still * FRAME >= QUIET) {
                return
            }
            if (System.currentTimeMillis() - start >= CAP) return
        }
    }

    /** True while a spinner shows the app still at work (a call not yet sent, or between two calls), as a person would wait for it. */
    private fun spinning() =
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes(false).isNotEmpty()

    /** The first field after the text [label], for a field whose label stands above it. */
    private fun fieldAfter(label: String): SemanticsNodeInteraction? {
        val nodes = nodes()
        val at = nodes.indexOfFirst { it.second == label }.takeIf { it >= 0 } ?: return null
        val field = nodes.drop(at + 1).firstOrNull { SemanticsProperties.EditableText in it.first.config }?.first ?: return null
        return top(SemanticsMatcher("node ${field.id}") { it.id == field.id })
    }

    /** The texts on screen, every window, in reading order; a field shows as [its label] value, a chosen tab or option as (selected). */
    private fun texts(): List<String> =
        if (activity == null) listOf("(the app is closed)") else nodes().map { it.second }

    /** The nodes that show a text or are a field, in reading order, with what each reads. */
    private fun nodes(): List<Pair<SemanticsNode, String>> {
        val out = mutableListOf<Pair<SemanticsNode, String>>()
        fun walk(node: SemanticsNode) {
            val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
            val field = node.config.getOrNull(SemanticsProperties.EditableText)
            val mark = if (node.config.getOrNull(SemanticsProperties.Selected) == true) " (selected)" else ""
            if (field != null) out += node to "[${text.orEmpty()}] ${field.text}" else if (!text.isNullOrBlank()) out += node to text + mark
            node.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot()).fetchSemanticsNodes(false).forEach(::walk)
        return out
    }

    /** What appeared outside the screen since the last step: toasts, and other apps opened. */
    private fun news(): List<String> {
        val out = mutableListOf<String>()
        val shown = ShadowToast.shownToastCount()
        if (shown > toasts) out += "(toast) ${ShadowToast.getTextOfLatestToast()}"
        toasts = shown
        val started = shadowOf(app).let { generateSequence { it.nextStartedActivity }.toList() }
        started.filter { it.component?.packageName != app.packageName }.forEach {
            // The share sheet (a chooser) names what it offers: the type, then the file or the text.
            val sent = it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            val offered = sent?.let { s -> " ${s.type} ${s.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) ?: s.getStringExtra(Intent.EXTRA_TEXT)}" }
            out += "(opens) ${it.action} ${it.dataString.orEmpty()}${offered.orEmpty()}"
            opened = it
        }
        return out
    }

    private companion object {
        const val FRAME = 50L
        const val QUIET = 500L
        const val CAP = 15_000L
        const val SCROLLS = 10
        const val WAITS = 50
        val CODE = Regex("\\{code ?([^}]*)\\}")
        val PICKERS = setOf(Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_CREATE_DOCUMENT)
    }
}
